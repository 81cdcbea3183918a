/*
 * Decodes a binary request into a target class, a method name and serialized arguments, invokes
 * that method by reflection and returns the serialized result. The stream is read in a fixed
 * order: a UTF class name, then a UTF method name, then an Object[] whose elements are byte
 * arrays. Each byte array is turned back into an argument by ObjectSerializer. The setDebugInfo
 * filter and threshold are static and shared by every call, and checkDebug uses them to print slow
 * calls.
 */
package sellefen.rmi.server;

import sellefen.as.client.IServlet;
import sellefen.as.server.SocketProcessor;
import sellefen.rmi.client.RMIFunctionInvoker;
import sellefen.util.Compiler;
import sellefen.util.ObjectSerializer;
import sellefen.util.ThreadsPool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public final class RMIServlet
	implements IServlet
{
	// debug
	private static String sDebugClass;
	/**
	 * Minimum duration in milliseconds before a matching call is printed; 0 prints every matching
	 * call.
	 */
	private static long lDebugMillis = 0;
	/**
	 * className is matched as a substring of the full class name, or "*" matches every class; for
	 * example setDebugInfo("Order", 200) prints a "shop.OrderService" call taking 250 ms but not
	 * one taking 150 ms.
	 */
	public static void setDebugInfo(String className, long longerThenMillis)
	{
		sDebugClass = className;
		lDebugMillis = longerThenMillis;
	}

	@Override
	public byte[] handleRequest(byte[] arRequest)
		throws Exception
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(arRequest);
		ObjectInputStream ois = new ObjectInputStream(bais)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
				throws IOException, ClassNotFoundException
			{
				// request carries only an array of already serialized parameters
				String sName = desc.getName();
				// Only Object[], byte[] and byte[][] may appear in the outer stream; any other
				// class is rejected before it is loaded, so arguments reach the method only
				// through ObjectSerializer.
				if (! sName.equals("[Ljava.lang.Object;") && ! sName.equals("[B") && ! sName.equals("[[B"))
					throw new InvalidClassException(sName, "unexpected class in request");
				return super.resolveClass(desc);
			}
		};

		String sFullClassName = ois.readUTF();
		Object obj = null;
		// A '&' splits the string into a provider class and its parameters, e.g. "a.B&x=1" gives
		// provider "a.B" and parameters "x=1"; the provider must implement
		// IRMIObjectInstanceProvider, otherwise asSubclass throws ClassCastException.
		int i = sFullClassName.indexOf('&');
		if (i > -1)
		{
			// if class implements IRMIObjectInstanceProvider interface
			// use it to get instance which will delegate call
			String sClassName = sFullClassName.substring(0, i);
			String sParams = sFullClassName.substring(i + 1);
			IRMIObjectInstanceProvider provider = Class.forName(sClassName, false, RMIServlet.class.getClassLoader()).asSubclass(IRMIObjectInstanceProvider.class).newInstance();
			obj = provider.getObjectInstance(sParams);
		}

		String sMethodName = ois.readUTF();
		// The cast fails unless the third item is an Object[], and each element must be a byte[]
		// because of the cast in the loop below.
		Object[] aoParams = (Object[])ois.readObject();

		Object[] aoDeserialized = new Object[aoParams.length];

		// debug
		long lStartTime = ThreadsPool.currentTimeMillis();

		// Timing starts just before this loop, so the reported duration covers argument
		// deserialization, the invocation and result serialization, but not reading the header.
		for (int x = 0; x < aoDeserialized.length; x++)
			aoDeserialized[x] = (new ObjectSerializer()).deserializeObject((byte[]) aoParams[x]);

		// Without a provider, the class named by the whole string is loaded and a null target is
		// passed; with one, the method is looked up on the runtime class of the object the
		// provider returned.
		Object oReturn = (new RMIFunctionInvoker()).invokeFunction(obj == null ? Class.forName(sFullClassName) : obj.getClass(), sMethodName, aoDeserialized, obj);

		// A null result is not serialized, so the caller receives null rather than a byte array.
		if (oReturn != null)
			oReturn = (new ObjectSerializer()).serializeObject(oReturn);

		// debug
		checkDebug(sFullClassName, sMethodName, lStartTime);

		return (byte[]) oReturn;
	}

	/**
	 * Prints only when a debug class is set, it matches, and the elapsed time reaches the
	 * threshold; the line includes the client IP when SocketProcessor reports one.
	 */
	public static void checkDebug(String sFullClassName, String sMethodName, long lStartTime)
	{
		if (Compiler.isSet(sDebugClass) && (sDebugClass.equals("*") || sFullClassName.indexOf(sDebugClass) > -1)
				&& ThreadsPool.currentTimeMillis() - lStartTime >= lDebugMillis)
		{
			String sIP = SocketProcessor.getRequestIP();

			if (! Compiler.isSet(sMethodName))
			{
				// try to get caller's method name
				StackTraceElement[] ste = Thread.currentThread().getStackTrace();

				// Starting at 2 skips the getStackTrace frame and this method's own frame, and the
				// name check skips any further checkDebug frames, so the first remaining frame
				// names the caller.
				for (int i = 2; i < ste.length; i++)
				{
					if (! ste[i].getMethodName().equals("checkDebug"))
					{
						sMethodName = ste[i].getMethodName();
						break;
					}
				}
			}

			System.out.println(sFullClassName + "." + sMethodName + ": " + (ThreadsPool.currentTimeMillis() - lStartTime)
					+ " ms" + (Compiler.isSet(sIP) ? " (" + sIP + ")" : ""));
		}
	}
}
