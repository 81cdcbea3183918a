package sellefen.rmi.client;

import sellefen.as.client.ConnectionToServer;
import sellefen.as.client.IConnectionToServer;
import sellefen.util.HandledException;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ObjectSerializer;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * It enables to map a whole class on the server using RMI calls to the server.
 */

public final	class	RMIClient implements IRMIClient
	{
	private transient IConnectionToServer connection;
	private transient String sClassName;

	private final static Hashtable htKeyWithRMIClients = new Hashtable();

	/**
	 * To identify exceptions operating on the server
	 */
	public final static String EXCEPTION_HEADER = "SYS_EXCEPTION:";

	/**
	 * Constructs an instance of <code>RMIClient</code>.
	 * Instances are obtained through getRmiClient(...).
	 *
	 * @param connection the connection to the server
	 * @param sClassName the classname of the server
	 * @exception Exception if something wrong happens
	 */
	private RMIClient(IConnectionToServer connection, String sClassName) throws Exception
		{
		this.connection = connection;
		this.sClassName = sClassName;
		}

	/**
	 * Asynchronus execution on the server the method <code>sMethodName</code>
	 * using <code>params</code> and pass it to the processor
	 *
	 * @param sMethodName a String that represents the methodName of the
	 * <code>sClassName</code> class
	 * @param params  parameter parameterObjects to the invoked function
	 * @param replyProcessor  reply Processor
	 * @exception Exception if something wrong happens
	 */
	public void callAsynchronWithReply(String sMethodName, Object[] params, IProcessorWithoutReturn replyProcessor)
		throws Exception
		{
		connection.sendToServerAsynchron(
			getRMIBytes(sClassName, sMethodName, params),
			new ReplyProcessorWrapper(replyProcessor));
		}

		/**
		 * Asynchronus execution on the server the method <code>sMethodName</code>
		 * without parameters
		 *
		 * @param sMethodName a String that represents the methodName of the
		 * <code>sClassName</code> class
		 * @exception Exception if something wrong happens
		 */
		public void	callAsynchron(String sMethodName) throws Exception
			{
			callAsynchron(sMethodName, new Object[0]);
			}

		/**
		 * Asynchronus execution on the server the method <code>sMethodName</code>
		 * using <code>params</code>
		 *
		 * @param sMethodName a String that represents the methodName of the
		 * <code>sClassName</code> class
		 * @param parameterObject  parameter to the invoked function
		 * @exception Exception if something wrong happens
		 */
		public void	callAsynchron(String sMethodName, Object parameterObject) throws Exception
			{
			callAsynchron(sMethodName, getParam(parameterObject));
			}

		/**
		 * Asynchronus execution on the server the method <code>sMethodName</code>
		 * using <code>params</code>
		 *
		 * @param sMethodName a String that represents the methodName of the
		 * <code>sClassName</code> class
		 * @param parameterObject1  first parameter parameterObject to the invoked function
		 * @param parameterObject2  second parameter parameterObject to the invoked function
		 * @exception Exception if something wrong happens
		 */
		public void	callAsynchron(String sMethodName, Object parameterObject1, Object parameterObject2) throws Exception
			{
			callAsynchron(sMethodName, new Object[] {parameterObject1, parameterObject2});
			}

		/**
		 * Asynchronus execution on the server the method <code>sMethodName</code>
		 * using <code>params</code>
		 *
		 * @param sMethodName a String that represents the methodName of the
		 * <code>sClassName</code> class
		 * @param parameterObject1 first parameter parameterObject to the invoked function
		 * @param parameterObject2 second parameter parameterObject to the invoked function
		 * @param parameterObject3 third parameter parameterObject to the invoked function
		 * @exception Exception if something wrong happens
		 */
		public void	callAsynchron(String sMethodName, Object parameterObject1, Object parameterObject2, Object parameterObject3) throws Exception
			{
			callAsynchron(sMethodName, new Object[] {parameterObject1, parameterObject2, parameterObject3});
			}

		/**
		 * Asynchronus execution on the server the method <code>sMethodName</code>
		 * using <code>params</code>
		 *
		 * @param sMethodName a String that represents the methodName of the
		 * <code>sClassName</code> class
		 * @param params  an <code>Array</code>ay of parameterObjects to the invoked function
		 * @exception Exception if something wrong happens
		 */
		public void callAsynchron(String sMethodName, Object[] params) throws Exception
			{
			callAsynchronWithReply(sMethodName, params, null);
			}

		/**
		 * Synchronus execution on the server the method <code>sMethodName</code> without parameters
		 *
		 * @param sMethodName a String that represents the methodName of the
		 * <code>sClassName</code> class
		 * @exception Exception if something wrong happens
		 * @return the return value of the invoked function
		 */
		public Object callSynchron(String sMethodName) throws Exception
			{
			return callSynchron(sMethodName, new Object[0]);
			}

		/**
		 * Synchron execution on the server the method <code>sMethodName</code>
		 * using <code>params</code>
		 *
		 * @param sMethodName a String that represents the methodName of the
		 * <code>sClassName</code> class
		 * @param parameterObject  parameter to the invoked function
		 * @exception Exception if something wrong happens
		 * @return the return value of the invoked function
		 */
		public Object callSynchron(String sMethodName, Object parameterObject) throws Exception
			{
			return callSynchron(sMethodName, getParam(parameterObject));
			}


		/**
		 * Synchron execution on the server the method <code>sMethodName</code>
		 * using <code>params</code>
		 *
		 * @param sMethodName a String that represents the methodName of the
		 * <code>sClassName</code> class
		 * @param parameterObject1  first parameter parameterObject to the invoked function
		 * @param parameterObject2  second parameter parameterObject to the invoked function
		 * @exception Exception if something wrong happens
		 * @return the return value of the invoked function
		 */
		public Object callSynchron(String sMethodName, Object parameterObject1, Object parameterObject2) throws Exception
			{
			return callSynchron(sMethodName, new Object[] {parameterObject1, parameterObject2});
			}

		/**
		 * Synchron execution on the server the method <code>sMethodName</code>
		 * using <code>params</code>
		 *
		 * @param sMethodName a String that represents the methodName of the
		 * <code>sClassName</code> class
		 * @param parameterObject1 first parameter parameterObject to the invoked function
		 * @param parameterObject2 second parameter parameterObject to the invoked function
		 * @param parameterObject3 third parameter parameterObject to the invoked function
		 * @exception Exception if something wrong happens
		 * @return the return value of the invoked function
		 */
		public Object callSynchron(String sMethodName, Object parameterObject1, Object parameterObject2, Object parameterObject3) throws Exception
			{
			return callSynchron(sMethodName, new Object[] {parameterObject1, parameterObject2, parameterObject3});
			}

		/**
		 * Synchron execution on the server the method <code>sMethodName</code>
		 * using <code>params</code>
		 *
		 * @param sMethodName a String that represents the methodName of the
		 * <code>sClassName</code> class
		 * @param parameterObject1 first parameter parameterObject to the invoked function
		 * @param parameterObject2 second parameter parameterObject to the invoked function
		 * @param parameterObject3 third parameter parameterObject to the invoked function
		 * @param parameterObject4 fourth parameter parameterObject to the invoked function
		 * @exception Exception if something wrong happens
		 * @return the return value of the invoked function
		 */
		public Object callSynchron(String sMethodName, Object parameterObject1, Object parameterObject2, Object parameterObject3, Object parameterObject4) throws Exception
			{
			return callSynchron(sMethodName, new Object[] {parameterObject1, parameterObject2, parameterObject3, parameterObject4});
			}

		/**
		 * Synchron execution on the server the method <code>sMethodName</code>
		 * using <code>params</code>
		 *
		 * @param sMethodName a String that represents the methodName of the
		 * <code>sClassName</code> class
		 * @param params  an <code>Array</code>ay of parameterObjects to the invoked function
		 * @exception Exception if something wrong happens
		 * @return the return value of the invoked function
		 */
		public Object callSynchron(String sMethodName, Object[] params) throws Exception
			{
			return getObjectFromReply(connection.sendToServerSynchron(getRMIBytes(sClassName, sMethodName, params)));
			}

		private Object[] getParam(Object parameterObject)
			{
			return (parameterObject != null && parameterObject instanceof Object[])
				? (Object[]) parameterObject
				: new Object[] {parameterObject};
			}

				/**
		 * Gets a reference to the remote class defined by <code>sClassName</code>
		 *
		 * @param sHost the host of the application server
		 * @param sClassName the classname of the server
		 * @exception Exception if something wrong happens
		 * @return a reference to the server
		 */
		public static IRMIClient getRmiClient(String sHost, String sClassName, String logon_application, String logon_password) throws Exception
			{
			String sKey;
			Object objRMIClient = htKeyWithRMIClients.get(sKey = new StringBuffer(String.valueOf(sHost)).append('&').append(sClassName).append('&').append(logon_application).append('&').append(logon_password).toString());

			if (objRMIClient == null)
				htKeyWithRMIClients.put(
					sKey,
					objRMIClient = getRmiClient(ConnectionToServer.getConnectionToServer(sHost, logon_application, logon_password), sClassName));

			return (IRMIClient) objRMIClient;
			}

		/**
		 * Gets a reference to the remote class defined by <code>sClassName</code>
		 *
		 * @param connection the connection to the server
		 * @param sClassName the classname of the server
		 * @exception Exception if something wrong happens
		 * @return a reference to the server
		 */
		public static IRMIClient getRmiClient(IConnectionToServer connection, String sClassName) throws Exception
			{
			String sKey;
			Object objRMIClient = htKeyWithRMIClients.get(sKey = new StringBuffer().append(connection).append(sClassName).toString());

			if (objRMIClient == null)
				htKeyWithRMIClients.put(
					sKey,
					objRMIClient = new RMIClient(connection, sClassName));

			return (IRMIClient) objRMIClient;
			}

				/**
		 * Deserializes the reply of the server and checks it for exceptions
		 *
		 * @param byReply the serialized reply
		 * @throws Exception if the server reported an exception
		 * @return the deserialized reply, or null for an empty reply
		 */
		public static Object getObjectFromReply(byte[] byReply) throws Exception
			{
			return
				byReply.length == 0
					? null
					: ckeckInvokationResult(new ObjectSerializer().deserializeObject(byReply));
			}


			/**
		 * Checks the invocation result
		 *
		 * @param objInvocationResult the result of the invocation
		 * @throws Exception if the result is an exception or an exception message
		 * @return the invocation result
		 */
		public static Object ckeckInvokationResult(Object objInvocationResult) throws Exception
			{
			if (objInvocationResult instanceof String && ((String) objInvocationResult).startsWith(RMIClient.EXCEPTION_HEADER))
				{
				String s = (String) objInvocationResult;
				throw new HandledException(s.substring(RMIClient.EXCEPTION_HEADER.length()));
				}
			else if (objInvocationResult instanceof Exception)
				throw (Exception) objInvocationResult;

			return objInvocationResult;
			}

			/**
		 * Builds the request bytes: class name, method name and the serialized parameters
		 *
		 * @param sClassName the classname of the server
		 * @param sMethodName the method name; if not set the name of the calling method is used
		 * @param parameter the parameters of the call
		 * @throws Exception if the serialization fails
		 * @return the request bytes
		 */
		public static byte[] getRMIBytes(String sClassName, String sMethodName, Object[] parameter) throws Exception
			{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);

			oos.writeUTF(sClassName);
			oos.writeUTF(
				sellefen.util.Compiler.isSet(sMethodName)
					? sMethodName
					: getCallerFunctionName());

			Object[]	byParameters;

			if (parameter == null || parameter.length == 1 && parameter[0] == null)
				parameter = new Object[0];

			byParameters = new Object[parameter.length];

			for(int i = 0; i < byParameters.length; i++)
				byParameters[i] = new ObjectSerializer().serializeObject(parameter[i]);

			oos.writeObject(byParameters);
			oos.flush();

			return bos.toByteArray();
			}

		/**
		 * Flushes the connection to the server
		 *
		 * @exception Exception if something wrong happens
		 */
		public void flush() throws Exception
			{
			connection.flush();
			}

			private static String getCallerFunctionName()
			{
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();

			for (int i = 2; i < stack.length; i++)
				{
				String sClass = stack[i].getClassName();
				if (!sClass.equals(
					RMIClient.class.getName()))
					// we are outside this class - this is our caller!
					return stack[i].getMethodName();
				}
			return "";
			}

		/**
		 * Executes the server function using no argument
		 *
		 * @exception Exception if something wrong happens
		 * @return the result of the function call
		 */
		public Object call() throws Exception
			{
			return call(new Object[]{});
			}

		/**
		 * Executes the server function using <code>t1</code> as argument
		 *
		 * @param t1 first parameter
		 * @exception Exception if something wrong happens
		 * @return the result of the function call
		 */
		public Object call(Object t1) throws Exception
			{
			return call(getParam(t1));
			}

		/**
		 * Executes the server function using <code>t1</code> and <code>t2</code> as argument
		 *
		 * @param t1 first parameter
		 * @param t2 second parameter
		 * @exception Exception if something wrong happens
		 * @return the result of the function call
		 */
		public Object call(Object t1, Object t2) throws Exception
			{
			return call(new Object[]{t1, t2});
			}

		/**
		 * Executes the server function using <code>t1</code>, <code>t2</code> and <code>t3</code> as argument
		 *
		 * @param t1 first parameter
		 * @param t2 second parameter
		 * @param t3 third parameter
		 * @exception Exception if something wrong happens
		 * @return the result of the function call
		 */
		public Object call(Object t1, Object t2, Object t3) throws Exception
			{
			return call(new Object[]{t1, t2, t3});
			}

		/**
		 * Executes the server function using <code>t1</code>, <code>t2</code> <code>t3</code> and <code>t4</code> as argument
		 *
		 * @param t1 first parameter
		 * @param t2 second parameter
		 * @param t3 third parameter
		 * @param t4 fourth parameter
		 * @exception Exception if something wrong happens
		 * @return the result of the function call
		 */
		public Object call(Object t1, Object t2, Object t3, Object t4) throws Exception
			{
			return call(new Object[]{t1, t2, t3, t4});
			}

		/**
		 * Executes the server function using any number of arguments as <code>request</code>
		 *
		 * @param request any number of arguments
		 * @exception Exception if something wrong happens
		 * @return the result of the function call
		 */
		public Object call(Object[] request) throws Exception
			{
			return callSynchron("", request);
			}

			/**
		 * Gets the connection to the server
		 *
		 * @return the connection to the server
		 */
		public IConnectionToServer getConnection()
			{
			return connection;
			}

			private class ReplyProcessorWrapper implements IProcessorWithoutReturn
		{
		private IProcessorWithoutReturn replyProcessor;

		ReplyProcessorWrapper(IProcessorWithoutReturn _replyProcessor)
				{
				replyProcessor = _replyProcessor;
				}

		public void process(Object objResult)
			{
			try	{
				Object o = getObjectFromReply((byte[]) objResult);

				if (replyProcessor != null)
					replyProcessor.process(o);
				}
			catch (Exception e)
				{
				ConnectionToServer.getDefaultProcessor().process(e);
				}
			}
		}
}
