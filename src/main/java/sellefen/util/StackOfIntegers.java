/*
 * Keeps ints in a fixed array, with put at iCurPos, pop at iFirstPos and indexed access through
 * getIndexInArray.
 */
package sellefen.util;

public class StackOfIntegers extends ParentStack
{

  final static long serialVersionUID = 814643321;
  private final int[] ar;

  public StackOfIntegers(int iMaxSize)
  {
    super(iMaxSize);
    ar = new int[iMaxSize];
  }

  public StackOfIntegers(final int[] arInt)
  {
    super(arInt.length);
    // The passed array itself becomes the storage, so writes through either one are seen by both.
    ar = arInt;
  }

  public void put(int i)
  {
    ar[iCurPos] = i;
    addNextPos();
  }

  public int get(int iIndex)
  {
    return ar[getIndexInArray(iIndex)];
  }

  public void set(int i, int iIndex)
  {
    ar[getIndexInArray(iIndex)] = i;
  }

  public int pop()
  {
    int i = ar[iFirstPos];
    removeFirstPos();
    return i;
  }

  public int[] getArray()
  {
    int[] arRet = new int [getFilledSize()];
    // The copy wraps: with 5 slots, iFirstPos 3 and 4 filled, ar[3..4] is copied first, then
    // ar[0..1].
    int iSize = Math.min(ar.length - iFirstPos, arRet.length);
    System.arraycopy(ar, iFirstPos, arRet, 0, iSize);

    if (arRet.length - iSize > 0)
    {
      System.arraycopy(ar, 0, arRet, iSize, arRet.length - iSize);
    }

    return arRet;
  }
}
