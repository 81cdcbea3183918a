/*
 * An exception that can wrap a cause and keep its stack trace, combined with static reporting.
 * onException unwraps one cause level, records the result as the last throwable and passes it to a
 * replaceable handler. The default handler prints the stack trace at debug depth above 1, at depth
 * above 0 for other exception types, or while the seconds since class load stay under 5000.
 */
package sellefen.util;

public class HandledException
	extends Exception
{
	// debug
	private final static int START_TIME = (int) (System.currentTimeMillis() / 1000);

	private transient static Throwable lastTr;
	private transient static IProcessorWithoutReturn exHandler = new IProcessorWithoutReturn()
	{
		@Override
		public void process(Object o)
		{
			if (Compiler.byDebugDepth > 1 || (Compiler.byDebugDepth > 0 && ! (o instanceof HandledException))
					|| Math.abs(ThreadsPool.currentTimeSeconds() - START_TIME) < 5000)
				((Throwable)o).printStackTrace();
		}
	};

	public HandledException(String sDetails)
	{
		super(sDetails);
	}
	public HandledException(Throwable tr, String sDetails)
	{
		// For example, a cause printing "java.io.IOException: x" with details "y" gives that text,
		// then NEW_LINE, then "(y)"; null details give the cause text alone.
		super(tr.toString() + (sDetails != null ? Compiler.NEW_LINE + "(" + sDetails + ")" : ""), tr);
		setStackTrace(tr.getStackTrace());
	}
	@Override
	public String toString()
	{
		return getMessage();
	}
	public static void onException(Throwable tr)
	{
		// Only one level is unwrapped, and HandledException instances are kept as they are.
		if (! (tr instanceof HandledException) && tr.getCause() != null)
			tr = tr.getCause();
		lastTr = tr;
		exHandler.process(tr);
	}
	public static Throwable getLastThrowable()
	{
		return lastTr;
	}
	public static void setExceptionHandler(IProcessorWithoutReturn iProcessor)
	{
		exHandler = iProcessor;
	}
}
