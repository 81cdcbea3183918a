/*
 * Keeps doubles in a fixed array sized at construction: put writes at iCurPos, pop reads and drops
 * the value at iFirstPos, and get and set map indexes through getIndexInArray.
 */
package sellefen.util;

public class StackOfDoubles extends ParentStack
{
  final static long serialVersionUID = 98463421;
  private final double[] ar;

  public StackOfDoubles(int iMaxSize)
  {
    super(iMaxSize);
    ar = new double[iMaxSize];
  }

  public void put(double d)
  {
    ar[iCurPos] = d;
    addNextPos();
  }

  public double get(int iIndex)
  {
    return ar[getIndexInArray(iIndex)];
  }

  public void set(double d, int iIndex)
  {
    ar[getIndexInArray(iIndex)] = d;
  }

  public double pop()
  {
    double d = ar[iFirstPos];
    removeFirstPos();
    return d;
  }

}
