package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.db.server.sortable.SortableChar;
import sellefen.util.Compiler;
import sellefen.util.VectorOfChars;
import sellefen.util.VectorOfIntegers;

class ColumnChar extends ColumnSortable {
  static final long serialVersionUID = 52436912 + ColumnChar.class.getName().length();

  private char[] array;
  private SortableChar sortable;


  ColumnChar() {
    super();
    array = new char[0];
    sortable = new SortableChar();
  }


  public Object readArrayFromObjects(Object[] values) throws Exception {
    char[] newArray = new char[values.length];
    for (int i = 0; i < newArray.length; i++)
      newArray[i] = field.getChar(values[i]);
    return newArray;
  }


  public void addValuesFromArray(Object oSrcArray, int[] intoPositions) {
    super.addValuesFromArray(oSrcArray, intoPositions);
    char[] srcArray = (char[]) oSrcArray;
    int page, i = 0;

    if (vecSortedPositions.size() == 0) {
      array[intoPositions[i]] = srcArray[i];
      vecSortedPositions.add(intoPositions[i++]);
    }

    VectorOfIntegers vecInto = new VectorOfIntegers();
    for (; i < intoPositions.length; ) {
      page = Math.min(intoPositions.length - i, MAX_SORT_SIZE);
      vecInto.clear();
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
      addSortedPos(vecInto);
    }

  }

  public void writeValuesToObjects(Object oSrcArray, Object[] destObjects) throws Exception {
    char[] srcArray = (char[]) oSrcArray;
    for (int i = 0; i < destObjects.length; i++)
      field.setChar(destObjects[i], srcArray[srcArray.length == 1 ? 0 : i]);
  }

// THESE METHODS are used for sorting
  public boolean isGreater(int iPos, IColumn jCol, int jPos) {
    if (array[iPos] > ( (ColumnChar) jCol).array[jPos]) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isSmaller(int iPos, IColumn jCol, int jPos) {
    if (array[iPos] < ( (ColumnChar) jCol).array[jPos]) {
      return true;
    } else {
      return false;
    }
  }


//START UPDATE


  public void updateValues(Object oSrcArray, int[] intoPositions) {
    super.updateValues(oSrcArray, intoPositions);
    char[] srcArray = (char[]) oSrcArray;
    int i, j;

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
    char[] array = (char[]) oArray;
    boolean[] defValues = new boolean[array.length];
    for (int i = 0; i < defValues.length; i++)
      defValues[i] = (array[i] == '\u0000');
    return defValues;
  }

  public int[] searchPositions(Object oArray, String condition, int[] posToSearch,
                               VectorOfIntegers.FixedArrayOfIntegers arrayOfIntegers) throws
      Exception {
    char[] array = (char[]) oArray;
    int start, end;
    int valueMarks[];
    int j;

    if (array.length == 1) {
      start = end = sortable.getPosition(this.array, vecSortedPositions,
                                         array[0], 0, vecSortedPositions.size());
      if (condition.equals("=")) {
        start = getStartIndex(0, start);
        end = ( (end < vecSortedPositions.size())
               && (this.array[vecSortedPositions.elementAt(end)] ==
                   array[0])) ?
            getEndIndex(end, vecSortedPositions.size()) : end;
      } else if (condition.equals(">")) {
        start = ( (start < vecSortedPositions.size())
                 && (this.array[vecSortedPositions.elementAt(start)] ==
                     array[0])) ?
            getEndIndex(start, vecSortedPositions.size()) : start;
        end = vecSortedPositions.size();
      } else if (condition.equals("<")) {
        end = getStartIndex(0, end);
        start = 0;
      } else {
        throwUnsupportedException();
      }
      return vecSortedPositions.getArray(start, end);

    } else {
      if (arrayOfIntegers == null)
        arrayOfIntegers = new VectorOfIntegers.FixedArrayOfIntegers(
            vecSortedPositions.size());
      else
        arrayOfIntegers.reset();

      Database db = (Database) getDatabase();
      valueMarks = new int[65536]; // one entry per char value
      int code = db.getTempId();

      for (int i = 0; i < array.length; i++)
        valueMarks[array[i]] = code;

      if (posToSearch == null) {
        for (j = 0; j < vecSortedPositions.size(); j++)
          if (valueMarks[this.array[vecSortedPositions.elementAt(j)]] ==
              code)
            arrayOfIntegers.add(vecSortedPositions.elementAt(j));
      }
      else {
        for (j = 0; j < posToSearch.length; j++) {
          if (valueMarks[this.array[posToSearch[j]]] == code)
            arrayOfIntegers.add(posToSearch[j]);
        }
      }
      return arrayOfIntegers.getArray();
    }
  }

  public int getPositionFromString(String strData) {
    return getPos(strData.length() == 0 ? '\u0000' : strData.charAt(0));
  }

  private int getPos(char value) {
    int pos = sortable.getPosition(array, vecSortedPositions, value,
                                   0, vecSortedPositions.size());
    return (vecSortedPositions.size() == pos ||
            array[vecSortedPositions.
            elementAt(pos)] != value) ? 0 : vecSortedPositions.elementAt(pos);
  }

  public Object getArrayFromPositions(int[] positions, Object oArray) {
    char[] array = (char[]) oArray;
    char[] newArray = new char[positions.length];

    for (int i = 0; i < positions.length; i++)
      if (positions[i] > -1 && positions[i] < array.length)
        newArray[i] = array[positions[i]];
    return newArray;
  }

  public String getStringFromPosition(int pos, Object oArray) {
    return "" + ( (char[]) oArray)[pos];
  }

  public void setArraySize(int newSize) {
    if (newSize != array.length) {
      char[] newArray = new char[newSize];
      System.arraycopy(array, 0, newArray, 0, Math.min(newSize, array.length));
      array = newArray;
    }
  }

  public void writeValuesFromString(Object destObject, String strData) throws
      Exception {
    field.setChar(destObject,
                  strData.length() == 0 ? '\u0000' : strData.charAt(0));
  }

  // not supported for char columns: always returns 0
  public byte compare(Object oArray, double dbl, boolean bigger) {
    return 0;
  }


  public int[] getPositionsFromArray(Object oArray) {
    char[] array = (char[]) oArray;
    int[] positions = new int[array.length];
    if (vecSortedPositions.size() > 0) {
    char[] minMax = VectorOfChars.getMinMax(array);
    int[] existingPositions = new int[-minMax[0] + minMax[1] + 1];
    for (int i = 0, j; i < positions.length; i++) {
      j = array[i] - minMax[0];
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
    char[] values = new char[strData.length];
    for (int i = 0; i < values.length; i++)
      values[i] = Compiler.isSet(strData[i]) ?
          strData[i].charAt(0) : '\u0000';
    return values;
  }
//END UTILITY

  protected void emptyArray(int[] positions) {
    for (int i = 0; i < positions.length; i++)
      if (positions[i] > 0 && positions[i] < array.length)
        array[positions[i]] = '\u0000';
  }

  protected Object getArray() {
    return array;
  }
}
