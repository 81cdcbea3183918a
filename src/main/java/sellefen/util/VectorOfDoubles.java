/*
 * Growable list of double values backed by an array filled up to ParentVector's iFilledSize, plus
 * static helpers for sum, minimum, maximum and joining of plain double arrays. The instance sum
 * reads the backing array up to size(), and result-set values are appended with JDBC getDouble.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Simple vector of double primitives, getArray() returns just double[].
 */
public final class VectorOfDoubles extends ParentVector {

  static final long serialVersionUID = 13631718 + VectorOfDoubles.class.getName().length();
  
  private double[] array = new double[0];

  public void setArray (double[] arrayIn) { array = arrayIn; iFilledSize = array.length; }

  public void add (double arrayDouble) { checkSize(iFilledSize + 1); array[iFilledSize] = arrayDouble;  iFilledSize++;  }
  /**
   * An empty array returns before checkSize, so no resize is requested.
   */
  public void add (double[] array) { if (array.length == 0) return; checkSize(iFilledSize + array.length); System.arraycopy(array, 0, this.array, iFilledSize, array.length); iFilledSize += array.length;  }

  public void insert(double arrayDouble, int iStartIndexToInsert) { 
    int copySize = iFilledSize - iStartIndexToInsert; 
    checkSize(iFilledSize + 1); iFilledSize++; 
    if (copySize > 0)
      System.arraycopy(array, iStartIndexToInsert, array, iStartIndexToInsert + 1, copySize);
    array[iStartIndexToInsert] = arrayDouble;
  }


  /**
   * With no elements the index is -1 and the array access throws.
   */
  public double lastElement () { return array[iFilledSize - 1]; }
  
  public void setElementAt (double arrayDouble, int index) { array[index] = arrayDouble;  }

  public double[] getArray () { return getArray(0, iFilledSize); 	} //critical! returning internal array is a fatal error!
  
  public double[] getArray (int iStartIndex, int iEndIndex) {
    if (iEndIndex > iStartIndex) { 
      double[] array = new double[iEndIndex - iStartIndex];
      System.arraycopy(this.array, iStartIndex, array, 0, array.length);
      return array;
    }
    return new double[0];
  }
  
  public double elementAt (int index) { return array[index]; }
  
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
    double[] array = this.array; 
    this.array = new double[iNewSize];
    System.arraycopy(array, 0, this.array, 0, Math.min(iNewSize, Math.min(iFilledSize, array.length)));
  }

  /**
   * Default serialization writes this class's whole backing array field, including any unused
   * capacity beyond the filled count.
   */
  private void writeObject(ObjectOutputStream oos) throws IOException {
    getArray();
  	oos.defaultWriteObject();
	}
    
  /**
   * @return current array size (not filled, but max size)
   */
  protected int getArraySize () { return array.length;  }
  
  /**
   * Returns the live backing array, unlike getArray, so writes to it change this vector.
   */
  protected Object getArrayInternal ()  {  return array;  }
	
  public double getSum () {
	  double sum = 0;
	  for (int i = 0; i < this.size(); i++)
		  sum += array[i];
	  return sum;
  }
	
  /**
   * Joins rather than adds: {1,2} and {3} give {1,2,3}. When one argument is null the other is
   * returned as the same object, not a copy, and two nulls give null.
   */
  public static double[] sumArrays (double[] a1, double[] a2) {
    if (a1 == null)
      return a2;
    if (a2 == null)
      return a1;
      
    double[] adR = new double[a1.length + a2.length];
    System.arraycopy(a1, 0, adR, 0, a1.length);
    System.arraycopy(a2, 0, adR, a1.length, a2.length);
    return adR;
  }

  /**
   * An empty array yields 0 instead of throwing; since Math.max propagates NaN, one NaN element
   * makes the result NaN.
   */
  public static double getMax (double[] array) {
    if (array.length == 0)
      return 0;
    double max = array[0];
    for (int i = 1; i < array.length; i++)
      max = Math.max(max, array[i]);
    return max;
  }

  public static double getSum (double[] array) {
    double sum = 0;
    for (int i = 0; i < array.length; i++)
      sum += array[i];
    return sum;
  }
  
  public static double getMin (double[] array) {
    if (array.length == 0)
      return 0;
    double min = array[0];
    for (int i = 1; i < array.length; i++)
      min = Math.min(min, array[i]);
    return min;
  }

  public void addFromResultset (ResultSet resultset, int column) throws SQLException {
    // JDBC getDouble returns 0 for SQL NULL, so null columns are stored as 0.
    add(resultset.getDouble(column));
  }
}
