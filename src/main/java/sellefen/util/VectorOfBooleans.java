/*
 * Growable list of boolean values kept in a backing array that can be longer than its filled part,
 * with ParentVector's iFilledSize counting the slots in use. Appends and inserts call checkSize
 * with the size they need before writing, and setArraySize replaces the backing array with one of
 * a requested length. getArray hands out copies, while getArrayInternal exposes the backing array
 * itself. Values from a JDBC result set can be appended one column at a time.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Simple vector of boolean primitives, getArray() returns just boolean[].
 */
public final class VectorOfBooleans extends ParentVector {

  /**
   * The value depends on the class name's length, so renaming the class changes it and older
   * serialized instances no longer match.
   */
  static final long serialVersionUID = 1894436 + VectorOfBooleans.class.getName().length();
  
  private boolean[] array = new boolean[0];

  /**
   * Keeps the caller's array itself, not a copy, so later writes through setElementAt also change
   * the caller's array.
   */
  public void setArray (boolean[] arrayIn) { array = arrayIn; iFilledSize = array.length; }

  public void add (boolean arrayBoolean) { checkSize(iFilledSize + 1); array[iFilledSize] = arrayBoolean; iFilledSize++;  }
  public void add (boolean[] array) { checkSize(iFilledSize + array.length); for (int i = 0; i < array.length; i++) this.array[iFilledSize++] = array[i]; }

  public void insert(boolean arrayBoolean, int iStartIndexToInsert) { 
    int copySize = iFilledSize - iStartIndexToInsert; 
    checkSize(iFilledSize + 1); iFilledSize++; 
    if (copySize > 0)
      System.arraycopy(array, iStartIndexToInsert, array, iStartIndexToInsert + 1, copySize);
    array[iStartIndexToInsert] = arrayBoolean;
  }
    
  public void setElementAt (boolean arrayBoolean, int index) { array[index] = arrayBoolean;  }

  public boolean[] getArray () { return getArray(0, iFilledSize); 	} //critical! returning internal array is a fatal error!
    
  public boolean[] getArray (int iStartIndex, int iEndIndex) {
    if (iEndIndex > iStartIndex) { 
      boolean[] array = new boolean[iEndIndex - iStartIndex];
      System.arraycopy(this.array, iStartIndex, array, 0, array.length);
      return array;
    }
    return new boolean[0];
  }
  
  public boolean elementAt (int index) { return array[index]; }
  
  public void remove (int[] indexes)  {
    if (indexes.length == 0) return;
    
    // Each index to drop is marked once, so duplicates count once: with 5 filled and indexes
    // {1,3,1} the size becomes 3 and elements 0, 2 and 4 slide into slots 0 to 2 before checkSize
    // runs with the smaller size.
    boolean[] copy = new boolean[iFilledSize];
    for (int i = 0; i < indexes.length; i++)
      if (!copy[indexes[i]])  {
        iFilledSize--;
        copy[indexes[i]] = true;
      }

    int currentCopyIndex = 0;
    for (int i = 0; i < copy.length; i++)
      if (!copy[i])
        array[currentCopyIndex++] = array[i];
    checkSize(iFilledSize);
  }


  protected void setArraySize (int iNewSize)  { 
    boolean[] array = this.array; 
    this.array = new boolean[iNewSize];
    System.arraycopy(array, 0, this.array, 0, Math.min(iNewSize, Math.min(iFilledSize, array.length)));
  }

  private void writeObject(ObjectOutputStream oos) throws IOException{
    getArray();
  	oos.defaultWriteObject();
	}
    
  /**
   * @return current array size (not filled, but max size)
   */
  protected int getArraySize () {	return array.length;  }    

  protected Object getArrayInternal ()  { return array;  }
  public void addFromResultset (ResultSet resultset, int column) throws SQLException {
    add(resultset.getBoolean(column));
	}
}
