/*
 * Growable list of byte values over a backing array filled up to ParentVector's iFilledSize,
 * mirroring the boolean variant and adding bulk appends from a slice of another array. A static
 * checksum folds a whole byte array into one int.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Simple vector of byte primitives, getArray() returns just byte[].
 */
public final class VectorOfBytes extends ParentVector {

  static final long serialVersionUID = 7280937 + VectorOfBytes.class.getName().length();
  
  private byte[] array = new byte[0];

  public void setArray (byte[] arrayIn) { array = arrayIn; iFilledSize = array.length; }

  public void add (byte arrayByte) {checkSize(iFilledSize + 1); array[iFilledSize] = arrayByte; iFilledSize++;  }
  public void add (byte[] array) { add(array, 0, array.length); }
  public void add (byte[] array, int iIndexStart, int length) {
    checkSize(iFilledSize + length);
    System.arraycopy(array, iIndexStart, this.array, iFilledSize, length);
    iFilledSize += length; 
  }

  /**
   * copySize is counted before the size grows, so only existing elements shift: with [a,b,c] and
   * index 1 it moves b and c one slot right, giving [a,x,b,c]; an index equal to the filled size
   * appends and moves nothing.
   */
  public void insert(byte arrayByte, int index) { 
    int copySize = iFilledSize - index; 
    checkSize(iFilledSize + 1); iFilledSize++; 
    if (copySize > 0)
      System.arraycopy(array, index, array, index + 1, copySize);
    array[index] = arrayByte;
  }
    
  public void setElementAt (byte arrayByte, int index) { array[index] = arrayByte;  }

  public byte[] getArray () { return getArray(0, iFilledSize);  } //critical! returning internal array is a fatal error!
    
  /**
   * Copies from iStartIndex up to iEndIndex exclusive; an end not greater than the start yields an
   * empty array, and the range is not checked against the filled size.
   */
  public byte[] getArray (int iStartIndex, int iEndIndex) {
    if (iEndIndex > iStartIndex) { 
      byte[] array = new byte[iEndIndex - iStartIndex];
      System.arraycopy(this.array, iStartIndex, array, 0, array.length);
      return array;
    }
    return new byte[0];
  }
  
  public byte elementAt (int index) { return array[index]; }
  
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
    byte[] array = this.array; 
    this.array = new byte[iNewSize];
    System.arraycopy(array, 0, this.array, 0, Math.min(iNewSize, Math.min(iFilledSize, array.length)));
  }

  private void writeObject(ObjectOutputStream oos) throws IOException{
    getArray();
  	oos.defaultWriteObject();
	}
  
  protected int getArraySize () {	return array.length;  }    

  protected Object getArrayInternal ()  { return array;  }
  
  public void addFromResultset (ResultSet resultset, int column) throws SQLException {
    add(resultset.getByte(column));
	}

/**
 * Returns a checksum of given bytes.
 */
	public static int getChecksum (byte[] b) {
    int iSum = 0;
    int v;
    for (int i = 0; i < b.length; i++) {
      v = b[i] - Byte.MIN_VALUE; //all positive
      // v runs from 0 to 255, and addition binds tighter than shift, so the terms shift by 4 + i %
      // 21, 12 + i % 13 and 20 + i % 5, making each weight depend on position; int overflow wraps
      // silently. A single zero byte gives v = 128 and 128 + 2048 + 524288 + 134217728 =
      // 134744192, then plus length 1.
      iSum += v + (v << 4 + (i % 21)) + (v << 12 + (i % 13)) + (v << 20 + (i % 5));
    }
    return iSum + b.length;
	}
	
}
