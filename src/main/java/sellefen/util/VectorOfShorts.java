/*
 * Growable list of short values held in a private array, with the inherited fill count
 * iFilledSize; slots past the count are spare capacity. Appends and inserts call the inherited
 * checkSize with the count they need before writing. setArraySize swaps in a new array, and
 * getArray hands out trimmed copies. A static min/max helper and a JDBC ResultSet reader complete
 * the type.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class VectorOfShorts extends ParentVector {

    private short[] array = new short[0];

    public VectorOfShorts() {
        super();
    }

    /**
     * Adopts the given array as storage without copying it, and every slot counts as filled.
     */
    public void setArray(short[] o) {
        array = o;
        iFilledSize = array.length;
    }

    public void add(short o) {
        checkSize(iFilledSize + 1);
        array[iFilledSize] = o;
        iFilledSize++;
    }

    public void add(short[] o) {
        if (o.length == 0) {
            return;
        }

        checkSize(iFilledSize + o.length);
        System.arraycopy(o, 0, array, iFilledSize, o.length);
        iFilledSize += o.length;
    }

    /**
     * diff is taken before the count grows. Inserting at 1 in {2,4} gives {2,x,4}; at position 2,
     * nothing moves.
     */
    public void insert(short o, int position) {

        int diff = iFilledSize - position;

        checkSize(iFilledSize + 1);

        iFilledSize++;

        if (diff > 0) {
            System.arraycopy(array, position, array, position + 1, diff);
        }

        array[position] = o;
    }

    public void setElementAt(short o, int i) {
        array[i] = o;
    }

    public short[] getArray() {
       return getArray(0, iFilledSize);
    }

    /**
     * from is inclusive and to is exclusive; an empty or inverted range gives an empty array.
     */
    public short[] getArray(int from, int to) {

        if (to > from) {
            short[] newL = new short[to - from];
            System.arraycopy(array, from, newL, 0, newL.length);
            return newL;
        }
        return new short[0];

    }

    public short elementAt(int i) {
        return array[i];
    }

    /**
     * Duplicate indexes are counted once, and kept elements slide left in order. Removing {0} from
     * {7,8} leaves {8}.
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
     * Copies up to the smaller of the old and new lengths, spare slots past the count included.
     */
    protected void setArraySize(int newSize) {
        short[] temp = array;

        array = new short[newSize];

        System.arraycopy(temp, 0, array, 0,
                         Math.min(newSize, temp.length));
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

    static final long serialVersionUID = 6814353 + VectorOfShorts.class.getName().length();

    /**
     * Returns {min, max}; an empty array gives {0, 0}.
     */
    public static short[] getMinMax(short[] o){

        if (o.length == 0){
            return new short[2];
        }

        short[] minMax = new short[2];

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
        // JDBC getShort returns 0 for SQL NULL, so a null column appends 0.
        add(rs.getShort(i));
    }

}
