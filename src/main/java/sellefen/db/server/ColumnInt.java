/*
 * Stores an int column for the database server: values sit in array by row position, while
 * vecSortedPositions, inherited from ColumnSortable, lists row positions in ascending value order.
 * Every insert and update writes array first and then places the affected positions in that order,
 * in chunks of at most MAX_SORT_SIZE that go to addSortedPos or completeUpdate. Searches, position
 * lookups and getMaxValue all read the sorted order, so they depend on it matching array. Values
 * move to and from objects through the reflective field, and array must be sized with setArraySize
 * before any position is written.
 */
package sellefen.db.server;

import sellefen.as.client.ConnectionToServer;
import sellefen.db.client.IColumn;
import sellefen.db.server.sortable.SortableInt;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;

/**
 * Column of int values. Besides the raw values indexed by row position, it keeps
 * vecSortedPositions, which holds row positions in ascending value order. serialVersionUID is
 * 52436912 plus the class name length, so "sellefen.db.server.ColumnInt" gives 52436912 + 26 =
 * 52436938.
 */
public class ColumnInt extends ColumnSortable {

    // ///////////////////// Fields //////////////////////////////////

    static final long serialVersionUID = 52436912 + ColumnInt.class
        .getName().length();

    // Array with all values in this column
    private int[] array = new int[0];
    /**
     * Search helper: getPosition(array, vec, value, from, to) gives the index in vec where value
     * belongs, comparing against array at the row positions vec holds.
     */
    protected SortableInt sortable = new SortableInt();

    /**
     * Transient, so it is false again after deserialization; while it is true, emptyArray leaves
     * every value in place.
     */
    transient boolean bIsForeignPos;

    // /////////////////////////////////////////////////////////////

    public Object readArrayFromObjects(Object[] objects)
        throws Exception {
        // Reads each object's int field by reflection into a new array in the same order, the form
        // addValuesFromArray and updateValues expect.
        int[] intArray = new int[objects.length];
        for (int i = 0; i < intArray.length; i++) {
            intArray[i] = field.getInt(objects[i]);
        }
        return intArray;
    }

    public void addValuesFromArray(Object newArray, int[] positions) {
        super.addValuesFromArray(newArray, positions);

        int i = 0;
        int[] intArray = (int[]) newArray;
        // An empty sorted list has no lastElement to compare against, so the first new value seeds
        // it; positions must then hold at least one entry.
        if (vecSortedPositions.size() == 0) {
            array[positions[i]] = intArray[i];
            vecSortedPositions.add(positions[i++]);
        }

        VectorOfIntegers vecMissingPositions = new VectorOfIntegers();
        while (i < positions.length) {
            // Works in chunks of at most MAX_SORT_SIZE, so each insertion sort into
            // vecMissingPositions stays bounded before it is handed on.
            int nextEnd = i + Math.min(positions.length - i, MAX_SORT_SIZE);

            vecMissingPositions.clear();
            for (; i < nextEnd; ++i) {
                // array must already reach positions[i] through setArraySize, or this write throws
                // ArrayIndexOutOfBoundsException.
                array[positions[i]] = intArray[i];
                // A value at or above the current maximum is appended straight to the sorted list.
                // Example: sorted values [1, 4], new values 6, 2, 3: 6 is appended, 2 starts
                // vecMissingPositions, 3 is appended to it since 3 >= 2.
                if (intArray[i] >= array[vecSortedPositions.lastElement()])
                    vecSortedPositions.add(positions[i]);
                else if (vecMissingPositions.size() > 0
                         && intArray[i] >= array[vecMissingPositions.lastElement()])
                    vecMissingPositions.add(positions[i]);
                else
                    vecMissingPositions
                        .insert(
                            positions[i],
                            sortable
                                .getPosition(array, vecMissingPositions,
                                             intArray[i], 0, vecMissingPositions
                                                 .size()));
            }
            // The chunk's positions, already ascending among themselves, are passed to
            // addSortedPos to join the main sorted list.
            addSortedPos(vecMissingPositions);
        }
    }

    public void writeValuesToObjects(Object values, Object[] objects)
        throws Exception {
        int[] intArray = (int[]) values;
        for (int i = 0; i < objects.length; ++i) {
            // A single value is written to every object; otherwise objects and values pair by
            // index.
            field.setInt(objects[i], intArray[intArray.length == 1 ? 0 : i]);
        }
    }

    /**
     * Casts the other column, so it throws ClassCastException unless that column is a ColumnInt.
     */
    public boolean isGreater(int posA, IColumn column, int posB) {
        if (getValue(posA) > ((ColumnInt) column).getValue(posB))
            return true;
        return false;
    }

    public boolean isSmaller(int posA, IColumn column, int posB) {
        if (getValue(posA) < ((ColumnInt) column).getValue(posB))
            return true;
        return false;
    }

    public void updateValues(Object values, int[] positions) {
        super.updateValues(values, positions);

        int[] intArray = (int[]) values;
        // With one value for all positions, the positions are removed from the sorted list,
        // overwritten, and reinserted together at one index, since equal values form one
        // contiguous run.
        if (intArray.length == 1) {
            super.delete(positions);
            for (int i = 0; i < positions.length; ++i) {
                array[positions[i]] = intArray[0];
            }
            // The whole positions array goes in as one block at the index where intArray[0]
            // belongs.
            vecSortedPositions.insert(positions, sortable.getPosition(array,
                                                                      vecSortedPositions,
                                                                      intArray[0],
                                                                      0,
                                                                      vecSortedPositions
                                                                          .size()));

            return;
        }

        VectorOfIntegers vecMissingPositions = new VectorOfIntegers();
        int i = 0;
        // Each chunk seeds vecMissingPositions with its first position so lastElement is defined,
        // then insertion-sorts the rest of the chunk.
        while (i < positions.length) {
            vecMissingPositions.clear();
            array[positions[i]] = intArray[i];
            vecMissingPositions.add(positions[i++]);

            int nextEnd = i + Math.min(positions.length - i, MAX_SORT_SIZE);
            for (; i < nextEnd; i++) {
                array[positions[i]] = intArray[i];

                if (intArray[i] >= array[vecMissingPositions.lastElement()])
                    vecMissingPositions.add(positions[i]);
                else
                    vecMissingPositions.insert(positions[i], sortable
                        .getPosition(array, vecMissingPositions, intArray[i], 0,
                                     vecMissingPositions.size()));
            }

            // The sorted chunk is handed to completeUpdate to merge into vecSortedPositions.
            completeUpdate(vecMissingPositions);
        }
    }

    public boolean[] areDefaultValues(Object values) {
        int[] intArray = (int[]) values;

        boolean[] areDefault = new boolean[intArray.length];
        for (int i = 0; i < areDefault.length; ++i) {
            // 0 is the int default, so only zeros count as default values.
            areDefault[i] = intArray[i] == 0;
        }

        return areDefault;
    }

    /**
     * Search for positions with values of <code>values</code> according to
     * <code>operator</code>.
     * 
     * If values contains only 1 value then only one search is required.
     * Otherwise search for all values.
     */
    public int[] searchPositions(Object values, String operator,
                                 int[] positionsToSearchIn,
                                 VectorOfIntegers.FixedArrayOfIntegers vecFixedResult)
        throws Exception {
        int[] intArray = (int[]) values;

        // Nothing to match: no search values or an empty column returns an empty array.
        if (intArray.length == 0 || vecSortedPositions.size() == 0)
            return new int[0];

        if (intArray.length == 1) {
            int startIndex, endIndex;
            // A single value is answered from the sorted order: pos is where intArray[0] belongs,
            // and the operator widens it into a run of sorted indexes.
            int pos = sortable.getPosition(array, vecSortedPositions,
                                           intArray[0], 0, vecSortedPositions
                                               .size());

            startIndex = endIndex = pos;

            if (operator.equals("=")) {
                // For "=" the run is stretched back with getStartIndex and, when a match sits at
                // pos, forward with getEndIndex over the equal values.
                startIndex = getStartIndex(0, startIndex);

                if (endIndex < vecSortedPositions.size()
                    && array[vecSortedPositions.elementAt(endIndex)] == intArray[0]) {
                    endIndex = getEndIndex(endIndex, vecSortedPositions.size());
                }
            }
            else if (operator.equals(">")) {
                // For ">" an equal run at pos is skipped with getEndIndex so only strictly greater
                // values remain, up to the end of the list.
                if (startIndex < vecSortedPositions.size()
                    && array[vecSortedPositions.elementAt(startIndex)] == intArray[0]) {
                    startIndex = getEndIndex(startIndex, vecSortedPositions
                        .size());
                }
                endIndex = vecSortedPositions.size();
            }
            else if (operator.equals("<")) {
                // For "<" the run starts at 0 and ends where the run equal to the value begins.
                endIndex = getStartIndex(0, endIndex);
                startIndex = 0;
            }
            else
                throwUnsupportedException();

            // Result rows come out in ascending value order.
            return vecSortedPositions.getArray(startIndex, endIndex);
        }

        // A passed-in buffer is reset and reused; otherwise one is sized to the column, which
        // bounds how many rows can match.
        if (vecFixedResult == null)
            vecFixedResult = new VectorOfIntegers.FixedArrayOfIntegers(vecSortedPositions.size());
        else
            vecFixedResult.reset();

        Database db = ((Database) getDatabase());
        int[] tempArray = db.getTempArray();
        // tempArray is shared through the Database; a fresh tempId marks which values are
        // searched, so entries left from earlier searches never match it.
        int tempId = db.getTempId();

        boolean bReverse = false;

        for (int i = 0; i < intArray.length; ++i) {
            // A value below 0 or past tempArray cannot be used as an index, so the whole search
            // switches to the per-value path below.
            if (intArray[i] <= -1 || intArray[i] >= tempArray.length) {
                bReverse = true;
                break;
            }
            tempArray[intArray[i]] = tempId;
        }

        // Per-value path: each value is looked up in the sorted order and its whole equal run is
        // added; foundId records an index already added so a value listed twice is not added
        // again.
        if (bReverse) {
            tempId = db.getTempId();
            int foundId = db.getTempId();

            for (int i = 0; i < intArray.length; ++i) {
                if (intArray[i] > -1 && intArray[i] < tempArray.length)
                    tempArray[intArray[i]] = tempId;

                int pos = sortable
                    .getPosition(array, vecSortedPositions, intArray[i], 0,
                                 vecSortedPositions.size());
                if (pos < vecSortedPositions.size()
                    && tempArray[pos] != foundId && array[vecSortedPositions.elementAt(pos)] == intArray[i]) {
                    tempArray[pos] = foundId;

                    int tmpPos = pos;
                    // Adds the run from its start up to pos, then from pos to the run's end,
                    // giving every row with this value.
                    pos = getStartIndex(0, pos);
                    vecFixedResult.add(vecSortedPositions, pos, tmpPos);

                    pos = getEndIndex(tmpPos, vecSortedPositions.size());
                    vecFixedResult.add(vecSortedPositions, tmpPos, pos);
                }
            }

        }
        else if (positionsToSearchIn == null) {
            // Scans in ascending value order and keeps rows whose value was stamped with tempId.
            for (int i = 0; i < vecSortedPositions.size(); ++i) {
                int value = array[vecSortedPositions.elementAt(i)];
                // Values only grow along the sorted order, so once one reaches tempArray.length
                // every later one does too.
                if (value >= tempArray.length)
                    break;
                // negative values can never match a searched value
                if (value < 0)
                    continue;

                if (tempArray[value] == tempId)
                    vecFixedResult.add(vecSortedPositions.elementAt(i));
            }

        }
        else {
            // Only the given rows are checked, in their given order; values that cannot index
            // tempArray are skipped.
            for (int i = 0; i < positionsToSearchIn.length; ++i) {
                int value = array[positionsToSearchIn[i]];
                if (value < 0 || value >= tempArray.length)
                    continue;

                if (tempArray[value] == tempId)
                    vecFixedResult.add(positionsToSearchIn[i]);
            }
        }

        // Hands back the matching rows gathered in vecFixedResult.
        return vecFixedResult.getArray();
    }

    public int getPositionFromString(String text) throws Exception {
        // Empty text is looked up as the value 0.
        return getPos(text.length() == 0 ? 0 : getInt(text));
    }

    /**
     * Returns the row position holding value, found through the sorted order, or 0 when no row
     * holds it.
     */
    private int getPos(int value) {
        int pos = sortable.getPosition(array, vecSortedPositions, value, 0,
                                       vecSortedPositions.size());
        if (vecSortedPositions.size() != pos
            && array[vecSortedPositions.elementAt(pos)] == value)
            return vecSortedPositions.elementAt(pos);

        return 0;
    }

    public int getValue(int position) {
        return array[position];
    }

    public Object getArrayFromPositions(int[] pos, Object array) {
        int[] fromArray = (int[]) array;
        int[] intArray = new int[pos.length];

        for (int i = 0; i < pos.length; ++i) {
            // Positions outside fromArray leave 0 in the result.
            if (pos[i] > -1 && pos[i] < fromArray.length)
                intArray[i] = fromArray[pos[i]];
        }
        return intArray;
    }

    public String getStringFromPosition(int pos, Object array) {
        // Formats the int in decimal, for example -42 gives "-42".
        return "" + ((int[]) array)[pos];
    }

    /*
     * Resize the data array to the given size, keeping existing values.
     */
    public void setArraySize(int size) {
        // Growing keeps every value and pads with 0; shrinking drops values beyond size; an equal
        // size keeps the same array.
        if (size != array.length) {
            int[] newArray = new int[size];
            System.arraycopy(array, 0, newArray, 0, Math.min(size, array.length));
            array = newArray;
        }
    }

    public void writeValuesFromString(Object object, String value)
        throws Exception {
        // Parses value with getInt, so empty or decimal text is accepted, and writes it to the
        // field.
        field.setInt(object, getInt(value));
    }

    public int getMaxValue() {
        // The last sorted position holds the largest value; an empty column reports 0.
        int max = 0;
        if (vecSortedPositions.size() > 0)
            max = array[vecSortedPositions.lastElement()];

        return max;
    }

    public byte compare(Object values, double val, boolean bGreaterComparison) {
        int[] intArray = (int[]) values;

        // Returns at the first value that passes the test: 1 for greater when bGreaterComparison,
        // otherwise -1 for smaller; 0 when none does.
        for (int i = 0; i < intArray.length; ++i) {
            if (bGreaterComparison) {
                if (intArray[i] > val)
                    return 1;
            }
            else if (intArray[i] < val)
                return -1;
        }
        return 0;
    }

    void encode(byte[] ende) {
        ConnectionToServer.ende(ende, Database.class.getName().getBytes());
    }

    public int[] getPositionsFromArray(Object values) {
        int[] intArray = (int[]) values;

        int[] positions = new int[intArray.length];
        if (intArray.length > 0 && vecSortedPositions.size() > 0) {

            int[] minmax = VectorOfIntegers.getMinMax(intArray);

            // When values are dense enough (count times 100 exceeds their range) a lookup table
            // indexed by value minus the minimum caches each getPos result. Example: values {5, 7,
            // 5} have range 2 and 300 > 2, so a 3-slot table is used.
            if (intArray.length * 100 > -minmax[0] + minmax[1]) {
                int[] tmpArray = new int[-minmax[0] + minmax[1] + 1];
                for (int i = 0; i < positions.length; ++i) {
                    int index = intArray[i] - minmax[0];
                    // 0 in the table means not looked up yet, so a miss is stored as
                    // Integer.MIN_VALUE and reported as position 0.
                    if (tmpArray[index] == 0) {
                        tmpArray[index] = getPos(intArray[i]);
                        if (tmpArray[index] == 0)
                            tmpArray[index] = Integer.MIN_VALUE;
                    }
                    positions[i] = tmpArray[index] == Integer.MIN_VALUE ? 0
                                                                       : tmpArray[index];
                }
            }
            else {
                // Otherwise only the previous value's position is cached; starting one below
                // intArray[0] forces a lookup for the first element.
                int lastIntValue = intArray[0] - 1;
                int lastPosition = 0;

                for (int i = 0; i < positions.length; ++i) {
                    if (intArray[i] == lastIntValue)
                        positions[i] = lastPosition;
                    else {
                        lastIntValue = intArray[i];
                        lastPosition = getPos(lastIntValue);
                        positions[i] = lastPosition;
                    }
                }
            }
        }

        return positions;
    }

    private int getInt(String text) throws Exception {
        // Text that Compiler.isSet accepts is parsed as an int, falling back to a float rounded
        // half up, so "2.6" gives 3 and "-2.5" gives -2; other text gives 0.
        if (sellefen.util.Compiler.isSet(text)) {
            try {
                return Integer.parseInt(text);
            }
            catch (NumberFormatException e) {
                return Math.round(Float.parseFloat(text));
            }
        }
        return 0;
    }

    public Object getValuesFromString(String[] strings) throws Exception {
        int[] ints = new int[strings.length];
        for (int i = 0; i < ints.length; ++i) {
            ints[i] = getInt(strings[i]);
        }

        return ints;
    }

    protected void emptyArray(int[] positions) {
        if (bIsForeignPos == false)
            for (int i = 0; i < positions.length; ++i) {
                // Position 0 and positions past array are never cleared.
                if (positions[i] > 0 && positions[i] < array.length)
                    array[positions[i]] = 0;
            }
    }

    protected Object getArray() {
        // Returns the backing array itself, so writes through it change the column.
        return array;
    }

    public double getSum(int[] positions) throws HandledException {
        // Sums into a double, so the total of many ints does not overflow as an int sum would.
        double ret = 0;
        for (int i = 0; i < positions.length; i++)
            ret += getValue(positions[i]);
        return ret;
    }
}
