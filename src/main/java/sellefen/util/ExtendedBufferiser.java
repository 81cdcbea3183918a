/*
 * Collects entries in a locked vector; a periodic runnable registered for 100 ms moves each
 * pending batch into a ProcessorRunnable scheduled on ThreadsPool. That runnable passes entries to
 * the wrapped processor one at a time. Failures are reported through HandledException.onException
 * instead of stopping the batch.
 */
package sellefen.util;

public final class ExtendedBufferiser
	implements IProcessorWithoutReturn, Runnable
{
	private IProcessorWithoutReturn realProcessor;
	/**
	 * Final because it is the lock shared by process and run.
	 */
	private final VectorOfObjects vec = new VectorOfObjects();

	private ExtendedBufferiser(IProcessorWithoutReturn realProcessor)
	{
		this.realProcessor = realProcessor;
		ThreadsPool.addPeriodicRunnable(this, 100);
	}

	@Override
	public void process(Object o)
	{
		try
		{
			synchronized (vec)
			{
				vec.addElement(o);
			}
		}
		catch (Exception ex)
		{
			// An entry whose add failed is dropped; it is reported only at debug depth above 2.
			if (Compiler.byDebugDepth > 2)
				System.out.println("skipped " + o);
		}
	}
	public static IProcessorWithoutReturn create(IProcessorWithoutReturn iprActual)
	{
		return new ExtendedBufferiser(iprActual);
	}
	@Override
	public void run()
	{
		// The unlocked size check lets an empty tick return without taking the lock; the size is
		// checked again inside the try.
		if (vec.size() > 0)
		{
			try
			{
				if (vec.size() > 0)
				{
					Object[] ar;
					synchronized (vec)
					{
						ar = vec.popArray();
					}
					// The batch is processed on another pool thread, so a slow processor does not
					// hold up this periodic runnable.
					ThreadsPool.runOnes(new ProcessorRunnable(ar, realProcessor));
				}
			}
			catch (Exception ex)
			{
				HandledException.onException(ex);
			}
		}
	}

	private final static class ProcessorRunnable
		implements Runnable
	{
		private Object[] ar;
		private IProcessorWithoutReturn realProcessor;

		ProcessorRunnable(Object[] ar, IProcessorWithoutReturn realProcessor)
		{
			this.ar = ar;
			this.realProcessor = realProcessor;
		}
		@Override
		public void run()
		{
			// Each entry has its own try, so one failing entry does not stop the rest of the
			// batch.
			for (int i = 0; i < ar.length; i++)
				try
				{
					realProcessor.process(ar[i]);
				}
				catch (Exception ex)
				{
					HandledException.onException(ex);
				}
		}
	}
}
