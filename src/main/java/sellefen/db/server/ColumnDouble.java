/*
 * Keeps one double per row position in a flat array, plus the inherited vecSortedPositions, a list
 * of positions ordered by ascending value, and uses that ordering to answer '=', '>', '<' and
 * multi-value lookups. Inserts and updates first write the array, then place each position into
 * the ordering. A value not below the current largest is appended directly; the rest are sorted in
 * bounded chunks and handed to addSortedPos or completeUpdate. Every write indexes the array
 * directly, so it must already be sized through setArraySize. The remaining methods convert
 * between this array, plain double arrays, strings and the double fields of record objects reached
 * through the inherited field.
 */
package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.db.server.sortable.SortableDouble;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;

public class ColumnDouble extends ColumnSortable
{
    /**
     * Index n holds the value of row position n; slots added by setArraySize start at 0.0.
     */
    private double [] array;
    /**
     * Binary-search helper that gives the index within a position list where a value falls, judged
     * by this array's values.
     */
    private SortableDouble sortable;

    public ColumnDouble()
    {
        array = new double[0];
        sortable = new SortableDouble();
    }

    /**
     * Returns one entry per object, in object order, read from the bound double field.
     */
    public Object readArrayFromObjects(Object[] objects) throws Exception
    {
        double [] values = new double[objects.length];
        for(int n = 0; n < values.length; ++n)
            values[n] = field.getDouble(objects[n]);
        return values;
    }

    public void addValuesFromArray(Object values, int [] positions)
    {
        super.addValuesFromArray(values, positions);
        
        double [] newValues = (double [])values;
        int numOfNewPositions = positions.length;

        int n = 0;
        // An empty ordering is seeded with the first value so the lastElement reads below have an
        // element; in that case positions must be non-empty, or positions[0] throws.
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
            // A chunk holds at most MAX_SORT_SIZE values, which bounds the insertion sort done on
            // tmpVec.
            limit = n + Math.min(numOfNewPositions - n, MAX_SORT_SIZE);
            tmpVec.clear();
            for(; n < limit; ++n)
            {
                array[positions[n]] = newValues[n];
                // Example: the ordering holds values {1,4} and the new values are 5,2,6,3. Then 5
                // and 6 are appended to the ordering, while 2 and 3 go to tmpVec.
                if(newValues[n] >= array[vecSortedPositions.lastElement()])
                    vecSortedPositions.add(positions[n]);
                else
                {
                    // tmpVec stays ascending. A value is appended when it is not below tmpVec's
                    // last value, otherwise it is inserted at the index the binary search returns.
                    if(tmpVec.size() > 0 && newValues[n] >= array[tmpVec.lastElement()])
                        tmpVec.add(positions[n]);
                    else
                        tmpVec.insert(positions[n], sortable.getPosition(array, tmpVec,
                            newValues[n], 0, tmpVec.size()));
                }
            }
            // Runs once per chunk with that chunk's out-of-order positions, already ascending by
            // value.
            addSortedPos(tmpVec);
        }
    }

    public void writeValuesToObjects(Object values, Object[] objects)
                                     throws Exception
    {
        double [] arrayValues = (double [])values;
        for(int n = 0, maxValuesIndex = arrayValues.length - 1; n <
            objects.length; ++n)
        {
            // A one-element values array is written to every object; otherwise element n goes to
            // object n.
            field.setDouble(objects[n], arrayValues[maxValuesIndex == 0 ?
                0 : n]);
        }
    }

    public boolean isGreater(int posInThis, IColumn column, int posInColumn)
    {
        // The other column must be a ColumnDouble, or the cast throws ClassCastException.
        if(array[posInThis] > ((ColumnDouble)column).array[posInColumn])
            return true;
        return false;
    }

    public boolean isSmaller(int posInThis, IColumn column, int posInColumn)
    {
        if(array[posInThis] < ((ColumnDouble)column).array[posInColumn])
            return true;
        return false;
    }

    public void updateValues(Object values, int [] positions)
    {
        super.updateValues(values, positions);
        double [] arrayValues = (double [])values;
        if(arrayValues.length == 1)
        {
            // With one value for every position, super.delete runs first. Because all the
            // positions then share the value, a single binary search gives one index, and they are
            // inserted there as a block.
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
                // Each chunk starts with one position already in tmpVec, so lastElement is defined
                // before the first comparison.
                tmpVec.clear();
                array[positions[n]] = arrayValues[maxValuesIndex == 0 ?
                    0 : n];
                tmpVec.add(positions[n++]);
                // The limit is taken after the seed's n++, so a chunk covers up to MAX_SORT_SIZE+1
                // positions.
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
                // Called once per chunk with that chunk's positions ascending by value.
                completeUpdate(tmpVec);
            }            
        }
    }

    public boolean[] areDefaultValues(Object values)
    {
        double [] arrayValues = (double [])values;
        boolean [] bDefaultValues = new boolean[arrayValues.length];
        
        for(int n = 0; n < bDefaultValues.length; ++n)
            bDefaultValues[n] = arrayValues[n] == 0;            
        return bDefaultValues;
    }

    public int[] searchPositions(Object value, String sOperator,
            int[] allPositions, VectorOfIntegers.FixedArrayOfIntegers tmpVec)
            throws Exception
    {
        double[] doubleValues = (double[]) value;
        int startIndex, endIndex;
        if(doubleValues.length == 1)
        {
            // This index is where the binary search places the value in the ordering. Each
            // operator below turns it into a half-open slice [startIndex, endIndex) of
            // vecSortedPositions, so single-value results come back ascending by value.
            endIndex = sortable.getPosition(array, vecSortedPositions, doubleValues[0], 0, vecSortedPositions.size());
            startIndex = endIndex;
            if (sOperator.equals("="))
            {
                startIndex = getStartIndex(0, endIndex);
                // The equality check also guards against endIndex being past the last entry. On a
                // miss, endIndex stays where the search put it.
                if ((endIndex < vecSortedPositions.size()) && (array[vecSortedPositions.elementAt(endIndex)] == doubleValues[0]))
                    endIndex = getEndIndex(endIndex, vecSortedPositions.size());
            } 
            else if (sOperator.equals(">"))
            {
                // For '>', startIndex is moved on with getEndIndex only when the found entry
                // equals the searched value. The slice then runs to the end of the ordering.
                if ((startIndex < vecSortedPositions.size()) && (array[vecSortedPositions.elementAt(startIndex)] == doubleValues[0]))
                    startIndex = getEndIndex(startIndex, vecSortedPositions.size());
                endIndex = vecSortedPositions.size();
            } 
            else if (sOperator.equals("<"))
            {
                // For '<', the slice runs from index 0 to getStartIndex's result.
                endIndex = getStartIndex(0, endIndex);
                startIndex = 0;
            }
            else
                throwUnsupportedException();
            return vecSortedPositions.getArray(startIndex, endIndex);
        } 
        else
        {
            // Several values produce the union of the matching runs, in the order of the search
            // values. A caller-supplied tmpVec is reset and reused; otherwise one is made with the
            // ordering's size as capacity.
            if (tmpVec == null)
                tmpVec = new VectorOfIntegers.FixedArrayOfIntegers(vecSortedPositions.size());
            else
                tmpVec.reset();
            
            Database db = (Database) getDatabase();
            // The database's shared temp array records, under the id from getTempId, which
            // ordering indexes this call has already added. A repeated value therefore adds its
            // run only once: for {2.0, 2.0} the second lookup finds a marked index and is skipped.
            int [] markAray = db.getTempArray();
            int mark = db.getTempId();
            for(int n = 0; n < doubleValues.length; ++n)
            {
                endIndex = sortable.getPosition(array, vecSortedPositions,
                    doubleValues[n], 0, vecSortedPositions.size());
                if((endIndex < vecSortedPositions.size()) &&
                    (markAray[endIndex] != mark) && 
                    (array[vecSortedPositions.elementAt(endIndex)] ==
                    doubleValues[n]))
                {
                    markAray[endIndex] = mark;
                    startIndex = getStartIndex(0, endIndex);
                    // The run is added as two slices, [getStartIndex, endIndex) and then
                    // [endIndex, getEndIndex), both taken around the found index.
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
        // An empty string looks up 0.0; any other string goes through Compiler.parseNumber, and a
        // parse failure propagates.
        return getPos(str.length() == 0 ? 0.0 :
            sellefen.util.Compiler.parseNumber(str));
    }

    private int getPos(double value)
    {
        int nIndex = sortable.getPosition(array, vecSortedPositions, value, 0,
            vecSortedPositions.size());
        // Returns 0 when the search ends past the last entry or finds a different value. Otherwise
        // it returns the row position at the found index.
        if((vecSortedPositions.size() == nIndex) ||
             (array[vecSortedPositions.elementAt(nIndex)] != value))
        {
            return 0;
        }
        return vecSortedPositions.elementAt(nIndex);
    }
    
    public Object getArrayFromPositions(int[] positions, Object baseArray)
    {
        double[] base = (double[]) baseArray;
        double[] values = new double[positions.length];
        // Positions outside 0..base.length-1 leave 0.0 in their slot. Values come from baseArray,
        // not from this column.
        for (int n = 0; n < positions.length; ++n)
            if (positions[n] > -1 && positions[n] < base.length)
                values[n] = base[positions[n]];
        return values;
    }

    public String getStringFromPosition(int position, Object values)
    {
        // Reads the entry from the values argument, not from this column's array.
        return sellefen.util.Compiler.formatNumberWithoutGrouping(((double[]) values)[position], 9);
    }

    public void setArraySize(int size)
    {
        if(size != array.length)
        {
            double [] newArray = new double[size];
            // The overlap is kept: shrinking drops the tail, growing appends 0.0. For example,
            // growing from 3 to 5 keeps three values and adds two zeros.
            System.arraycopy(array, 0, newArray, 0, Math.min(size, array.length));
            array = newArray;
        }
    }

    public void writeValuesFromString(Object object, String value) throws Exception
    {
        // An empty string is passed straight to parseNumber here, with no 0.0 default.
        field.setDouble(object, sellefen.util.Compiler.parseNumber(value));
    }

    public byte compare(Object value, double nValue, boolean bGreater)
    {
        double [] arrayValues = (double [])value;
        // Stops at the first value above nValue (returns 1) when bGreater is set, or at the first
        // value below it (returns -1) when it is not, and returns 0 when none qualifies. For {1,5}
        // against 3, it gives 1 with bGreater and -1 without.
        for(int n = 0; n < arrayValues.length; ++n)
        {
            if(bGreater)
            {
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
        double [] arrayValues = (double[])arrayObject;
        int [] indexArray = new int[arrayValues.length];
        // With an empty ordering or empty input, the result is all zeros, one per input value.
        if((vecSortedPositions.size() > 0) && (arrayValues.length > 0))
        {
            // The first value is always looked up. After that, a run of equal consecutive values
            // reuses one getPos call. Example: {3,3,5} makes two lookups.
            double lastValue = arrayValues[0] - 1;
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
        double [] values = new double[sValues.length];
        for(int n  = 0; n < values.length; ++n)
            values[n] = sellefen.util.Compiler.isSet(sValues[n]) ? Double.parseDouble(
                sValues[n]) : 0.0;
        return values;
    }

    protected void emptyArray(int[] positions)
    {
        for(int n = 0; n < positions.length; ++n)
        {
            // Clears only positions 1 to array.length-1; position 0 and out-of-range positions are
            // left unchanged.
            if(positions[n] > 0 && positions[n] < array.length)
                array[positions[n]] = 0;
        }
    }

    protected Object getArray()
    {
        // Returns the live array, not a copy, so anything the caller writes into it changes the
        // column.
        return array;
    }

    public double getSum(int[] allPositions) throws HandledException
    {
        double sum = 0;
        for(int n = 0; n < allPositions.length; ++n)
            sum += array[allPositions[n]];
        return sum;
    }
    
    /**
     * The value depends on the length of the fully qualified class name, so renaming or moving the
     * class changes the serialization id.
     */
    static final long serialVersionUID = 52436912L + ColumnDouble.class.getName().length();
}
