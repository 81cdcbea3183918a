/*
 * Growable list of char values in a backing array filled up to ParentVector's iFilledSize, with
 * copying getters and in-place compaction on removal. A static helper finds the smallest and
 * largest char of any array, and result-set values are read as strings and reduced to their first
 * char.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Simple vector of char primitives, getArray() returns just char[].
 */
public final class VectorOfChars extends ParentVector  {

  static final long serialVersionUID = 2467355 + VectorOfChars.class.getName().length();
  
  private char[] array = new char[0];

  public void setArray (char[] arrayIn) { array = arrayIn; iFilledSize = array.length; }


  public void add (char arrayChar) { checkSize(iFilledSize + 1); array[iFilledSize] = arrayChar;  iFilledSize++;  }

  public void insert(char arrayChar, int iStartIndexToInsert) { 
    int copySize = iFilledSize - iStartIndexToInsert; 
    checkSize(iFilledSize + 1); iFilledSize++; 
    if (copySize > 0)
      System.arraycopy(array, iStartIndexToInsert, array, iStartIndexToInsert + 1, copySize);
    array[iStartIndexToInsert] = arrayChar;
  }
    
  public void setElementAt (char arrayChar, int index) { array[index] = arrayChar;  }

  public char[] getArray () { return getArray(0, iFilledSize); 	} //critical! returning internal array is a fatal error!
  
  public char[] getArray (int iStartIndex, int iEndIndex) {
    if (iEndIndex > iStartIndex) { 
      char[] array = new char[iEndIndex - iStartIndex];
      System.arraycopy(this.array, iStartIndex, array, 0, array.length);
      return array;
    }
    return new char[0];
  }
  
  public char elementAt (int index) { return array[index]; }

  
  public void remove (int[] indexes)  {
    if (indexes.length == 0) return;
    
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
    char[] array = this.array; 
    this.array = new char[iNewSize];
    // Copies no more than the new size, the filled count or the old length, whichever is least, so
    // shrinking cuts off trailing elements and slots past the filled part start as char 0;
    // iFilledSize itself is not changed here.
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

  protected Object getArrayInternal () { return array; }


	/**
	 * Returns {min, max}, and an empty array gives two char 0 values. The else-if is enough
	 * because max starts equal to min: for {'c','a','z'} min becomes 'a', then max becomes 'z'.
	 */
	public static char[] getMinMax (char[] array) {
		if (array.length == 0)
      return new char[2];

		char min = array[0];
		char max = min;
	
		for (int i = 1; i < array.length; i++) {
			if (array[i] < min)
				min = array[i];
			else if (array[i] > max)
				max = array[i];
		}   

		return new char[] { min, max };
	}

	public void addFromResultset (ResultSet resultset, int column) throws SQLException {
    // A null or empty string stores char 0; otherwise only the first char is kept.
    String stC = resultset.getString(column);
    add((stC == null || stC.length() <= 0) ? (char) 0 : stC.charAt(0));
	}


}
