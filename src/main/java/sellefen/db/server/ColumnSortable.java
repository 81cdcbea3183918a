/*
 * Base for columns that, besides their values, keep vecSortedPositions: the record positions
 * ordered by ascending value, compared through the subclass's isSmaller, isGreater and compare.
 * Subclasses sort new or changed values in batches and pass them to addSortedPos to merge, or to
 * completeUpdate, which first drops the old entries; delete removes positions and zeroes their
 * values. Lookups rely on that order: getStartIndex and getEndIndex find the bounds of a run of
 * equal values, and getSortedIndexes turns the order into ranks. Several steps borrow the
 * database's shared temp array and mark slots with a fresh temp id instead of clearing them.
 * check() repairs or rebuilds the list when it disagrees with the existing positions.
 */
package sellefen.db.server;

import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfIntegers.FixedArrayOfIntegers;

import java.lang.reflect.Array;

public abstract class ColumnSortable extends Column {

  static final long serialVersionUID = ColumnSortable.class.getName().length()+ 5486425;

  protected VectorOfIntegers vecSortedPositions= new VectorOfIntegers();
  
  /**
   * Upper bound on a batch that subclasses order by insertion before merging it.
   */
  public static final int MAX_SORT_SIZE= 5000;

  public int[] getAllSortedPositions() {
    return vecSortedPositions.getArray();
  }
  
  /**
   * Gives each entry of positions its rank in value order. Equal values get consecutive ranks in
   * input order. For example, positions {7, 3, 9} with values {20, 10, 20} give {1, 0, 2}.
   */
  public int[] getSortedIndexes(int[] positions) {
    Database db= (Database) getDatabase();
    if (positions.length< 2)
      return new int[positions.length];

    int[] sortedIndexes= new int[positions.length];
synchronized (db.getSynchronizationObject()) {
    // write position values
    int[] indices= new int[db.getMaxSize()];
    int increment= 1;
    for (int i= 0; i< positions.length; i ++)
      indices[positions[i]]= increment;

    // count duplicates
    for (int i= 0; i< positions.length; i ++)
      indices[positions[i]] ++;

    // calculate index
    int start= 0, old= 0, temp= 0;
    // Occurrences of position 0 take the first ranks, and temp starts past them.
    if (indices[0]!= 0) {
      temp= indices[0]- increment;
      indices[0]= 0;
    }
    for (int i= 0; i< vecSortedPositions.size(); i ++)
      if (indices[vecSortedPositions.elementAt(i)]> increment) {
        // A new value starts its group at the running rank temp; equal values keep the same start.
        if (compare(vecSortedPositions.elementAt(old), vecSortedPositions.elementAt(i))!= 0)
          start= temp;
        old= i;
        temp+= indices[vecSortedPositions.elementAt(i)]- increment;
        indices[vecSortedPositions.elementAt(i)]= start;
      }

    // set index order
    temp= 0; 
    int[] jump= new int[positions.length];
    for (int i= 0; i< positions.length; i ++) {
      temp= indices[positions[i]];
      // jump counts how many entries already used this base rank, which spreads ties and
      // duplicates over consecutive ranks.
      sortedIndexes[i]= temp+ (jump[temp]++);
    }
    return sortedIndexes;
}
  }

  /**
   * Both lists must already be ordered by value. On a tie, the new position goes before the
   * existing equal ones.
   */
  protected void addSortedPos(VectorOfIntegers newSortedPos) {
    if (newSortedPos.size()> 0) {
      if (vecSortedPositions.size()!= 0) {
        FixedArrayOfIntegers uniquePositions= new FixedArrayOfIntegers(newSortedPos.size());
        int[] array= newSortedPos.getArray();
        for (int i= 0; i< array.length; i ++)
          if (array[i]> 0) // skip non-positive positions
            uniquePositions.add(array[i]); 
        array= uniquePositions.getArray();
        // merge both sorted lists
        int[] newArray= new int[vecSortedPositions.size()+ array.length];
        int oldIdx= 0, newIdx= 0;
        for (int i= 0; i< newArray.length; i ++)
          if (newIdx< array.length&& (oldIdx>= vecSortedPositions.size()||
            !isSmaller(vecSortedPositions.elementAt(oldIdx), this, array[newIdx]))) {
            newArray[i]= array[newIdx];
            newIdx ++;
          }
          else {
            newArray[i]= vecSortedPositions.elementAt(oldIdx);
            oldIdx ++;
          }
        vecSortedPositions.setArray(newArray);
      }
      else vecSortedPositions.add(newSortedPos); // a copy: callers clear their vector
      if (getDatabase()!= null)
        ((Database) getDatabase()).setDbChanged();
    }
  }

  /**
   * Marks the positions with a fresh temp id and compacts the ordered list in place, keeping its
   * order. Entries at or beyond the temp array's length are dropped as well. Values are then
   * zeroed through emptyArray.
   */
  public void delete(int[] positions) {
    if (positions.length> 0) {
      super.delete(positions);

      // remove
      Database db= (Database) getDatabase();
      int[] tempArray= db.getTempArray();
      int tempId= db.getTempId();
      for (int i= 0; i< positions.length; i ++)
        if (positions[i]> 0&& positions[i]< tempArray.length)
          tempArray[positions[i]]= tempId;
      int newPos= 0, iValue;
      for (int i= 0; i< vecSortedPositions.size(); i ++)
        if ((iValue= vecSortedPositions.elementAt(i))< tempArray.length&&
          tempArray[iValue]!= tempId) {
          vecSortedPositions.setElementAt(iValue, newPos ++);
        }

      vecSortedPositions.setSize(newPos);
      emptyArray(positions);
    }
  }

  /**
   * Every entry of updateSorted must be a valid temp-array index, since it is marked without a
   * bounds check.
   */
  protected void completeUpdate(VectorOfIntegers updateSorted) {
    if (updateSorted.size()> 0) {
      // edit vecSortedPositions
      Database db= (Database) getDatabase();
      int[] tempArray= db.getTempArray();
      int tempId= db.getTempId();
      for (int i= 0; i< updateSorted.size(); i ++) {
        tempArray[updateSorted.elementAt(i)]= tempId;
      }

      int newPos= 0;
      // remove first all positions that will be updated
      for (int i= 0; i< vecSortedPositions.size(); i ++)
        if (tempArray[vecSortedPositions.elementAt(i)]!= tempId)
          vecSortedPositions.setElementAt(vecSortedPositions.elementAt(i), newPos ++);

      vecSortedPositions.setSize(newPos);
      addSortedPos(updateSorted);
    }
  }

  public int[] searchPositions(Object value, String operator) throws Exception {
    return searchPositions(value, operator, null);
  }
  
  /**
   * Runs under the database lock and lets the four-argument form allocate its own result buffer.
   */
  public int[] searchPositions(Object value, String operator, int[] posToSearch) throws Exception {
    synchronized (getDatabase().getSynchronizationObject()) {
      return searchPositions(value, operator, posToSearch, null);
    }
  }

  // finds the first index of the run of equal values ending at stop
  protected int getStartIndex(int start, int stop) {
    // Requires that stop is an index whose value is the run's value. For sorted values {1, 1, 5,
    // 5, 5} and stop 4, it steps back to 3, then 1, finds 1 smaller and returns 2.
    if (stop< vecSortedPositions.size()&& stop!= 0&&
        !isSmaller(vecSortedPositions.elementAt(stop- 1), this, vecSortedPositions.elementAt(stop))) {
      stop --;
      int step= 2;
      int next= stop- step;
      // jump back in growing steps while the values are still equal
      while (next>= start&&
        !isSmaller(vecSortedPositions.elementAt(next), this, vecSortedPositions.elementAt(stop))) {
        stop= next;
        step *= 2;
        next= stop- step;
      }
      // Narrows the search to just after the last index checked outside the run, and recurses to
      // find the exact boundary.
      if (next>= start)
        start= next+ 1;
      return getStartIndex(start, stop);
    }
    return stop;
  }

  // finds the index behind the run of equal values starting at start
  protected int getEndIndex(int start, int stop) {
    // Requires start < stop. For values {5, 5, 5, 7} with start 0 and stop 4, it returns 3.
    if (start!= stop- 1&&
        !isGreater(vecSortedPositions.elementAt(start+ 1), this, vecSortedPositions.elementAt(start))) {
      start ++;
      int step= 2;
      int next= start+ step;
      // jump forward in growing steps while the values are still equal
      while (next< stop&&
        !isGreater(vecSortedPositions.elementAt(next), this, vecSortedPositions.elementAt(start))) {
        start= next;
        step *= 2;
        next= start+ step;
      }
      if (next< stop)
        stop= next;
      return getEndIndex(start, stop);
    }
    return start+ 1;
  }

  private String getDesc() {
    return "column "+sellefen.util.Compiler.getSimpleClassName(
      getDatabase().getClassOfObjects())+"."+field.getName();
  }
  
  /**
   * Repairs the ordered list step by step and returns a line for each repair made. The order
   * matters: invalid entries go first, then duplicates, missing positions, a full resort if
   * needed, and finally zeroing values of deleted positions.
   */
  public String check() {
    Database db= (Database) getDatabase();
    StringBuilder result= new StringBuilder();
    result.append(super.check());
    int count= 0;
    
    // shorten vecSortedPositions if its size exceeds the internal array
    if (vecSortedPositions.size()> Array.getLength(vecSortedPositions.getArrayInternal())) {
      count= vecSortedPositions.size()- Array.getLength(vecSortedPositions.getArrayInternal());
      vecSortedPositions.setSize(Array.getLength(vecSortedPositions.getArrayInternal()));
      result.append(getDesc()+ ", cleaned "+count+" position"+(count== 1? "": "s")+sellefen.util.Compiler.NEW_LINE);
    }
    
    // first remove positions smaller than 0
    count= 0;
    for (int i= vecSortedPositions.size()- 1; i> -1; i --) {
      if (vecSortedPositions.elementAt(i)< 0) {
        vecSortedPositions.remove(i);
        count ++;
      }
    }
    if (count> 0)
      result.append(getDesc()+ ", removed "+count+" negative position"+(count== 1? "": "s")+sellefen.util.Compiler.NEW_LINE);
    
    // then check for existing positions, if positions do not exist anymore delete
    int[] posToDelete= db.filterPositions(db.getCachedExistingPositions(), vecSortedPositions.getArray());
    if (posToDelete.length> 0) {
      result.append(getDesc()+ ", deleting "+posToDelete.length+" position"+(posToDelete.length== 1? "": "s")+sellefen.util.Compiler.NEW_LINE);
      delete(posToDelete);
      db.setDbChanged();
    }
    
    int[] positionsToSort= vecSortedPositions.getArray(); 
    // check first if there are positions in vecSortedPositions multiple times,
    // if yes remove all positions from vecSortedPositions, set the array size, add them again
    int[] tempArray= db.getTempArray();
    int tempId= db.getTempId();
    VectorOfIntegers posToResort= new VectorOfIntegers();
    VectorOfIntegers posToRemove= new VectorOfIntegers();
    for (int i= 0; i< positionsToSort.length; i ++)
      if (!db.isPositionExisting(positionsToSort[i]))
        posToRemove.add(positionsToSort[i]);
      else if (tempArray[positionsToSort[i]]== tempId)
        posToResort.add(positionsToSort[i]);
      else tempArray[positionsToSort[i]]= tempId;
    
    if (posToRemove.size()> 0) {
      int[] array= posToRemove.getArray();
      result.append(getDesc()+ ", removing "+array.length+" position"+(array.length== 1? "": "s")+sellefen.util.Compiler.NEW_LINE);
      delete(array);
      db.setDbChanged();
    }
    if (posToResort.size()> 0) {
      // sort only these positions
      positionsToSort= db.getUniqueExistingPositions(posToResort.getArray());
      result.append(getDesc()+ ", sorting "+positionsToSort.length+" position"+(positionsToSort.length== 1? "": "s")+sellefen.util.Compiler.NEW_LINE);
      
      Object array= getArrayFromPositions(positionsToSort);
      // delete removes every copy of these positions, and they are then re-added once with the
      // values read just before.
      delete(positionsToSort);
      setArraySize(db.getMaxSize()+ 1);
      addValuesFromArray(array, positionsToSort);
      db.setDbChanged();
    }


    // then look for positions which are not added to vecSortedPositions
    posToRemove.clear();
    // A new id is needed because the slots still hold the previous id from the duplicate scan.
    int tempId1= db.getTempId();
    positionsToSort= vecSortedPositions.getArray(); 
    for (int i= 0; i< positionsToSort.length; i ++)
      tempArray[positionsToSort[i]]= tempId1;
      
    positionsToSort= db.getCachedExistingPositions();
    for (int i= 0; i< positionsToSort.length; i ++)
      if (tempArray[positionsToSort[i]]!= tempId1)
        posToRemove.add(positionsToSort[i]);

    if (posToRemove.size()> 0) { // add them again
      int[] array= posToRemove.getArray();
      result.append(getDesc()+ ", adding "+array.length+" position"+(array.length== 1? "": "s")+sellefen.util.Compiler.NEW_LINE);
      setArraySize(db.getMaxSize()+ 1);
      // Missing positions are re-added with their own values, which the array still holds.
      addValuesFromArray(getArrayFromPositions(array), array);
      db.setDbChanged();
    }

    // then resort all existing positions,
    // first check if it really needs to be resorted
    int[] positions= db.getCachedExistingPositions();
    boolean resort= false;
    try {
      // With n existing positions that are all ordered, the ranks reach n - 1. A lower maximum, an
      // adjacent pair out of order, or an exception all force a full rebuild.
      resort= (VectorOfIntegers.getMax(getSortedIndexes(positions))< positions.length- 1);
      if (!resort) {
        int[] sortedPositions= vecSortedPositions.getArray();
        for (int i= 1; i< sortedPositions.length; i ++)
          if (isSmaller(sortedPositions[i], this, sortedPositions[i- 1])) {
            resort= true;
            break;
          }
      }
    } catch (Exception e) {
      resort= true;
    }
    
    if (resort) {
      result.append(getDesc()+ ", resorting all positions"+sellefen.util.Compiler.NEW_LINE);
      Object array= getArrayFromPositions(positions);
      delete(positions);
      vecSortedPositions.clear();
      // Shrinking to 0 first makes the regrown array all zeros, so no stale values survive the
      // rebuild.
      setArraySize(0);
      setArraySize(db.getMaxSize()+ 1);
      addValuesFromArray(array, positions);
      db.setDbChanged();
    }

    // then empty column entries which are not existing anymore
    positions= db.getCachedExistingPositions();
    // Every index the temp array covers is a candidate; the non-existing ones have their values
    // checked and zeroed.
    int[] allPos= new int[db.getTempArray().length];
    for (int i= 0; i< allPos.length; i ++)
      allPos[i]= i;
    allPos= db.filterPositions(positions, allPos);
    
    Object array= getArrayFromPositions(allPos);

    boolean empty= true;
    boolean[] isEmpty= areDefaultValues(array);
    for (int i= 0; i< isEmpty.length; i ++)
      if (!isEmpty[i]) {
        emptyArray(allPos);
        empty= false;
        db.setDbChanged();
        break;
      }
    if (!empty)
      result.append(getDesc()+ ", emptying deleted positions"+sellefen.util.Compiler.NEW_LINE);

    if (result.length()> 0&& sellefen.util.Compiler.byDebugDepth> 0)
      System.out.println(result.toString());
    return result.toString();
  }
  
}
