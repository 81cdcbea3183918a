/*
 * Keeps longs in a fixed array sized at construction: put writes at iCurPos, pop reads and drops
 * the value at iFirstPos, and get and set map indexes through getIndexInArray.
 */
package sellefen.util;

public class StackOfLongs extends ParentStack
{
  final static long serialVersionUID = 68463299;
  private final long[] ar;

  public StackOfLongs(int iMaxSize)
  {
    super(iMaxSize);
    ar = new long[iMaxSize];
  }

  public void put(long l)
  {
    ar[iCurPos] = l;
    addNextPos();
  }

  public long get(int iIndex)
  {
    return ar[getIndexInArray(iIndex)];
  }

  public void set(long l, int iIndex)
  {
    ar[getIndexInArray(iIndex)] = l;
  }

  public long pop()
  {
    long l = ar[iFirstPos];
    removeFirstPos();
    return l;
  }

  /**
   * Copy elements into other stack. Size of param stack may get change.
   * @param stk
   */
  public void copyInto(StackOfLongs stk)
  {
    // The target is cleared first, then receives each filled element in index order through put.
    stk.clear();
    for (int i = 0; i < getFilledSize(); i++)
      stk.put(get(i));
  }

}
