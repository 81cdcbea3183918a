/*
 * Stores one float per row position, following the same design as ColumnDouble: a flat array
 * indexed by position, plus the inherited vecSortedPositions ordered by ascending value. Inserts
 * and updates write the array, append values not below the current maximum, and sort the rest in
 * chunks of up to MAX_SORT_SIZE for addSortedPos or completeUpdate. Lookups by '=', '>', '<' or
 * several values return slices or unions of that ordering. The float-specific parts are in parsing
 * and narrowing: strings become floats through Float.parseFloat or a cast from
 * Compiler.parseNumber, and comparisons and sums are done in double. The class is package-private.
 */
package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.db.server.sortable.SortableFloat;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;

class ColumnFloat extends ColumnSortable
{
    /**
     * Index n holds the float of row position n; slots added by setArraySize start at 0.0F.
     */
    private float [] array;
    /**
     * Binary search over float values that gives an insertion index within a position list.
     */
    private SortableFloat sortable;

    public ColumnFloat()
    {
        array = new float[0];
        sortable = new SortableFloat();
    }

    public Object readArrayFromObjects(Object[] objects) throws Exception
    {
        float [] values = new float[objects.length];
        for(int n = 0; n < values.length; ++n)
            values[n] = field.getFloat(objects[n]);
        return values;
    }

    public void addValuesFromArray(Object values, int [] positions)
    {
        super.addValuesFromArray(values, positions);
        float [] newValues = (float [])values;
        int numOfNewPositions = positions.length;

        int n = 0;
        // Seeding an empty ordering reads positions[0], so the first call must supply at least one
        // position.
        if(vecSortedPositions.size() == 0)
        {
            array[positions[n]] = newValues[n];
            vecSortedPositions.add(positions[n]);
            ++n;
        }
        
        VectorOfIntegers tmpVec = new VectorOfIntegers();
        int limit;
        while(n < numOfNewPositions)
        {
            limit = n + Math.min(numOfNewPositions - n, MAX_SORT_SIZE);
            tmpVec.clear();
            for(; n < limit; ++n)
            {
                array[positions[n]] = newValues[n];
                // Appending is only valid because the new value is at least the ordering's current
                // largest. Example: with ordering {2,8} and new values 9,1, 9 is appended and 1
                // goes to tmpVec.
                if(newValues[n] >= array[vecSortedPositions.lastElement()])
                    vecSortedPositions.add(positions[n]);
                else
                {
                    // tmpVec is kept ascending, either by appending or by inserting at the
                    // binary-search index.
                    if(tmpVec.size() > 0 && newValues[n] >= array[tmpVec.lastElement()])
                        tmpVec.add(positions[n]);
                    else
                        tmpVec.insert(positions[n], sortable.getPosition(array, tmpVec,
                            newValues[n], 0, tmpVec.size()));
                }
            }
            // Receives each chunk's out-of-order positions, ascending by value.
            addSortedPos(tmpVec);
        }
    }

    public void writeValuesToObjects(Object values, Object[] objects)
                                     throws Exception
    {
        float [] arrayValues = (float [])values;
        for(int n= 0, maxValuesIndex = arrayValues.length - 1; n <
            objects.length; ++n)
        {
            // A single value is copied into every object; otherwise objects and values pair up by
            // index.
            field.setFloat(objects[n], arrayValues[maxValuesIndex == 0 ?
                0 : n]);
        }
    }

    public boolean isGreater(int posInThis, IColumn column, int posInColumn)
    {
        // Both columns must be ColumnFloat, or the cast throws ClassCastException.
        if(array[posInThis] > ((ColumnFloat)column).array[posInColumn])
            return true;
        return false;
    }

    public boolean isSmaller(int posInThis, IColumn column, int posInColumn)
    {
        if(array[posInThis] < ((ColumnFloat)column).array[posInColumn])
            return true;
        return false;
    }

    public void updateValues(Object values, int [] positions)
    {
        super.updateValues(values, positions);
        float [] arrayValues = (float [])values;
        if(arrayValues.length == 1)
        {
            // All positions receive the same value, so after super.delete they are inserted as one
            // block at a single binary-search index.
            super.delete(positions);
            for(int n = 0; n < positions.length; ++n)
                array[positions[n]] = arrayValues[0];
            vecSortedPositions.insert(positions, sortable.getPosition(array,
                vecSortedPositions, arrayValues[0], 0,
                vecSortedPositions.size()));
        }
        else
        {
            int maxValuesIndex = arrayValues.length - 1;
            VectorOfIntegers tmpVec = new VectorOfIntegers();
            int n = 0, limit;
            while(n < positions.length)
            {
                tmpVec.clear();
                array[positions[n]] = arrayValues[maxValuesIndex == 0 ?
                    0 : n];
                // The seed gives tmpVec a last element, and the limit is computed after it. A
                // chunk therefore spans up to MAX_SORT_SIZE+1 positions before completeUpdate.
                tmpVec.add(positions[n++]);
                limit = n + Math.min(positions.length - n, MAX_SORT_SIZE);
                for(; n < limit; n++)
                {
                    array[positions[n]] = arrayValues[maxValuesIndex == 0 ?
                        0 : n];
                    if(arrayValues[maxValuesIndex == 0 ? 0 : n] >=
                        array[tmpVec.lastElement()])
                    {
                        tmpVec.add(positions[n]);
                    }
                    else
                    {
                        tmpVec.insert(positions[n],sortable.getPosition(array,
                            tmpVec, arrayValues[maxValuesIndex == 0 ? 0 : n],
                            0, tmpVec.size()));
                    }
                }
                completeUpdate(tmpVec);
            }            
        }
    }

    public boolean[] areDefaultValues(Object values)
    {
        float [] arrayValues = (float [])values;
        boolean [] bDefaultValues = new boolean[arrayValues.length];
        
        for(int n = 0; n < bDefaultValues.length; ++n)
            bDefaultValues[n] = arrayValues[n] == 0;            
        return bDefaultValues;
    }

    public int[] searchPositions(Object value, String sOperator,
            int[] allPositions, VectorOfIntegers.FixedArrayOfIntegers tmpVec)
            throws Exception
    {
        float[] searchValues = (float[]) value;
        int startIndex, endIndex;
        if (searchValues.length == 1)
        {
            // This binary-search index into the ordering becomes the half-open slice [startIndex,
            // endIndex) that is returned for one value.
            endIndex = sortable.getPosition(array, vecSortedPositions, searchValues[0], 0, vecSortedPositions.size());
            startIndex = endIndex;
            if (sOperator.equals("="))
            {
                startIndex = getStartIndex(0, endIndex);
                // If the found index is past the end or holds another value, the '=' range keeps
                // endIndex from the search.
                if ((endIndex < vecSortedPositions.size()) && (array[vecSortedPositions.elementAt(endIndex)] == searchValues[0]))
                    endIndex = getEndIndex(endIndex, vecSortedPositions.size());
            } 
            else if (sOperator.equals(">"))
            {
                // For '>', entries equal to the search value are stepped over with getEndIndex
                // only when the found entry matches.
                if ((startIndex < vecSortedPositions.size()) && (array[vecSortedPositions.elementAt(startIndex)] == searchValues[0]))
                    startIndex = getEndIndex(startIndex, vecSortedPositions.size());
                endIndex = vecSortedPositions.size();
            } 
            else if (sOperator.equals("<"))
            {
                // For '<', the slice starts at 0 and ends where getStartIndex puts it.
                endIndex = getStartIndex(0, endIndex);
                startIndex = 0;
            }
            else
                throwUnsupportedException();
            return vecSortedPositions.getArray(startIndex, endIndex);
        } 
        else
        {
            // The caller's FixedArrayOfIntegers is reused after reset; otherwise a new one is
            // sized to the whole ordering.
            if (tmpVec == null)
                tmpVec = new VectorOfIntegers.FixedArrayOfIntegers(vecSortedPositions.size());
            else
                tmpVec.reset();

            Database db = (Database) getDatabase();
            // Ordering indexes already added in this call are marked in the database's temp array
            // with the getTempId value. Because of that, duplicate search values such as {1.5F,
            // 1.5F} add their run once.
            int [] markAray = db.getTempArray();
            int mark = db.getTempId();
            for(int n = 0; n < searchValues.length; ++n)
            {
                endIndex = sortable.getPosition(array, vecSortedPositions,
                    searchValues[n], 0, vecSortedPositions.size());
                if((endIndex < vecSortedPositions.size()) &&
                    (markAray[endIndex] != mark) && 
                    (array[vecSortedPositions.elementAt(endIndex)] ==
                    searchValues[n]))
                {
                    markAray[endIndex] = mark;
                    startIndex = getStartIndex(0, endIndex);
                    // Adds the part of the run before the found index, then the part from it
                    // onward, as bounded by getStartIndex and getEndIndex.
                    tmpVec.add(vecSortedPositions, startIndex, endIndex);
                    startIndex = endIndex;
                    endIndex = getEndIndex(endIndex, vecSortedPositions.size());
                    tmpVec.add(vecSortedPositions, startIndex, endIndex);
                }
            }
            return tmpVec.getArray();
        }
    }

    public int getPositionFromString(String str) throws Exception
    {
        // Unlike ColumnDouble, a non-empty string is parsed with Float.parseFloat, which throws
        // NumberFormatException on bad text.
        return getPos(str.length() == 0 ? 0.0F : Float.parseFloat(str));
    }

    private int getPos(float value)
    {
        int nIndex = sortable.getPosition(array, vecSortedPositions, value, 0,
            vecSortedPositions.size());
        // Gives 0 for a miss or a search past the end; on a hit it gives the row position at the
        // found ordering index.
        if(vecSortedPositions.size() == nIndex ||
            array[vecSortedPositions.elementAt(nIndex)] != value)
        {
            return 0;
        }
        return vecSortedPositions.elementAt(nIndex);
    }
    
    public Object getArrayFromPositions(int[] positions, Object baseArray)
    {
        float[] base = (float[]) baseArray;
        float[] values = new float[positions.length];
        for (int n = 0; n < positions.length; ++n)
            if (positions[n] > -1 && positions[n] < base.length)
                values[n] = base[positions[n]];
        return values;
    }

    public String getStringFromPosition(int position, Object values)
    {
        // Formats an entry of the values argument, not this column's array.
        return sellefen.util.Compiler.formatNumberWithoutGrouping(((float[]) values)[position], 6);
    }

    public void setArraySize(int size)
    {
        if(size != array.length)
        {
            float [] newArray = new float[size];
            // Copies the overlap. For example, shrinking from 4 to 2 keeps the first two floats.
            System.arraycopy(array, 0, newArray, 0, Math.min(size, array.length));
            array = newArray;
        }
    }

    public void writeValuesFromString(Object object, String value) throws Exception
    {
        // parseNumber returns a double, and the cast narrows it to float, so precision beyond
        // float is lost.
        field.setFloat(object, (float)sellefen.util.Compiler.parseNumber(value));
    }

    public byte compare(Object value, double nValue, boolean bGreater)
    {
        float [] arrayValues = (float [])value;
        for(int n = 0; n < arrayValues.length; ++n)
        {
            if(bGreater)
            {
                // Each float is widened to double before comparing with nValue. The first match
                // returns 1 (bGreater) or -1; 0 means none.
                if(arrayValues[n] > nValue)
                    return 1;
            }
            else
            {
                if(arrayValues[n] < nValue)
                    return -1;
            }
        }
        return 0;
    }

    public int[] getPositionsFromArray(Object arrayObject)
    {
        float [] arrayValues = (float[])arrayObject;
        int [] indexArray = new int[arrayValues.length];
        // Returns all zeros when the ordering or the input is empty.
        if(vecSortedPositions.size() > 0 && arrayValues.length > 0)
        {
            // The first entry is always looked up. Equal neighbours reuse the previous result.
            float lastValue = arrayValues[0] - 1;
            int index = 0;
            for(int n = 0; n < indexArray.length; ++n)
            {
                if(n > 0 && arrayValues[n] == lastValue)
                    indexArray[n] = index;
                else
                {
                    lastValue = arrayValues[n];
                    index = getPos(lastValue);
                    indexArray[n] = index;
                }
            }
            return indexArray;
        }
        return indexArray;
    }

    public Object getValuesFromString(String[] sValues) throws Exception
    {
        float [] values = new float[sValues.length];
        for(int n  = 0; n < values.length; ++n)
            values[n] = sellefen.util.Compiler.isSet(sValues[n]) ? Float.parseFloat(
                sValues[n]) : 0.0F;
        return values;
    }

    protected void emptyArray(int[] positions)
    {
        for(int n = 0; n < positions.length; ++n)
        {
            // Position 0 and positions outside the array are not cleared.
            if(positions[n] > 0 && positions[n] < array.length)
                array[positions[n]] = 0;
        }
    }

    protected Object getArray()
    {
        // The backing array itself is returned, so caller writes affect the column.
        return array;
    }

    public double getSum(int[] allPositions) throws HandledException
    {
        double sum = 0;
        // Accumulates in double, so large sums lose less precision than a float total would. A
        // repeated position is summed each time.
        for(int n = 0; n < allPositions.length; ++n)
            sum += array[allPositions[n]];
        return sum;
    }
    
    /**
     * Tied to the class name's length, so renaming or moving the class changes the serialization
     * id.
     */
    static final long serialVersionUID = 52436912L + ColumnFloat.class.getName().length();
}
