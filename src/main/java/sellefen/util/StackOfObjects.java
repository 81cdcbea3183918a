package sellefen.util;

/*using it for holding objects - do not have interface to dynamically change size */
public class StackOfObjects extends ParentStack
{
  final static long serialVersionUID = 87168414624L;
  private final Object[] ar;

  public StackOfObjects(int iMaxSize)
  {
    super(iMaxSize);
    ar = new Object[iMaxSize];
  }

  public void put(Object o)
  {
    ar[iCurPos] = o;
    addNextPos();
  }

  public void set(Object o, int iIndex)
  {
    ar[getIndexInArray(iIndex)] = o;
  }

  public Object get(int iIndex)
  {
    return ar[getIndexInArray(iIndex)];
  }

  public Object pop()
  {
    Object o = ar[iFirstPos];
    removeFirstPos();
    return o;
  }

  /**
   * Copies oldest first. When the data runs past the end of ar it wraps: ar[iFirstPos..end] is
   * copied first, then ar[0..iLastPos).
   */
  public Object[] getArray()
  {
    Object[] arRet = new Object[getFilledSize()];
    int iLastPos = getIndexInArray(arRet.length);

    if (iFirstPos + arRet.length <= ar.length)
    {
      System.arraycopy(ar, iFirstPos, arRet, 0, arRet.length);
    }

    else
    {
      int iSize = ar.length - iFirstPos;
      System.arraycopy(ar, iFirstPos, arRet, 0, iSize);
      System.arraycopy(ar, 0, arRet, iSize, iLastPos);
    }

    return arRet;
  }
}
