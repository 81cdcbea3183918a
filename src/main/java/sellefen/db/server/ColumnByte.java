/*
 * Keeps one byte value per row position in a growable array and maintains the inherited
 * vecSortedPositions, a list of row positions ordered by ascending value. Inserts and updates
 * write the values first and then feed the new positions to the superclass in sorted batches,
 * through addSortedPos or completeUpdate. Searches and position lookups binary-search that sorted
 * list with SortableByte. Other methods convert values to and from object fields and strings. The
 * value 0 serves both as the default value and as the "no position" result.
 */
package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.db.server.sortable.SortableByte;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;

class ColumnByte extends ColumnSortable {
  /**
   * Base constant plus the length of the class name, so each column class in this family gets a
   * different value.
   */
  static final long serialVersionUID = 52436912 + ColumnByte.class.getName().length();

  /**
   * Indexed by row position, not by rank; the order lives only in vecSortedPositions.
   */
  private byte[] array;
  private SortableByte sortable;


  ColumnByte() {
    super();
    array = new byte[0];
    sortable = new SortableByte();
  }


  public Object readArrayFromObjects(Object[] values) throws Exception {
    byte[] newArray = new byte[values.length];
    for (int i = 0; i < newArray.length; i++)
      newArray[i] = field.getByte(values[i]);
    return newArray;
  }


  /**
   * intoPositions[k] receives srcArray[k], so both arrays must have the same length.
   */
  public void addValuesFromArray(Object oSrcArray, int[] intoPositions) {
    super.addValuesFromArray(oSrcArray, intoPositions);
    byte[] srcArray = (byte[]) oSrcArray;
    int page, i = 0;

    // Seeds an empty sorted list with the first value, which needs at least one entry in
    // intoPositions.
    if (vecSortedPositions.size() == 0) {
      array[intoPositions[i]] = srcArray[i];
      vecSortedPositions.add(intoPositions[i++]);
    }

    VectorOfIntegers vecInto = new VectorOfIntegers();
    for (; i < intoPositions.length; ) {
      // Works in pages of at most MAX_SORT_SIZE values so that each vecInto batch stays bounded.
      page = Math.min(intoPositions.length - i, MAX_SORT_SIZE);
      vecInto.clear();
      // A value not below the current last sorted value is appended straight to
      // vecSortedPositions; otherwise it goes into vecInto, which is kept in order itself. Example
      // with sorted values 2,5 and new values 7,3,4: 7 is appended, and 3 and 4 then compare
      // against 7 and both go to vecInto as 3,4.
      for (int j = i + page; i < j; i++) {
        array[intoPositions[i]] = srcArray[i];
        // on boucle pour ne pas supprimer et insérer par la suite un même
        // élément dans vecSortedPositions
// -> inserer en ajoutant dans un vector intermédiaire

        if (srcArray[i] >= array[vecSortedPositions.lastElement()]) {
          vecSortedPositions.add(intoPositions[i]);
        } else if ((vecInto.size() > 0) && (
            srcArray[i] >= array[vecInto.lastElement()])) {
          vecInto.add(intoPositions[i]);
        } else {
          vecInto.insert(intoPositions[i],
                         sortable.getPosition(array, vecInto, srcArray[i],
                                              0, vecInto.size()));
        }
      }
      // Hands this page's ordered batch to the superclass before the next page starts.
      addSortedPos(vecInto);
    }

  }

  /**
   * A one-element source is copied into every destination object.
   */
  public void writeValuesToObjects(Object oSrcArray, Object[] destObjects) throws Exception {
    byte[] srcArray = (byte[]) oSrcArray;
    for (int i = 0; i < destObjects.length; i++)
      field.setByte(destObjects[i], srcArray[srcArray.length == 1 ? 0 : i]);
  }

// THESE METHODS are used for sorting
  public boolean isGreater(int iPos, IColumn jCol, int jPos) {
    // jCol must be a ColumnByte, or the cast throws ClassCastException.
    if (array[iPos] > ( (ColumnByte) jCol).array[jPos]) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isSmaller(int iPos, IColumn jCol, int jPos) {
    if (array[iPos] < ( (ColumnByte) jCol).array[jPos]) {
      return true;
    } else {
      return false;
    }
  }


//START UPDATE


  public void updateValues(Object oSrcArray, int[] intoPositions) {
    super.updateValues(oSrcArray, intoPositions);
    byte[] srcArray = (byte[]) oSrcArray;
    int i, j;

    // With a single value, every target row gets the same byte, so all positions are removed once
    // and reinserted as one block at that value's sorted index.
    if (srcArray.length == 1) {
      super.delete(intoPositions);
      for (i = 0; i < intoPositions.length; i++)
        array[intoPositions[i]] = srcArray[0];
      vecSortedPositions.insert(
          intoPositions,
          sortable.getPosition(array, vecSortedPositions, srcArray[0],
                               0, vecSortedPositions.size()));
      return;
    }

    VectorOfIntegers vecUptd = new VectorOfIntegers();

    // Each page starts with one seed entry and adds up to MAX_SORT_SIZE more, building an ordered
    // vecUptd that completeUpdate applies.
    for (i = 0; i < intoPositions.length; ) {
      vecUptd.clear();
      array[intoPositions[i]] = srcArray[i];
      vecUptd.add(intoPositions[i++]);

      j = i + Math.min(intoPositions.length - i, MAX_SORT_SIZE);

      for (; i < j; i++) {
        array[intoPositions[i]] = srcArray[i];
        if ( srcArray[i] >= array[vecUptd.lastElement()]) {
          vecUptd.add(intoPositions[i]);
        } else {
          vecUptd.insert(intoPositions[i],
                         sortable.getPosition(array, vecUptd, srcArray[i],
                                              0, vecUptd.size()));
        }
      }

      completeUpdate(vecUptd);
    }
  }
//END UPDATE
//START UTILITY



//CONDITION MANAGEMENT

  public boolean[] areDefaultValues(Object oArray) {
    byte[] array = (byte[]) oArray;
    boolean[] defValues = new boolean[array.length];
    for (int i = 0; i < defValues.length; i++)
      defValues[i] = (array[i] == 0);
    return defValues;
  }

  public int[] searchPositions(Object oArray, String condition, int[] posToSearch,
                               VectorOfIntegers.FixedArrayOfIntegers arrayOfIntegers) throws
      Exception {
    byte[] array = (byte[]) oArray;
    int start, end;
    int valueMarks[];
    int j;

    // With one search value, the rows come back as a slice of vecSortedPositions, so they are in
    // value order.
    if (array.length == 1) {
      start = end = sortable.getPosition(this.array, vecSortedPositions,
                                         array[0], 0, vecSortedPositions.size());
      // Widens the slice on both sides to cover the whole run of rows equal to the value.
      if (condition.equals("=")) {
        start = getStartIndex(0, start);
        end = ( (end < vecSortedPositions.size())
               && (this.array[vecSortedPositions.elementAt(end)] ==
                   array[0])) ?
            getEndIndex(end, vecSortedPositions.size()) : end;
      } else if (condition.equals(">")) {
        // Skips past the run of equal values so that only strictly greater ones stay.
        start = ( (start < vecSortedPositions.size())
                 && (this.array[vecSortedPositions.elementAt(start)] ==
                     array[0])) ?
            getEndIndex(start, vecSortedPositions.size()) : start;
        end = vecSortedPositions.size();
      } else if (condition.equals("<")) {
        // Ends the slice at the start of the equal run, leaving only smaller values.
        end = getStartIndex(0, end);
        start = 0;
      } else {
        throwUnsupportedException();
      }
      return vecSortedPositions.getArray(start, end);

    } else {
      // In this branch the condition string is not read; a row matches when its value equals any
      // of the given values, as in a membership test.
      if (arrayOfIntegers == null)
        arrayOfIntegers = new VectorOfIntegers.FixedArrayOfIntegers(
            vecSortedPositions.size());
      else
        arrayOfIntegers.reset();

      Database db = (Database) getDatabase();
      valueMarks = new int[256]; // one entry per byte value
      // A valueMarks entry counts as marked only when it equals this call's code, so stale entries
      // from other codes never match.
      int code = db.getTempId();

      // Adding 128 maps the signed range -128..127 onto indexes 0..255.
      for (int i = 0; i < array.length; i++)
        valueMarks[array[i] + 128] = code;

      if (posToSearch == null) {
        for (j = 0; j < vecSortedPositions.size(); j++)
          if (valueMarks[this.array[vecSortedPositions.elementAt(j)] + 128] ==
              code)
            arrayOfIntegers.add(vecSortedPositions.elementAt(j));
      }
      else {
        // When posToSearch is given, only those positions are tested, in their own order.
        for (j = 0; j < posToSearch.length; j++) {
          if (valueMarks[this.array[posToSearch[j]] + 128] == code)
            arrayOfIntegers.add(posToSearch[j]);
        }
      }
      // Without posToSearch, the matches are in sorted value order.
      return arrayOfIntegers.getArray();
    }
  }

  public int getPositionFromString(String strData) throws Exception {
    // An empty string means 0; a text outside -128..127 makes Byte.parseByte throw
    // NumberFormatException.
    return getPos(strData.length() == 0 ? (byte) 0 : Byte.parseByte(strData));
  }

  /**
   * Returns the row position holding exactly this value, or 0 when no row has it.
   */
  private int getPos(byte value) {
    int pos = sortable.getPosition(array, vecSortedPositions, value,
                                   0, vecSortedPositions.size());
    return (vecSortedPositions.size() == pos ||
            array[vecSortedPositions.
            elementAt(pos)] != value) ? 0 : vecSortedPositions.elementAt(pos);
  }

  public Object getArrayFromPositions(int[] positions, Object oArray) {
    byte[] array = (byte[]) oArray;
    byte[] newArray = new byte[positions.length];

    // Positions outside the given array leave 0 in the result.
    for (int i = 0; i < positions.length; i++)
      if (positions[i] > -1 && positions[i] < array.length)
        newArray[i] = array[positions[i]];
    return newArray;
  }

  public String getStringFromPosition(int pos, Object oArray) {
    return "" + ( (byte[]) oArray)[pos];
  }

  public void setArraySize(int newSize) {
    if (newSize != array.length) {
      byte[] newArray = new byte[newSize];
      // Shrinking drops the trailing rows, and growing pads with zeros.
      System.arraycopy(array, 0, newArray, 0, Math.min(newSize, array.length));
      array = newArray;
    }
  }

  public void writeValuesFromString(Object destObject, String strData) throws
      Exception {
    field.setByte(destObject,
                  strData.length() == 0 ? (byte) 0 : Byte.parseByte(strData));
  }

  /**
   * if bigger and one of the values is greater than dbl then return 1
   * if not bigger and one of the values is smaller than dbl then return -1
   * otherwise return 0
   */
  public byte compare(Object oArray, double dbl, boolean bigger) {
    // Returns at the first value that passes, and an empty array gives 0.
    byte[] array = (byte[]) oArray;
    for (int i = 0; i < array.length; i++)
      if (bigger) {
        if (array[i] > dbl)
          return 1;
      }
      else {
        if (array[i] < dbl)
          return -1;
      }
    return 0;
  }


  public int[] getPositionsFromArray(Object oArray) {
    byte[] array = (byte[]) oArray;
    int[] positions = new int[array.length];
    // With no sorted rows, every result stays 0.
    if (vecSortedPositions.size() > 0) {
        // fast retrieve positions
    int[] existingPositions = new int[256];
    for (int i = 0, j; i < positions.length; i++) {
      j = array[i] - Byte.MIN_VALUE;
      // The cache slot 0 means "not looked up yet" and Integer.MIN_VALUE means "looked up,
      // absent", so each distinct byte is searched once. For input 5,5 the second 5 reuses slot
      // 133.
      if (existingPositions[j] == 0) { // not yet defined
        existingPositions[j] = getPos(array[i]);
        if (existingPositions[j] == 0)
          existingPositions[j] = Integer.MIN_VALUE; // defined but not found
      }
      positions[i] = (existingPositions[j] == Integer.MIN_VALUE) ? 0 : existingPositions[j];
    }
  }
    return positions;
  }

  public Object getValuesFromString(String strData[]) throws Exception {
    // Strings that Compiler.isSet rejects become 0.
    byte[] values = new byte[strData.length];
    for (int i = 0; i < values.length; i++)
      values[i] = Compiler.isSet(strData[i]) ?
          Byte.parseByte(strData[i]) : 0;
    return values;
  }
//END UTILITY

  protected void emptyArray(int[] positions) {
    // Position 0 is never cleared, and positions outside the array are ignored.
    for (int i = 0; i < positions.length; i++)
      if (positions[i] > 0 && positions[i] < array.length)
        array[positions[i]] = 0;
  }

  protected Object getArray() {
    // Returns the live backing array, so writes to it change the column.
    return array;
  }

  public double getSum(int positions[]) throws HandledException {
    double total = 0d;
    // Sums as double, so a run of bytes cannot overflow; an empty positions array gives 0.
    for (int i = 0; i < positions.length; i++)
      total += array[positions[i]];
    return total;
  }

}
