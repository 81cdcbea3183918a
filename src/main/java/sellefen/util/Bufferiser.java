/*
 * Buffers entries on a stack and hands them to a wrapped processor, either one entry per run or
 * all pending entries at once as an Object[]. In single-threaded mode the instance registers
 * itself with ThreadsPool as a periodic runnable; run then waits up to a second on the stack when
 * it is empty, and process wakes it. In multithreaded mode, every process call schedules one run
 * through ThreadsPool.runOnes instead. exit unregisters the periodic runnable.
 */
package sellefen.util;

import java.util.Stack;

public final class Bufferiser
	implements IProcessorWithoutReturn, Runnable, IExitable
{
	private IProcessorWithoutReturn realProcessor;
	/**
	 * Also serves as the lock and wait monitor; pop is last-in-first-out, so after pushing a, b, c
	 * a single run delivers c, while popAll delivers [a, b, c].
	 */
	private Stack stBuffer = new Stack();
	private boolean bMultiThreaded;
	private boolean bProcessAllAtOnes;

	private Bufferiser(IProcessorWithoutReturn iprActual, boolean bUseMultithreading,
			boolean bAllAtOnes, long lPeriod)
	{		
		realProcessor = iprActual;
		bMultiThreaded = bUseMultithreading;
		bProcessAllAtOnes = bAllAtOnes;
		// Only single-threaded mode is registered here; multithreaded mode relies on the runOnes
		// call in process.
		if (! bMultiThreaded)
			ThreadsPool.addPeriodicRunnable(this, lPeriod);
	}

	@Override
	public void process(Object oEntry)
	{			
		synchronized (stBuffer)
		{			
			stBuffer.push(oEntry);
			// Wakes a run blocked in wait below, so the entry is handled before the one-second
			// timeout.
			if (! bMultiThreaded)
				stBuffer.notify();
		}
		if (bMultiThreaded)
			ThreadsPool.runOnes(this);
	}
	public static IProcessorWithoutReturn create(IProcessorWithoutReturn iprActual,
			boolean bUseMultithreading, boolean bAllAtOnes, long lPeriod)
	{
		return new Bufferiser(iprActual, bUseMultithreading, bAllAtOnes, lPeriod);
	}
	public static IProcessorWithoutReturn create(IProcessorWithoutReturn iprActual,
			boolean bUseMultithreading, boolean bAllAtOnes)
	{
		return create(iprActual, bUseMultithreading, bAllAtOnes, 0);
	}
	public static IProcessorWithoutReturn create(IProcessorWithoutReturn iprActual,
			boolean bUseMultithreading)
	{
		return create(iprActual, bUseMultithreading, false);
	}
	public static IProcessorWithoutReturn create(IProcessorWithoutReturn iprActual)
	{
		return create(iprActual, false);
	}
	@Override
	public void run()
	{
		if (! stBuffer.isEmpty())
		{
			if (bProcessAllAtOnes)
				realProcessor.process(popAll());
			else
				realProcessor.process(stBuffer.pop());
		}
		else if (! bMultiThreaded)
		{
			synchronized (stBuffer)
			{
				try
				{
					// Blocks the pool thread for up to 1000 ms or until process notifies, so an
					// idle single-threaded buffer does not spin.
					stBuffer.wait(1000);
				}
				catch (InterruptedException ie)
				{
				}
			}
		}
	}
	@Override
	public void exit()
	{
		ThreadsPool.removePeriodicRunnable(this);
	}
	/**
	 * The copy and the clear happen under the lock, so an entry pushed concurrently lands either
	 * in this array or in the next one, never in both or neither.
	 */
	public Object[] popAll()
	{
		// sync
		Object[] ar;
		synchronized (stBuffer)
		{
			ar = new Object[stBuffer.size()];
			stBuffer.copyInto(ar);
			stBuffer.removeAllElements();		
		}
		return ar;
	}
}
