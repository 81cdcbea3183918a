/*
 * Growable list of long values held in a private array, with the inherited fill count iFilledSize;
 * slots past the count are spare capacity. Appends and inserts call the inherited checkSize with
 * the count they need before writing, and setArraySize swaps in a new array that keeps at most the
 * filled prefix. getArray hands out trimmed copies, and column values can be appended from a JDBC
 * ResultSet.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class VectorOfLongs extends ParentVector {

    private long[] array = new long[0];

    public VectorOfLongs() {
        super();
    }

    /**
     * Takes the given array as storage without copying it, and every slot counts as filled.
     */
    public void setArray(long[] o) {
        array = o;
        iFilledSize = array.length;
    }

    public void add(long o) {
        checkSize(iFilledSize + 1);
        array[iFilledSize] = o;
        iFilledSize++;
    }

    /**
     * Returns the first matching index within the filled range, or -1.
     */
    public int indexOf(long o) {
        for (int i = 0; i < iFilledSize; i++) {
            if (array[i] == o) {
                return i;
            }
        }

        return -1;
    }

    public void add(long[] o) {
        if (o.length == 0) {
            return;
        }

        checkSize(iFilledSize + o.length);
        System.arraycopy(o, 0, array, iFilledSize, o.length);
        iFilledSize += o.length;
    }

    /**
     * diff is taken before the count grows. Inserting at 0 in {4,5} gives {x,4,5}; inserting at 2
     * only appends.
     */
    public void insert(long o, int position) {

        int diff = iFilledSize - position;

        checkSize(iFilledSize + 1);

        iFilledSize++;

        if (diff > 0) {
            System.arraycopy(array, position, array, position + 1, diff);
        }

        array[position] = o;
    }

    public void setElementAt(long o, int i) {
        array[i] = o;
    }

    public long[] getArray() {
       return getArray(0, iFilledSize);
    }

    /**
     * from is inclusive and to is exclusive; an empty or inverted range gives an empty array.
     */
    public long[] getArray(int from, int to) {

        if (to > from) {
            long[] newL = new long[to - from];
            System.arraycopy(array, from, newL, 0, newL.length);
            return newL;
        }
        return new long[0];

    }

    public long elementAt(int i) {
        return array[i];
    }

    /**
     * Duplicate indexes are counted once, and kept elements slide left in order. Removing {2} from
     * {1,2,3} leaves {1,2}.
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
     * Copies at most the filled prefix that fits the new size.
     */
    protected void setArraySize(int newSize) {
        long[] temp = array;

        array = new long[newSize];

        System.arraycopy(temp, 0, array, 0,
                         Math.min(newSize, Math.min(iFilledSize, temp.length)));
    }

    private void writeObject(ObjectOutputStream out)
        throws IOException {
        getArray();

        out.defaultWriteObject();
    }

    protected int getArraySize() {
        return array.length;
    }

    protected Object getArrayInternal() {
        return array;
    }

    static final long serialVersionUID = 13631718 + VectorOfLongs.class.getName().length();

    /**
     * Returns {min, max}; an empty array gives {0, 0}.
     */
    public static long[] getMinMax(long[] o){

        if (o.length == 0){
            return new long[2];
        }

        long[] minMax = new long[2];

        minMax[0] = o[0];
        minMax[1] = o[0];

        for (int i = 1; i < o.length; i++){
            if (o[i] < minMax[0]){
                minMax[0] = o[i];
            } else if (o[i] > minMax[1]){
                minMax[1] = o[i];
            }
        }
        return minMax;
    }

    public void addFromResultset(ResultSet rs, int i) throws SQLException {
        // JDBC getLong returns 0 for SQL NULL, so a null column appends 0.
        add(rs.getLong(i));
    }

}
