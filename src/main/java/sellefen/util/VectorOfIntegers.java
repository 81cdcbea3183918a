/*
 * Growable list of int values held in a private array, with an inherited fill count iFilledSize,
 * plus a nested fixed-capacity list FixedArrayOfIntegers. Bulk add and insert accept raw arrays,
 * other VectorOfIntegers and FixedArrayOfIntegers, and read the source's backing array directly up
 * to its size. Each growth path calls the inherited checkSize with the count it needs before
 * copying, and setArraySize swaps in a new array that keeps the filled prefix. Search, removal by
 * value and static helpers for extremes, joining and duplicate detection work on the filled range
 * or on plain arrays.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>Title: Vector of int elements, with useful methods for database work</p>
 */

public final class VectorOfIntegers extends ParentVector {

    /**
     * Backing storage; only slots below iFilledSize hold elements.
     */
    private int[] array = new int[0];

    public VectorOfIntegers() {
        super();
    }

    public void setArray(int[] o) {
        array = o;
        iFilledSize = array.length;
    }

    public void add(int o) {
        checkSize(iFilledSize + 1);
        array[iFilledSize] = o;
        iFilledSize++;
    }

    public void add(int[] o) {
        if (o.length == 0) {
            return;
        }

        checkSize(iFilledSize + o.length);
        System.arraycopy(o, 0, array, iFilledSize, o.length);
        iFilledSize += o.length;
    }

    /**
     * Copies straight from o's backing array, limited to o.size(), so o's spare capacity is never
     * copied.
     */
    public void add(VectorOfIntegers o) {
        if (o.size() == 0) {
            return;
        }

        checkSize(iFilledSize + o.size());
        System.arraycopy(o.array, 0, array, iFilledSize, o.size());
        iFilledSize += o.size();
    }

    public void add(FixedArrayOfIntegers o) {
        if (o.size() == 0) {
            return;
        }

        checkSize(iFilledSize + o.size());
        System.arraycopy(o.array, 0, array, iFilledSize, o.size());
        iFilledSize += o.size();
    }

    /**
     * Copies o's elements from index from up to, but not including, to; when to is not above from,
     * nothing is added.
     */
    public void add(VectorOfIntegers o, int from, int to) {

        if (to > from) {
            checkSize(iFilledSize + to - from);
            System.arraycopy(o.array, from, array, iFilledSize, to - from);
            iFilledSize += to - from;
        }
    }

    /**
     * diff is taken before the count grows. Inserting at 1 in {10,20,30} moves 20 and 30 right and
     * gives {10,x,20,30}; at position 3 nothing moves.
     */
    public void insert(int o, int position) {

        int diff = iFilledSize - position;

        checkSize(iFilledSize + 1);

        iFilledSize++;

        if (diff > 0) {
            System.arraycopy(array, position, array, position + 1, diff);
        }

        array[position] = o;
    }

    /**
     * Opens a gap of o.length at position by moving the tail right, then fills the gap. With
     * {10,20,30}, inserting {7,8} at 1 gives {10,7,8,20,30}. The count is raised only after both
     * copies.
     */
    public void insert(int[] o, int position) {

        if (o.length == 0) {
            return;
        }

        int diff = iFilledSize - position;

        checkSize(iFilledSize + o.length);

        if (diff > 0) {
            System.arraycopy(array, position, array, position + o.length, diff);
        }

        System.arraycopy(o, 0, array, position, o.length);

        iFilledSize += o.length;
    }

    public void insert(VectorOfIntegers o, int position) {

        if (o.size() == 0) {
            return;
        }

        int diff = iFilledSize - position;

        checkSize(iFilledSize + o.size());

        if (diff > 0) {
            System.arraycopy(array, position, array, position + o.size(), diff);
        }

        System.arraycopy(o.array, 0, array, position, o.size());

        iFilledSize += o.size();
    }

    public void insert(FixedArrayOfIntegers o, int position) {

        if (o.size() == 0) {
            return;
        }

        int diff = iFilledSize - position;

        checkSize(iFilledSize + o.size());

        if (diff > 0) {
            System.arraycopy(array, position, array, position + o.size(), diff);
        }

        System.arraycopy(o.array, 0, array, position, o.size());

        iFilledSize += o.size();
    }

    public void setElementAt(int o, int i) {
        array[i] = o;
    }

    public int[] getArray() {
        return getArray(0, iFilledSize);
    }

    public int[] getArray(int from, int to) {

        if (to > from) {
            int[] newL = new int[to - from];
            System.arraycopy(array, from, newL, 0, newL.length);
            return newL;
        }
        return new int[0];

    }

    public int elementAt(int i) {
        return array[i];
    }

    /**
     * Each index is marked only once, so duplicates count once, and the survivors are compacted to
     * the front in order. Removing {0,2,0} from {5,6,7,8} leaves {6,8} with a count of 2.
     */
    public void remove(int[] position) {

        if (position.length == 0) {
            return;
        }

        boolean[] used = new boolean[iFilledSize];

        for (int i = 0; i < position.length; i++) {
            if (!used[position[i]]) {
                iFilledSize--;
                used[position[i]] = true;
            }
        }

        int count = 0;

        for (int i = 0; i < used.length; i++) {

            if (!used[i]) {
                array[count] = array[i];
                count++;
            }
        }

        checkSize(iFilledSize);
    }

    /**
     * Removes only the first occurrence, through the inherited remove(int); a value that is not
     * present is ignored.
     */
    public void removeElement(int value) {
        int i = indexOf(value);
        if (i > -1){
            remove(i);
        }

    }

    /**
     * Copies no more than the smallest of the new size, the filled count and the old length.
     */
    protected void setArraySize(int newSize) {
        int[] temp = array;

        array = new int[newSize];

        System.arraycopy(temp, 0, array, 0,
                         Math.min(newSize, Math.min(iFilledSize, temp.length)));
    }

    private void writeObject(ObjectOutputStream out)
        throws IOException {
        getArray();

        out.defaultWriteObject();
    }

    /**
     * Scans only the filled range and returns the first match, or -1.
     */
    public int indexOf(int value) {
        for (int i = 0; i < iFilledSize; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans backward from the last filled slot, so it returns the highest matching index.
     */
    public int lastIndexOf(int value) {
        for (int i = iFilledSize - 1; i > -1; i--) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public int lastElement() {
        return array[iFilledSize - 1];
    }

    protected int getArraySize() {
        return array.length;
    }

    public Object getArrayInternal() {
        return array;
    }

    /**
     * Returns {min, max}; an empty array gives {0, 0}.
     */
    public static int[] getMinMax(int[] o) {

        if (o.length == 0) {
            return new int[2];
        }

        int[] minMax = new int[2];

        minMax[0] = o[0];
        minMax[1] = o[0];

        for (int i = 1; i < o.length; i++) {
            if (o[i] < minMax[0]) {
                minMax[0] = o[i];
            } else if (o[i] > minMax[1]) {
                minMax[1] = o[i];
            }
        }
        return minMax;
    }

    /**
     * An empty array returns 0, which looks the same as a real 0.
     */
    public static int getMax(int[] o) {

        if (o.length == 0) {
            return 0;
        }

        int max = o[0];

        for (int i = 1; i < o.length; i++) {
            max = Math.max(max, o[i]);
        }
        return max;
    }

    public static int getMin(int[] o) {

        if (o.length == 0) {
            return 0;
        }

        int min = o[0];

        for (int i = 1; i < o.length; i++) {
            min = Math.min(min, o[i]);
        }
        return min;
    }

    /**
     * Drops the last element and returns it; its slot keeps the value. On an empty list the index
     * is -1 and the access throws.
     */
    public int popLastPos() {
        return array[--iFilledSize];
    }

    /**
     * Null counts as empty, and the other argument itself comes back; otherwise a new array holds
     * o1 then o2.
     */
    public static int[] sumArrays(int[] o1, int[] o2) {

        if (o1 == null) {
            return o2;
        }

        if (o2 == null) {
            return o1;
        }

        int[] newL = new int[o1.length + o2.length];
        System.arraycopy(o1, 0, newL, 0, o1.length);
        System.arraycopy(o2, 0, newL, o1.length, o2.length);

        return newL;
    }

    /**
     * A null array gives -1, the same as a miss.
     */
    public static int findIndex(int value, int[] array) {

        if (array == null) {
            return -1;
        }

        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }

        return -1;
    }

    static final long serialVersionUID = 8166134 + VectorOfIntegers.class.getName().length();

    public int[] popArray() {
        int[] temp = getArray();
        clear();
        return temp;
    }

    /**
     * JDBC getInt returns 0 for SQL NULL, so a null column appends 0.
     */
    public void addFromResultset(ResultSet rs, int i) throws SQLException {
        add(rs.getInt(i));
    }

    /**
     * Uses a flag table indexed by value and sized by the largest value, so the values must not be
     * negative. Every repeat after the first is reported, so {3,1,3,3} gives {3,3}. The method
     * reads only its argument, not this vector, and an empty argument gives an empty result.
     */
    public int[] getDuplets(int[] arrayInt){

        boolean[] newArray = new boolean[getMax(arrayInt) + 1];

        VectorOfIntegers v = new VectorOfIntegers();

        for (int i = 0; i < arrayInt.length; i++) {
           if (newArray[arrayInt[i]]) {
               v.add(arrayInt[i]);
           } else {
               newArray[arrayInt[i]] = true;
           }
        }

        return v.getArray();
    }

    /**
     * Unlike sumArrays, this has no null handling; the result is always a new array with arrayInt1
     * then arrayInt2.
     */
    public static int[] getMerged(int[] arrayInt1, int[] arrayInt2) {

        int[] merged = new int[arrayInt1.length + arrayInt2.length];

        System.arraycopy(arrayInt1, 0, merged, 0, arrayInt1.length);
        System.arraycopy(arrayInt2, 0, merged, arrayInt1.length,
                         arrayInt2.length);

        return merged;
    }

    /**
     * List with a set capacity: add never grows the array, so adding past getMaxSize throws
     * ArrayIndexOutOfBoundsException. Only addFromArray enlarges the storage.
     */
    static public final class FixedArrayOfIntegers {

        private int[] array;
        private int iFilledSize;

        public FixedArrayOfIntegers(int size) {
            array = new int[size];
        }

        public void add(int o) {
            array[iFilledSize++] = o;
        }

        /**
         * Returns a trimmed copy.
         */
        public int[] getArray() {
            int[] newL = new int[iFilledSize];
            System.arraycopy(array, 0, newL, 0, iFilledSize);
            return newL;
        }

        public int size() {
            return iFilledSize;
        }

        public int getMaxSize() {
            return array.length;
        }

        public int elementAt(int i) {
            return array[i];
        }

        public void addFromArray(int[] o) {
            addFromArray(o, 0, o.length);
        }

        /**
         * Reallocates to exactly the new size whenever that size reaches the capacity. With 3
         * filled out of 4, adding 1 copies into a new array of 4, and adding 2 gives one of 5.
         */
        private void addFromArray(int[] o, int from, int to) {

            if (to > from) {
                int newSize = iFilledSize + to - from;

                if (newSize >= array.length) {
                    int[] temp = new int[newSize];

                    System.arraycopy(array, 0, temp, 0, iFilledSize);

                    array = temp;
                }

                System.arraycopy(o, from, array, iFilledSize, to - from);

                iFilledSize = newSize;
            }
        }

        /**
         * Resets only the count; the old values stay until they are overwritten.
         */
        public void reset() {
            iFilledSize = 0;
        }

        /**
         * from and to index into o's backing array, and the range is half-open.
         */
        public void add(VectorOfIntegers o, int from, int to) {
            addFromArray(o.array, from, to);
        }

    }
}
