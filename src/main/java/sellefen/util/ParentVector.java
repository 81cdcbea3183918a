/*
 * Base class for growable typed-array containers. Subclasses own the backing array and resize it
 * through setArraySize, while this class tracks the filled count and decides when to resize.
 */
package sellefen.util;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Generische Superklasse fuer alle Container, deren Elemente eine Superklasse haben.
 */
public abstract class ParentVector implements Serializable, Cloneable {
  static final long serialVersionUID = ParentVector.class.getName().length() + 521456346;

  protected int iFilledSize = 0;

  public ParentVector() {
  }

  protected final void checkSize(int pNeededSize) {
    // Grows when the needed size plus one exceeds the capacity, and shrinks when it falls below a
    // tenth of the capacity; both cases set needed*1.3+1. For example, capacity 10 with 10 needed
    // gives 14, and capacity 200 with 15 needed gives 20.
    if(pNeededSize + 1 > getArraySize() || pNeededSize < getArraySize() / 10) {
      setArraySize((int)(pNeededSize*1.3) + 1);
    }
  }

  public final int size() {
    return iFilledSize;
  }

  public final void removeLastElement() {
    remove(size() - 1);
  }

  public final void clear() {
    iFilledSize = 0;
    setArraySize(10);
  }

  protected abstract void setArraySize(int pArraySize);
  protected abstract int getArraySize();

  protected abstract Object getArrayInternal();

  public Object getArrayAsObject() {
    // Trims the backing array to the filled size first, so the returned array has no unused tail.
    setArraySize(size());
    return getArrayInternal();
  }

  public final void setSize(int pSize) {
    // Shrinking lowers the count before checkSize so that checkSize sees the smaller size. Growing
    // resizes before the count is raised so that the new slots exist.
    if(pSize < iFilledSize) {
      iFilledSize = pSize;
      checkSize(iFilledSize);
    }
    else if(pSize > iFilledSize) {
    	checkSize(pSize);
    	iFilledSize = pSize;
    }
  }

  public final void remove(int pIndex) {
    Object ar = getArrayInternal();
    // Elements after pIndex move down one slot; removing the last element needs no copy.
    if(pIndex < iFilledSize - 1) {
      System.arraycopy(ar, pIndex + 1, ar, pIndex, iFilledSize - pIndex - 1);
    }
    iFilledSize--;
    checkSize(iFilledSize);
  }

  /**
   * Skalare Abfrage, kein Iterator.
   * Dadurch wird eine neue Zeile des Resultsets in die Memoryobjekte geschrieben
   */
  public abstract void addFromResultset(ResultSet pRS, int pColumn)
    throws SQLException;
}
