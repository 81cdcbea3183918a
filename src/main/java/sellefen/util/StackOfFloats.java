/*
 * Keeps floats in a fixed array sized at construction: put writes at iCurPos, pop reads and drops
 * the value at iFirstPos, and get and set map indexes through getIndexInArray.
 */
package sellefen.util;

public class StackOfFloats extends ParentStack
{
  final static long serialVersionUID = 13558466;
  private final float[] ar;

  public StackOfFloats(int iMaxSize)
  {
    super(iMaxSize);
    ar = new float[iMaxSize];
  }

  public void put(float f)
  {
    ar[iCurPos] = f;
    addNextPos();
  }

  public float get(int iIndex)
  {
    return ar[getIndexInArray(iIndex)];
  }
  public void set(float f, int iIndex)
  {
    ar[getIndexInArray(iIndex)] = f;
  }


  public float pop()
  {
    float f = ar[iFirstPos];
    removeFirstPos();
    return f;
  }

  /**
   * Copy elements into other stack. Size of param stack may get change.
   * @jsl.overload
   * @param stk
   */
  public void copyInto(StackOfFloats stk)
  {
    // The target is cleared first, then receives each filled element in index order through put.
    stk.clear();
    for (int i = 0; i < getFilledSize(); i++)
      stk.put(get(i));
  }

}
