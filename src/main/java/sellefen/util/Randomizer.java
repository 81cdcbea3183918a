/*
 * Hands out random values from two sources. Bounded ints and longs, strings and byte arrays come
 * straight from a shared SecureRandom. The keyed getRandom(int, long) walks a static byte table
 * instead. Its first call schedules periodic ThreadsPool tasks that fill arKey from clock and
 * Math.random noise, sleeps until they finish, then starts a one-off task that later swaps in a
 * much larger table of SecureRandom bytes.
 */
package sellefen.util;

import java.security.SecureRandom;

/*Generate random numbers from a cryptographic random source, or from a timing based key. */
public final class Randomizer
{

  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Null until the first keyed call, later replaced by the larger table built in the background.
   */
  static byte[] arKey = null;
  private static int iCounter = 0;
  private static int iPos = 0;
  /**
   * Running sum across keyed calls, so repeated calls with one key and bound still vary.
   */
  private static long lCounterKey = 0;
  public static boolean bIsRandomized = false;
  private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnoprstuvwxyz0123456789";

  private Randomizer()
  {
  }

  /**
   * Bounds below 2 return 0 without drawing, keeping zero and negative bounds away from nextInt.
   */
  public static int getRandom(int iUpperBound)
  {
    if (iUpperBound < 2)
    {
      return 0;
    }
    return RANDOM.nextInt(iUpperBound);
  }

  /**
   * Return random long
   * @param lUpperBound   upper limit of random with last value not include.
   */
  public static long getRandom(long lUpperBound)
  {
    // Above the int range the value is drawn evenly from [0, lUpperBound).
    if (lUpperBound > Integer.MAX_VALUE)
    {
      return RANDOM.nextLong(lUpperBound);
    }
    else
    {
      return Randomizer.getRandom( (int) lUpperBound);
    }
  }

  /**
   * Return a random string.
   */
  public static String getRandomString(int iLen)
  {
    char[] arChar = new char[iLen];
    for (int i = 0; i < arChar.length; i++)
    {
      arChar[i] = CHARS.charAt(getRandom(CHARS.length()));
    }
    return new String(arChar);
  }

  public static synchronized int getRandom(final int iUpperBound, final long lKey)
  {
    if (!bIsRandomized)
    {
      synchronized (Randomizer.class)
      {
        if (arKey == null)
        {
          // The low byte of lKey sets the size between 872 and 1127: lKey 300 gives (byte) 44, so
          // 1044 slots.
          arKey = new byte[1000 + (byte) lKey];
          for (int i = 0; i < (arKey.length / 10); i++)
          {
            ThreadsPool.addPeriodicRunnable(new Runnable()
            {
              public void run()
              {
                synchronized (arKey)
                {
                  // Once all slots are written, each task unschedules itself, and the flag ends
                  // the caller's wait.
                  if (iCounter >= arKey.length)
                  {
                    ThreadsPool.removePeriodicRunnable(this);
                    bIsRandomized = true;
                    return;
                  }

                  // The last slot accumulates clock and Math.random noise and is copied into slot
                  // iCounter.
                  arKey[arKey.length - 1] = (byte)
                  (arKey[arKey.length - 1] +
                   ( (byte) (System.currentTimeMillis() - lKey))
                   + (Math.random() * 127));
                  arKey[iCounter++] = arKey[arKey.length - 1];
                }
              }
            }, arKey.length / 100);
          }

          //wait until runnable want to exit;
          while (!bIsRandomized)
          {
            try
            {
              Thread.sleep(10);
            }
            catch (Exception e)
            {
            }
          }

          ThreadsPool.runOnes(new Runnable()
          {
            public void run()
            {
              final VectorOfBytes vecRandom = new VectorOfBytes();

              // With 1044 slots and r below 104, newSize is 1044 + 1044 * (104 + r).
              final int newSize = arKey.length + arKey.length * (arKey.length / 10 + getRandom(arKey.length / 10));

              for (int i = 0; i < (arKey.length / 10); i++)
              {
                ThreadsPool.addPeriodicRunnable(new Runnable()
                {
                  public void run()
                  {
                    synchronized (vecRandom)
                    {
                      if (vecRandom.size() > newSize)
                      {
                        ThreadsPool.removePeriodicRunnable(this);
                        return;
                      }

                      int iNewRand = getRandom(arKey.length);

                      for (int i = 0; i < iNewRand; i++)
                      {
                        // -(byte)128 is the int 128, so 128 plus 0..254 cast to byte spans -128 to
                        // 126.
                        vecRandom.add((byte) (- (byte) 128 + getRandom(255)));
                      }
                    }
                  }
                }, arKey.length / 100);
              }

              //wait until runnable want to exit;
              while (vecRandom.size() < newSize)
              {
                try
                {
                  Thread.sleep(50);
                }
                catch (Exception e)
                {
                }
              }

              arKey = vecRandom.getArray();
            }
          }
          );
        }
      }
    }

    if (iUpperBound < 2)
    {
      return 0;
    }

    int i;
    // Reads arKey once, so the bound check and the read use the same table even if the background
    // task swaps it.
    byte[] ar = arKey;
    i = iPos;
    if (i >= ar.length)
    {
      i = 0;
      iPos = 0;
    }
    // Starting from a sum of 0, bound 10 and byte 51 add 1 to the sum. The result is |(int) lKey +
    // sum mod bound| mod bound, so key 7 gives 8.
    lCounterKey += ( (int) ( (iUpperBound - 1) / 255f * ar[i]));
    //use absolute because the sum may be negative

    int iNum = Math.abs( (int) lKey + ( (int) (lCounterKey % iUpperBound))) % iUpperBound;

    iPos++;
    return iNum;

  }

  public static byte[] getRandomByteArray(int iLen)
  {
    byte[] ar = new byte[iLen];
    RANDOM.nextBytes(ar);
    return ar;
  }

}
