/*
 * Keeps one short value per record position in a flat array, and uses the inherited
 * vecSortedPositions as a list of positions ordered by value. Writes go through addValuesFromArray
 * and updateValues, which sort incoming values in batches of at most MAX_SORT_SIZE and pass them
 * to addSortedPos or completeUpdate for merging. Searches and lookups find a value's place in that
 * ordered list with sortable.getPosition, then widen the hit with getStartIndex and getEndIndex.
 * Values cross the boundary as short[] objects, moved to and from the records through
 * field.getShort and field.setShort. Zero serves as the empty value, and getPos returns position 0
 * for "not found".
 */
package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.db.server.sortable.SortableShort;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfIntegers.FixedArrayOfIntegers;
import sellefen.util.VectorOfShorts;

class ColumnShort extends ColumnSortable {

  /**
   * Derived from the class name length: the 28 characters of sellefen.db.server.ColumnShort plus
   * 52436912 give 52436940, so renaming or moving the class changes the serialized identity.
   */
  static final long serialVersionUID = ColumnShort.class.getName().length()+ 52436912;
  
  /**
   * Indexed directly by record position. setArraySize must have grown it past every position that
   * is written.
   */
  private short[] array= new short[0];
  /**
   * Finds the index at which a short value belongs within a value-ordered vector of positions;
   * every insertion and lookup here goes through it.
   */
  private SortableShort sortable= new SortableShort();

  /**
   * Reads the field of each object into a short[] in the same order as objArray.
   */
  public Object readArrayFromObjects(Object[] objArray) throws Exception {
    short[] r= new short[objArray.length];
    for (int i= 0; i< r.length; i ++)
      r[i]= field.getShort(objArray[i]);
    return r;
  }

  /**
   * Each value is stored at its position, and the position is then placed in order. When the
   * column is still empty, positions must hold at least one entry, because the first one seeds
   * vecSortedPositions so that lastElement has something to compare against.
   */
  public void addValuesFromArray(Object array, int[] positions) {
    super.addValuesFromArray(array, positions);
    short[] sa= (short[]) array;
    int start= 0;
    if (vecSortedPositions.size()== 0) {
      this.array[positions[0]]= sa[0];
      vecSortedPositions.add(positions[start ++]);
    }
    VectorOfIntegers newSorted= new VectorOfIntegers();
    while (start< positions.length) {
      // Each batch covers at most MAX_SORT_SIZE values. For example, 12000 positions run as
      // batches of 5000, 5000 and 2000, which keeps the insertion work in newSorted bounded.
      int stop= start+ Math.min(positions.length- start, MAX_SORT_SIZE);
      newSorted.clear();
      for (int i= start; i< stop; i ++) {
        this.array[positions[i]]= sa[i];
        // A value at least as large as the current largest can be appended to the main list
        // without a merge, because the list stays ordered.
        if (sa[i]>= this.array[vecSortedPositions.lastElement()])
          vecSortedPositions.add(positions[i]);
        else if (newSorted.size()> 0&& sa[i]>= this.array[newSorted.lastElement()])
          newSorted.add(positions[i]);
        else {
          // Inserts the position at its place inside the batch. The batch stays ordered by value,
          // which addSortedPos requires.
          int insert= sortable.getPosition(this.array, newSorted, sa[i], 0, newSorted.size());
          newSorted.insert(positions[i], insert);
        }
      }
      // Merges the ordered batch into vecSortedPositions before newSorted is cleared for the next
      // batch.
      addSortedPos(newSorted);
      start= stop;
    }
  }

  /**
   * A short[] of length 1 is written to every object. Otherwise sa must have one value per object.
   */
  public void writeValuesToObjects(Object array, Object[] objArray) throws Exception {
    short[] sa= (short[]) array;
    for (int i= 0; i< objArray.length; i ++)
      field.setShort(objArray[i], sa[sa.length== 1? 0: i]);
  }
  
  /**
   * The other column must be a ColumnShort, or the cast fails; indexes refer to positions in each
   * column's own array.
   */
  public boolean isGreater(int index1, IColumn column, int index2) {
    if (array[index1]> ((ColumnShort) column).array[index2])
      return true;
    return false;
  }
  
  public boolean isSmaller(int index1, IColumn column, int index2) {
    if (array[index1]< ((ColumnShort) column).array[index2])
      return true;
    return false;
  }
  
  public void updateValues(Object array, int[] positions) {
    super.updateValues(array, positions);
    short[] sa= (short[]) array;
    if (sa.length== 1) { // single value: assign it to all positions at once
      // Removes the positions from the ordered list and zeroes their values. Because every
      // position then gets the same value, all of them go in as one block at a single index.
      super.delete(positions);
      for (int i= 0; i< positions.length; i ++)
        this.array[positions[i]]= sa[0];
      vecSortedPositions.insert(positions, sortable.getPosition(this.array, vecSortedPositions, sa[0], 0, vecSortedPositions.size()));
    }
    else {
      int start= 0;
      VectorOfIntegers updateSorted= new VectorOfIntegers();
      while (start< positions.length) {
        updateSorted.clear();
        // The first value of each batch seeds updateSorted, so lastElement is defined for the
        // comparisons that follow.
        this.array[positions[start]]= sa[start];
        updateSorted.add(positions[start ++]);

        int stop= start+ Math.min(positions.length- start, MAX_SORT_SIZE);
        for (int i= start; i< stop; i ++) {
          this.array[positions[i]]= sa[i];
          if (sa[i]>= this.array[updateSorted.lastElement()])
            updateSorted.add(positions[i]);
          else
            updateSorted.insert(positions[i], sortable.getPosition(this.array, updateSorted, sa[i], 0, updateSorted.size()));
        }
        // Drops the old ordered entries of these positions and merges the re-sorted batch back in.
        completeUpdate(updateSorted);
        start= stop;
      }
    }
  }
  
  public boolean[] areDefaultValues(Object array) {
    short[] sa= (short[]) array;
    boolean[] result= new boolean[sa.length];
    for (int i= 0; i< result.length; i ++)
      result[i]= (sa[i]== 0);
    return result;
  }

  /**
   * A single value is answered from the ordered list by operator, and returns positions in value
   * order. With several values, the operator is not consulted: every position whose value is among
   * them is returned.
   */
  public int[] searchPositions(Object value, String operator, int[] posToSearch,
    FixedArrayOfIntegers fixedArray) throws Exception {
    short[] va= (short[]) value;
    if (va.length== 1) {
      // The index where va[0] falls in the ordered list; it is the anchor for every operator
      // below.
      int exactPos= sortable.getPosition(array, vecSortedPositions, va[0], 0, vecSortedPositions.size());
      int startPos= exactPos, endPos= exactPos;

      if (operator.equals("=")) {
        // Moves back to the first entry of the equal run. If there is no match, startPos and
        // endPos stay equal and the slice is empty.
        startPos= getStartIndex(0, startPos);
        endPos= (endPos< vecSortedPositions.size()&& 
          array[vecSortedPositions.elementAt(endPos)]== va[0]? getEndIndex(endPos, vecSortedPositions.size()): endPos);
      }
      else if (operator.equals(">")) {
        // For ">", an equal run at the anchor is skipped so that only strictly larger values
        // remain.
        startPos= (startPos< vecSortedPositions.size()&& 
          array[vecSortedPositions.elementAt(startPos)]== va[0]? getEndIndex(startPos, vecSortedPositions.size()): startPos);
        endPos= vecSortedPositions.size();
      }
      else if (operator.equals("<")) {
        // For "<", the slice runs from the start up to the first entry equal to va[0], which
        // excludes equal values.
        endPos= getStartIndex(0, endPos);
        startPos= 0;
      }
      else throwUnsupportedException();

      return vecSortedPositions.getArray(startPos, endPos);
    }
    else {
      // A supplied fixedArray is reset and reused, so no new result buffer is allocated.
      if (fixedArray== null)
        fixedArray= new FixedArrayOfIntegers(vecSortedPositions.size());
      else fixedArray.reset();
      Database db= (Database) getDatabase();
      int[] tempArray= new int[65536]; // one entry per short value
      // A slot counts as marked only when it equals this id.
      int tempId= db.getTempId();
      // mark the searched values, shifted to non-negative indexes
      for (int i= 0; i< va.length; i ++)
        tempArray[va[i]+ 32768]= tempId;
      // Without posToSearch, the ordered list is scanned, so matches come out in value order. With
      // posToSearch, they keep its order.
      if (posToSearch== null) {
        for (int i= 0; i< vecSortedPositions.size(); i ++)
          if (tempArray[array[vecSortedPositions.elementAt(i)]+ 32768]== tempId) {
            fixedArray.add(vecSortedPositions.elementAt(i));
          }
      }
      else {
        for (int i= 0; i< posToSearch.length; i ++)
          if (tempArray[array[posToSearch[i]]+ 32768]== tempId) {
            fixedArray.add(posToSearch[i]);
          }
      }
      return fixedArray.getArray();
    }
  }
  
  public int getPositionFromString(String valueAsString) throws Exception {
    return getPos(valueAsString.length()== 0? 0: Short.parseShort(valueAsString));
  }
  
  /**
   * Returns the position holding exactly this value. If the value is absent, or the insertion
   * index is past the end, it returns 0.
   */
  private int getPos(short value) {
    int res= sortable.getPosition(array, vecSortedPositions, value, 0, vecSortedPositions.size());
    return (vecSortedPositions.size()== res||
      array[vecSortedPositions.elementAt(res)]!= value? 0: vecSortedPositions.elementAt(res));
  }
  
  /**
   * Positions outside sourceArray are left as 0 in the result, so they are not read.
   */
  public Object getArrayFromPositions(int[] positions, Object sourceArray) {
    short[] s= (short[]) sourceArray;
    short[] result= new short[positions.length];
    for (int i= 0; i< positions.length; i ++)
      if (positions[i]> -1&& positions[i]< s.length)
        result[i]= s[positions[i]];
    return result;
  }
  
  public String getStringFromPosition(int position, Object objArray) {
    short[] sa= (short[]) objArray;
    return sa[position]+ "";
  }

  /**
   * Copies min(size, old length) values, so shrinking drops the tail and growing fills with zeros.
   */
  public void setArraySize(int size) {
    if (size!= array.length) {
      short[] newArray= new short[size];
      System.arraycopy(array, 0, newArray, 0, Math.min(size, array.length));
      array= newArray;
    }
  }

  public void writeValuesFromString(Object owner, String text) throws Exception {
    field.setShort(owner, text.length()== 0? 0: Short.parseShort(text));
  }

  /**
   * Returns 1 (greater) or -1 (not greater) as soon as any value is beyond number. For example,
   * {3, 9} against 5 with greater set gives 1. It returns 0 only if no value is.
   */
  public byte compare(Object value, double number, boolean greater) {
    short[] sa= (short[]) value;
    for (int i= 0; i< sa.length; i ++)
      if (greater) {
        if (sa[i]> number)
          return 1;
      }
      else {
        if (sa[i]< number)
          return -1;
      }
    return 0;
  }

  /**
   * Maps each value to the position that holds it, or 0 when no position does. If the ordered list
   * is empty, every result is 0.
   */
  public int[] getPositionsFromArray(Object array) {
    short[] sa= (short[]) array;
    int[] positions= new int[sa.length];
    if (vecSortedPositions.size()> 0) {
      short[] limits= VectorOfShorts.getMinMax(sa);
      // The cache has one slot per value from the minimum to the maximum. For sa = {5, 3, 5}, that
      // is 3 slots, and both 5s share slot 2, so getPos runs once for them.
      int[] existingPositions= new int[-limits[0]+ limits[1]+ 1];

      for (int i= 0; i< positions.length; i ++) {
        int pos= sa[i]- limits[0];
        if (existingPositions[pos]== 0) {
          existingPositions[pos]= getPos(sa[i]);
          if (existingPositions[pos]== 0) // to distinguish from pos which is not set
            existingPositions[pos]= Integer.MIN_VALUE;
        }
        positions[i]= (existingPositions[pos]== Integer.MIN_VALUE? 0: existingPositions[pos]);
      }
    }
    return positions;
  }

  public Object getValuesFromString(String[] array) throws Exception {
    short[] result= new short[array.length];
    for (int i= 0; i< result.length; i ++)
      result[i]= sellefen.util.Compiler.isSet(array[i])? Short.parseShort(array[i]): (short) 0;
    return result;
  }

  /**
   * Position 0 and indexes beyond the array are skipped.
   */
  protected void emptyArray(int[] positions) {
    for (int i= 0; i< positions.length; i ++)
      if (positions[i]> 0&& positions[i]< array.length)
        array[positions[i]]= 0;
  }
  
  protected Object getArray() {
    return array;
  }

  /**
   * Sums in double, so totals beyond the short range are not truncated. Every position must be
   * within the array.
   */
  public double getSum(int[] positions) throws HandledException {
    double sum= 0;
    for (int i= 0; i< positions.length; i ++)
      sum+= array[positions[i]];
    return sum;
  }
}
