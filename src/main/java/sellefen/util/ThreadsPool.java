package sellefen.util;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A simple threads pool.
 * 
 * ThreadsPool reuses threads for all tasks, both one-time and periodic ones.
 * 
 * A periodic runnable is queued again once its delay has passed after its previous run. Runnables with a delay of
 * 10 milliseconds or less are run repeatedly in the same thread while enough threads are still available.
 * 
 * <b>Example:</b><p>
 * <blockquote><code>Runnable runnable = new Runnable() {
 * ...
 * };</code></blockquote><p>
 * Run it once in the pool:<p>
 * <blockquote><code>&nbsp;&nbsp;&nbsp;&nbsp;sellefen.util.ThreadsPool.runOnes(runnable);</code></blockquote><p>
 * 
 * Or run it periodically every one minute:<p>
 * <blockquote><code>&nbsp;&nbsp;&nbsp;&nbsp;sellefen.util.ThreadsPool.addPeriodicRunnable(runnable, 1000L * 60L);</code></blockquote><p>
 * 
 * To exit threads and system:<p>
 * <blockquote><code>sellefen.util.ThreadsPool.exitSystem();</code></blockquote><p>
 */
public final class ThreadsPool  {
  
  private final static int MIN_THREAD_COUNT = 20;
  
  private static Vector vecThreadsAsIExitables = new Vector();
  private static Vector vecRunnablesToCall = new Vector();
  
  static Hashtable htPeriodicRunnablesWithDelays = new Hashtable();
  private static Hashtable htPeriodicRunnablesWithCallTimes = new Hashtable();
  
  private static long lMaxThreadIdleTime = 1000L * 5L;
  private static int iMaxThreadCount = 5000;
  private static int iFreeThreads;
  
  private static long lCurTimeMillisec = System.currentTimeMillis();
  private static long lLastRunnablesCheckingTime = lCurTimeMillisec;
    
  static  {
    // updates the current time and queues periodic runnables whose call time has come
    addPeriodicRunnable(new Runnable()  {
      public void run() {
        lCurTimeMillisec = System.currentTimeMillis();
        try  {
          // The checker runs about every 10 ms, so a gap of more than ten minutes (600000 ms)
          // between two checks is taken as a jump of the system clock, not as elapsed time.
          boolean bTimeChanged = Math.abs(lCurTimeMillisec - lLastRunnablesCheckingTime) > 1000L * 60L * 10L;
          if (bTimeChanged)
            System.out.println("Attention: system time changed! Old time: " + 
              Compiler.formatDateTime(new Date(lLastRunnablesCheckingTime), true) + 
              ", new time: " + Compiler.formatDateTime(new Date(lCurTimeMillisec), true));
          lLastRunnablesCheckingTime = lCurTimeMillisec;
          
          // Hashtable enumerations from keys() are not fail-fast, so removing entries inside this
          // loop is allowed. Another thread may remove a key first, hence the null check.
          Enumeration e = htPeriodicRunnablesWithCallTimes.keys();
          Runnable runnableToCheck;
          Object oTimeToCall;
          while (e.hasMoreElements())  {
            runnableToCheck = (Runnable) e.nextElement();
            oTimeToCall = htPeriodicRunnablesWithCallTimes.get(runnableToCheck);
            if (oTimeToCall != null)  {
              // After a clock jump every waiting call time is reset to now. The test below still
              // uses the old value, so a due runnable runs at once and the rest run on the next
              // check.
              if (bTimeChanged)
                htPeriodicRunnablesWithCallTimes.put(runnableToCheck, new Long(lLastRunnablesCheckingTime));
              if (((Long) oTimeToCall).longValue() <= lLastRunnablesCheckingTime)  {
                // Removing before queuing keeps each periodic runnable either waiting here or
                // queued/running, never both. The pool thread puts it back after the run.
                htPeriodicRunnablesWithCallTimes.remove(runnableToCheck);
                runOnes(runnableToCheck);
              }
            }
          }
        } catch (Throwable err) {
          HandledException.onException(err);
        }
      }
    }, 10L);
  }
  
/** 
 * Returns current periodic time in milliseconds.
 * 
 * The time is updated by the first periodic runnable, so it may differ from the system time.
 */
  public static long currentTimeMillis () { return lCurTimeMillisec; }

/** 
 * Returns current periodic time in seconds.
 */
  public static int currentTimeSeconds () { return (int)(currentTimeMillis()/ 1000L); }
  
/** 
 * Queues given runnable to be run once in the pool, creating a new thread if no free one is available.
 */
  public static void runOnes (Runnable runnableToCall) {
    synchronized (vecRunnablesToCall) {
      // A new thread is made only when the queued runnables, this one included, outnumber the threads
      // waiting in wait() and the limit is not reached.
      if ((iFreeThreads <= vecRunnablesToCall.size()) && (vecThreadsAsIExitables.size() < iMaxThreadCount))
       try {
        vecThreadsAsIExitables.addElement(ThreadForThreadsPool.create());
      } catch (Throwable err) {
        // Thread creation failed, so the limit drops to half the current count, but not under 100.
        // Example: 3000 threads give 1500, and 150 threads give 100. The runnable is still queued.
        iMaxThreadCount = Math.max(100, vecThreadsAsIExitables.size() / 2);
        System.out.println("No more threads can be created. Threads count: " + vecThreadsAsIExitables.size());
        HandledException.onException(err);      
      }

      vecRunnablesToCall.addElement(runnableToCall);
      vecRunnablesToCall.notify();
    }
  }

/** Adds new periodic runnable or changes the delay of an existing one.
 * 
 * @param periodicRunnableToCall - runnable to be called periodically
 * @param lDelayMinimumMilliseconds - delay between calls; a negative delay is treated as 0
 */
  public static void addPeriodicRunnable (Runnable periodicRunnableToCall, long lDelayMinimumMilliseconds) {
    Object oCurrentDelay = htPeriodicRunnablesWithDelays.get(periodicRunnableToCall);
    Long curDelay = new Long(lDelayMinimumMilliseconds);
    // Calling again with the same delay does nothing. A different delay replaces the stored one
    // and also queues one immediate run.
    if ((oCurrentDelay == null) || (!oCurrentDelay.equals(curDelay)))  {
      htPeriodicRunnablesWithDelays.put(periodicRunnableToCall, curDelay);
      runOnes(periodicRunnableToCall);
    }
  }

/** Returns periodic runnable delay in milliseconds or -1 */
  public static long getPeriodicRunnableDelay (Runnable periodicRunnableToCall) {
    Long l = (Long) htPeriodicRunnablesWithDelays.get(periodicRunnableToCall);
    return l != null ? l.longValue() : -1L;
  }

/** Removes periodic runnable from internal hashtables.
 */
  public static void removePeriodicRunnable (Runnable periodicRunnableToRemove) {
    htPeriodicRunnablesWithDelays.remove(periodicRunnableToRemove);
    htPeriodicRunnablesWithCallTimes.remove(periodicRunnableToRemove);
  }

  public static void removeAllPeriodicRunnables () {
    htPeriodicRunnablesWithDelays.clear();
    htPeriodicRunnablesWithCallTimes.clear();
  }
  
/**
* Exits the system.
* All existing pool threads are asked to finish their work.
*/
  public static void exitSystem () {
    removeAllPeriodicRunnables();
    IExitable e;
    // exit() removes each thread from vecThreadsAsIExitables, so the list is copied first. Walking
    // it directly would skip elements.
    Object os[];
    synchronized (vecThreadsAsIExitables) {
      os = new Object[vecThreadsAsIExitables.size()];
      for (int i = 0; i < vecThreadsAsIExitables.size(); i++)
       os[i] = vecThreadsAsIExitables.elementAt(i);
    }
    
    for (int i = 0; i < os.length; i++)  {
      e = (IExitable) os[i];
      e.exit();
    }

    synchronized (vecRunnablesToCall) {
      vecRunnablesToCall.notifyAll();
    }
    
    try {
      System.exit(0);
    } catch (Exception exception) {}
  }
  
/** Sets max threads count, not less than MIN_THREAD_COUNT.
 * Default value is 5000. */
  public static void setMaxThreadsCount (int iValueNew) { iMaxThreadCount = Math.max(MIN_THREAD_COUNT, iValueNew);  }
  
  /** Returns count of max possible threads in ThreadsPool.
   */
  public static int getMaxThreadsCount () { return iMaxThreadCount; }

/** Sets the idle time after which a pool thread exits, not less than 500 milliseconds.
 * Default value is 5000 milliseconds. */
  public static void setMaxThreadsIdleTime (long lValueNew) { lMaxThreadIdleTime = Math.max(500L, lValueNew);  }
  
  public static long getMaxThreadsIdleTime () { return lMaxThreadIdleTime; }

/**
 * A pool thread taking queued runnables one by one.
 */
  static final class ThreadForThreadsPool implements Runnable, IExitable {
    
    volatile boolean bMustExit;
    
    private long lLastBusyTime;
    private ThreadForThreadsPool () {
      Thread t = new Thread(Thread.currentThread().getThreadGroup(), this);
      t.setPriority(Thread.MAX_PRIORITY);
      t.start();
    }
    
    public void exit () { 
      vecThreadsAsIExitables.removeElement(this);
      bMustExit = true;
    }
    
    static IExitable create() {
      return new ThreadForThreadsPool();
    }
    
    public void run() {
      lLastBusyTime = currentTimeMillis();
      while (!bMustExit) {
        Runnable runnableToCall = getRunnableToBeCalled();
        if (runnableToCall == null) {
          synchronized (vecRunnablesToCall) {      
            iFreeThreads++;
            try {
              // The added 1 ms keeps the timeout above zero, since wait(0) blocks until notified.
              // With the default 5000 ms the wait is 2501 ms, so the idle limit is checked about
              // twice per period.
              vecRunnablesToCall.wait(1 + lMaxThreadIdleTime / 2);
            } catch (InterruptedException e) {}
            iFreeThreads--;
          }
          
          runnableToCall = getRunnableToBeCalled();
          
          // exits when idle for too long
          if (runnableToCall == null && currentTimeMillis() - lLastBusyTime > lMaxThreadIdleTime)
            exit();
        }
        
        if (runnableToCall != null) {
          try {
            runnableToCall.run();
          } catch (Throwable err) {
            HandledException.onException(err);
          }
          Object curDelay = htPeriodicRunnablesWithDelays.get(runnableToCall);
          if (curDelay != null)  {
            long lDelay = ((Long) curDelay).longValue();
            if (lDelay < 0L)
              lDelay = 0L;
            // Delays of 10 ms or less loop in this thread only while at least MIN_THREAD_COUNT
            // slots remain under the limit. Example: a limit of 5000 with 4985 threads leaves 15,
            // so the runnable is rescheduled normally.
            if ((lDelay <= 10L) && (iMaxThreadCount - vecThreadsAsIExitables.size() >= MIN_THREAD_COUNT)) { //small delays are run in this thread while enough threads are left
              final Runnable runnable = runnableToCall;
              final boolean[] arStopFastLoop = new boolean[1];
              // This watcher runs every 50 ms through the normal schedule. It raises the flag once
              // the runnable is no longer periodic or this thread must exit, then unregisters
              // itself.
              addPeriodicRunnable(new Runnable()  { //removes itself when the fast loop must stop
                public void run()  {
                  Object curDelay = htPeriodicRunnablesWithDelays.get(runnable);
                  arStopFastLoop[0] = curDelay == null || bMustExit;
                  if (arStopFastLoop[0])
                    removePeriodicRunnable(this);
                }
              }, 50L);
              // The outer loop restarts the inner one after an exception, so a failing runnable
              // keeps being called until the flag stops it.
              while (!arStopFastLoop[0] && !bMustExit) 
               try {
                while (!arStopFastLoop[0] && !bMustExit) {
                  if (lDelay > 0L)
                    Thread.sleep(lDelay);
                  runnableToCall.run();
                }
               } catch (Throwable err) {
                HandledException.onException(err);
               }
            } else
              htPeriodicRunnablesWithCallTimes.put(runnableToCall, new Long(currentTimeMillis() + lDelay));
          }
          lLastBusyTime = currentTimeMillis();
        }
      }
    }
  
    private Runnable getRunnableToBeCalled() {
      synchronized (vecRunnablesToCall) {
        if (!vecRunnablesToCall.isEmpty())  {
          Runnable runnableToBeCalled = (Runnable) vecRunnablesToCall.elementAt(0);
          vecRunnablesToCall.removeElementAt(0);
          return runnableToBeCalled;
        }
      }
      
      return null;
    }
    
  }
  
}
