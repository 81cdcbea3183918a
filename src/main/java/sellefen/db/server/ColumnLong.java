/*
 * Stores a long column on the database server the same way the int column does: array holds values
 * by row position and vecSortedPositions lists row positions in ascending value order. Inserts and
 * updates write array, then place positions by search through sortable in chunks of at most
 * MAX_SORT_SIZE, handed to addSortedPos or completeUpdate. Searches and position lookups rely on
 * that sorted order matching array. Values cross to and from objects as boxed Long through the
 * reflective field.
 */
package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.db.server.sortable.SortableLong;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;

/**
 * Column of long values, kept like ColumnInt. vecSortedPositions holds row positions in ascending
 * value order. serialVersionUID is 52436912 + 27 = 52436939 for "sellefen.db.server.ColumnLong".
 */
class ColumnLong extends ColumnSortable {

    // ///////////////////// Fields //////////////////////////////////

    static final long serialVersionUID = 52436912 + ColumnLong.class
        .getName().length();

    // Array with all values in this column
    protected long[] array = new long[0];
    /**
     * Search helper giving the index in a sorted position list where a long value belongs.
     */
    private SortableLong sortable = new SortableLong();

    // /////////////////////////////////////////////////////////////

    public Object readArrayFromObjects(Object[] objects)
        throws Exception {
        long[] longArray = new long[objects.length];
        for (int i = 0; i < longArray.length; i++) {
            // Each object's field is read boxed through getLong into a new array in the same
            // order.
            longArray[i] = getLong(objects[i]);
        }
        return longArray;
    }

    public void addValuesFromArray(Object newArray, int[] positions) {
        super.addValuesFromArray(newArray, positions);

        // Anything other than a long[] is replaced by zeros, one per position.
        long[] longArray = newArray instanceof long[] ? (long[]) newArray
                                                     : new long[positions.length];
        int i = 0;
        // The first value seeds an empty sorted list so lastElement is defined; positions must
        // hold at least one entry.
        if (vecSortedPositions.size() == 0) {
            array[positions[i]] = longArray[i];
            vecSortedPositions.add(positions[i++]);
        }

        VectorOfIntegers vecMissingPositions = new VectorOfIntegers();
        while (i < positions.length) {
            int nextEnd = i + Math.min(positions.length - i, MAX_SORT_SIZE);

            vecMissingPositions.clear();
            for (; i < nextEnd; ++i) {
                array[positions[i]] = longArray[i];

                // Values at or above the current maximum are appended to the sorted list; the rest
                // are insertion-sorted into vecMissingPositions for this chunk.
                if (longArray[i] >= array[vecSortedPositions.lastElement()])
                    vecSortedPositions.add(positions[i]);
                else if (vecMissingPositions.size() > 0
                         && longArray[i] >= array[vecMissingPositions
                             .lastElement()])
                    vecMissingPositions.add(positions[i]);
                else
                    vecMissingPositions
                        .insert(
                            positions[i],
                            sortable
                                .getPosition(array, vecMissingPositions,
                                             longArray[i], 0,
                                             vecMissingPositions.size()));
            }
            // The chunk's sorted positions are handed to addSortedPos.
            addSortedPos(vecMissingPositions);
        }
    }

    public void writeValuesToObjects(Object values, Object[] objects)
        throws Exception {
        long[] longArray = (long[]) values;
        for (int i = 0; i < objects.length; ++i) {
            // A single value is written to every object; otherwise objects and values pair by
            // index.
            setLong(objects[i], longArray[longArray.length == 1 ? 0 : i]);
        }
    }

    public boolean isGreater(int posA, IColumn column, int posB) {
        // Reads the other column's array directly, so that column must be a ColumnLong or the cast
        // throws.
        if (array[posA] > ((ColumnLong) column).array[posB])
            return true;

        return false;
    }

    public boolean isSmaller(int posA, IColumn column, int posB) {
        if (array[posA] < ((ColumnLong) column).array[posB])
            return true;
        return false;
    }

    public void updateValues(Object values, int[] positions) {
        super.updateValues(values, positions);
        long[] longArray = (long[]) values;

        // One value for all positions: remove them, overwrite, and reinsert them as one block
        // where the value belongs.
        if (longArray.length == 1) {
            super.delete(positions);
            for (int i = 0; i < positions.length; ++i)
                array[positions[i]] = longArray[0];

            vecSortedPositions.insert(positions, sortable.getPosition(array,
                                                                      vecSortedPositions,
                                                                      longArray[0],
                                                                      0,
                                                                      vecSortedPositions
                                                                          .size()));

            return;
        }

        VectorOfIntegers vecMissingPositions = new VectorOfIntegers();
        int i = 0;
        // Each chunk is seeded with its first position, insertion-sorted, then merged by
        // completeUpdate.
        while (i < positions.length) {
            vecMissingPositions.clear();
            array[positions[i]] = longArray[i];
            vecMissingPositions.add(positions[i++]);

            int nextEnd = i + Math.min(positions.length - i, MAX_SORT_SIZE);
            for (; i < nextEnd; i++) {
                array[positions[i]] = longArray[i];

                if (longArray[i] >= array[vecMissingPositions.lastElement()])
                    vecMissingPositions.add(positions[i]);
                else
                    vecMissingPositions.insert(positions[i], sortable
                        .getPosition(array, vecMissingPositions, longArray[i],
                                     0, vecMissingPositions.size()));

            }

            completeUpdate(vecMissingPositions);
        }
    }

    public boolean[] areDefaultValues(Object values) {
        long[] longArray = (long[]) values;

        boolean[] areDefault = new boolean[longArray.length];
        for (int i = 0; i < areDefault.length; ++i) {
            // 0 is the long default, so only zeros count as default.
            areDefault[i] = longArray[i] == 0;
        }

        return areDefault;
    }

    public int[] searchPositions(Object values, String operator,
                                 int[] positionsToSearchIn,
                                 VectorOfIntegers.FixedArrayOfIntegers vecPositions)
        throws Exception {
        long[] longArray = (long[]) values;

        // A single value is answered from the sorted order: "=" takes the equal run, ">" skips it
        // to the end of the list, "<" takes everything before it; other operators go to
        // throwUnsupportedException.
        if (longArray.length == 1) {
            int startIndex, endIndex;
            int pos = sortable.getPosition(array, vecSortedPositions,
                                           longArray[0], 0, vecSortedPositions
                                               .size());

            startIndex = endIndex = pos;

            if (operator.equals("=")) {
                startIndex = getStartIndex(0, startIndex);

                if (endIndex < vecSortedPositions.size()
                    && array[vecSortedPositions.elementAt(endIndex)] == longArray[0]) {
                    endIndex = getEndIndex(endIndex, vecSortedPositions.size());
                }
            }
            else if (operator.equals(">")) {
                if (startIndex < vecSortedPositions.size()
                    && array[vecSortedPositions.elementAt(startIndex)] == longArray[0]) {
                    startIndex = getEndIndex(startIndex, vecSortedPositions
                        .size());
                }
                endIndex = vecSortedPositions.size();
            }
            else if (operator.equals("<")) {
                endIndex = getStartIndex(0, endIndex);
                startIndex = 0;
            }
            else
                throwUnsupportedException();

            return vecSortedPositions.getArray(startIndex, endIndex);
        }

        // A passed-in buffer is reset and reused; otherwise one sized to the column is created.
        if (vecPositions == null)
            vecPositions = new VectorOfIntegers.FixedArrayOfIntegers(vecSortedPositions.size());
        else
            vecPositions.reset();

        int[] tempArray = ((Database) getDatabase()).getTempArray();
        int tempId = ((Database) getDatabase()).getTempId();

        // Each value is looked up in the sorted order and its equal run added; tempArray at the
        // found sorted index is stamped with tempId so a value listed twice adds its run once.
        for (int i = 0; i < longArray.length; ++i) {
            int pos = sortable.getPosition(array, vecSortedPositions,
                                           longArray[i], 0, vecSortedPositions
                                               .size());
            if (pos < vecSortedPositions.size() && tempArray[pos] != tempId
                && array[vecSortedPositions.elementAt(pos)] == longArray[i]) {
                tempArray[pos] = tempId;

                int tmpPos = pos;
                // Adds the run from its start up to pos, then from pos to its end.
                pos = getStartIndex(0, pos);
                vecPositions.add(vecSortedPositions, pos, tmpPos);

                pos = getEndIndex(tmpPos, vecSortedPositions.size());
                vecPositions.add(vecSortedPositions, tmpPos, pos);
            }
        }

        return vecPositions.getArray();
    }

    public int getPositionFromString(String text) throws Exception {
        // getLongFromString turns empty text into the lookup of value 0.
        return getPos(getLongFromString(text));
    }

    /**
     * Returns the row position holding l, or 0 when no row holds it.
     */
    private int getPos(long l) {
        int pos = sortable
            .getPosition(array, vecSortedPositions, l, 0, vecSortedPositions
                .size());
        if (vecSortedPositions.size() != pos
            && array[vecSortedPositions.elementAt(pos)] == l)
            return vecSortedPositions.elementAt(pos);

        return 0;
    }

    public Object getArrayFromPositions(int[] pos, Object array) {
        long[] valuesArray = (long[]) array;
        long[] longArray = new long[pos.length];

        for (int i = 0; i < pos.length; ++i) {
            // Positions outside valuesArray leave 0 in the result.
            if (pos[i] > -1 && pos[i] < valuesArray.length)
                longArray[i] = valuesArray[pos[i]];
        }
        return longArray;
    }

    public String getStringFromPosition(int pos, Object array) {
        return "" + ((long[]) array)[pos];
    }

    /*
     * Resize the data array to the given size, keeping existing values.
     */
    public void setArraySize(int size) {
        // Growing keeps every value and pads with 0; shrinking drops values beyond size.
        if (size != array.length) {
            long[] newArray = new long[size];
            System.arraycopy(array, 0, newArray, 0, Math.min(size, array.length));
            array = newArray;
        }
    }

    protected long getLong(Object object) throws Exception {
        Object value = field.get(object); // boxed for long and Long, a null Long as 0
        // The boxed value is cast to Long, so the field must hold a long or Long.
        return value == null ? 0 : ((Long) value).longValue();
    }

    protected void setLong(Object object, long value) throws Exception {
        // Boxes the value, so Field.set can fill either a long or a Long field.
        field.set(object, Long.valueOf(value));
    }

    protected long getLongFromString(String text) throws Exception {
        // Parses set text as a whole long, so decimal text such as "1.5" throws
        // NumberFormatException; unset text gives 0.
        return sellefen.util.Compiler.isSet(text) ? Long.parseLong(text) : 0;
    }

    public void writeValuesFromString(Object object, String value)
        throws Exception {
        setLong(object, getLongFromString(value));
    }

    public byte compare(Object values, double min, boolean bGreaterComparison) {
        long[] longArray = (long[]) values;

        // Returns 1 or -1 at the first value past min in the chosen direction, else 0; the long is
        // widened to double for the comparison.
        for (int i = 0; i < longArray.length; ++i) {
            if (bGreaterComparison) {
                if (longArray[i] > min)
                    return 1;
            }
            else if (longArray[i] < min)
                return -1;
        }
        return 0;
    }

    public int[] getPositionsFromArray(Object values) {
        long[] longArray = (long[]) values;

        int[] positions = new int[longArray.length];
        if (vecSortedPositions.size() > 0 && longArray.length > 0) {
            // Only the previous value's position is cached; starting one below the first value
            // forces a lookup for it. Example: {9, 9, 3} looks up 9 once, reuses it, then looks up
            // 3.
            long lastLongValue = longArray[0] - 1;
            int lastPosition = 0;

            for (int i = 0; i < positions.length; ++i) {
                if (longArray[i] == lastLongValue)
                    positions[i] = lastPosition;
                else {
                    lastLongValue = longArray[i];
                    lastPosition = getPos(lastLongValue);
                    positions[i] = lastPosition;
                }
            }
        }

        return positions;
    }

    public Object getValuesFromString(String[] strings) throws Exception {
        long[] longs = new long[strings.length];
        for (int i = 0; i < longs.length; ++i) {
            longs[i] = getLongFromString(strings[i]);
        }

        return longs;
    }

    protected void emptyArray(int[] positions) {
        for (int i = 0; i < positions.length; ++i) {
            // Position 0 and positions past array are left unchanged.
            if (positions[i] > 0 && positions[i] < array.length)
                array[positions[i]] = 0;
        }
    }

    protected Object getArray() {
        // Returns the backing array itself, not a copy.
        return array;
    }

    public double getSum(int[] positions) throws HandledException {
        double ret = 0;
        // Sums into a double; longs beyond 2^53 in size may lose precision there.
        for (int i = 0; i < positions.length; ++i) {
            ret += array[positions[i]];
        }
        return ret;
    }
}
