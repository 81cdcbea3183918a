/*
 * Growable list of float values held in a private array, with a fill count iFilledSize inherited
 * from ParentVector; slots past the count are spare capacity. Appends and inserts call the
 * inherited checkSize with the count they need before writing. setArraySize swaps in a new array
 * and keeps at most the filled prefix. Readers get trimmed copies through getArray, and static
 * helpers join arrays and find extremes.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class VectorOfFloats extends ParentVector {

    private float[] array = new float[0];

    public VectorOfFloats() {
        super();
    }

    /**
     * Null counts as empty, and the other argument itself comes back rather than a copy, so two
     * nulls give null. Otherwise a new array holds first's values followed by second's, so {1,2}
     * and {3} give {1,2,3}.
     */
    public static float[] sumArrays(float[] first, float[] second) {

        if (first == null) {
            return second;
        }

        if (second == null) {
            return first;
        }

        float[] newL = new float[first.length + second.length];
        System.arraycopy(first, 0, newL, 0, first.length);
        System.arraycopy(second, 0, newL, first.length, second.length);

        return newL;
    }

    /**
     * Adopts the given array as storage without copying it, so later writes through either
     * reference are shared, and every slot counts as filled.
     */
    public void setArray(float[] o) {
        array = o;
        iFilledSize = array.length;
    }

    public void add(float o) {
        checkSize(iFilledSize + 1);
        array[iFilledSize] = o;
        iFilledSize++;
    }

    public void add(float[] o) {
        if (o.length == 0) {
            return;
        }

        checkSize(iFilledSize + o.length);
        System.arraycopy(o, 0, array, iFilledSize, o.length);
        iFilledSize += o.length;
    }

    /**
     * diff is taken before the count grows. Inserting at position 2 in a list of 4 shifts the
     * elements at 2 and 3 one slot right; at position 4, diff is 0 and nothing moves.
     */
    public void insert(float o, int position) {

        int diff = iFilledSize - position;

        checkSize(iFilledSize + 1);

        iFilledSize++;

        if (diff > 0) {
            System.arraycopy(array, position, array, position + 1, diff);
        }

        array[position] = o;
    }

    public void setElementAt(float o, int i) {
        array[i] = o;
    }

    public float[] getArray() {
       return getArray(0, iFilledSize);
    }

    /**
     * from is inclusive and to is exclusive; when to is not above from, the result is an empty
     * array and no exception is thrown.
     */
    public float[] getArray(int from, int to) {

        if (to > from) {
            float[] newL = new float[to - from];
            System.arraycopy(array, from, newL, 0, newL.length);
            return newL;
        }
        return new float[0];

    }

    public float elementAt(int i) {
        return array[i];
    }

    /**
     * Each index is marked only once, so a duplicate lowers the count once; the kept elements then
     * slide left in order. Removing {1,3,1} from five elements leaves the former 0, 2 and 4 in
     * slots 0 to 2 and a count of 3. An index outside the filled range throws.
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
     * Copies no more than the smallest of the new size, the filled count and the old length, so
     * shrinking below the count drops the tail values.
     */
    protected void setArraySize(int newSize) {
        float[] temp = array;

        array = new float[newSize];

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

    static final long serialVersionUID = 2436846 + VectorOfFloats.class.getName().length();

    /**
     * Returns {min, max}, and an empty array gives {0, 0}. Each element is checked against the
     * minimum first, so only a value not below it can raise the maximum.
     */
    public static float[] getMinMax(float[] o){

        if (o.length == 0){
            return new float[2];
        }

        float[] minMax = new float[2];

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
    /**
     * An empty array returns 0, which looks the same as a real maximum of 0.
     */
    public static float getMax(float[] o){

        if (o.length == 0){
            return 0;
        }

        float max = o[0];

        for (int i = 1; i < o.length; i++){
            max = Math.max(max, o[i]);
        }
        return max;
    }

    public static float getMin(float[] o){

        if (o.length == 0){
            return 0;
        }

        float min = o[0];

        for (int i = 1; i < o.length; i++){
            min = Math.min(min, o[i]);
        }
        return min;
    }
    /**
     * Takes the trimmed copy before the inherited clear, so the caller keeps the values.
     */
    public float[] popArray() {
        float[] temp = getArray();
        clear();
        return temp;
    }

    /**
     * With no elements the index is -1 and the access throws.
     */
    public float lastElement(){
        return array[iFilledSize - 1];
    }

    public void addFromResultset(ResultSet rs, int i) throws SQLException {
        // JDBC getFloat returns 0 for SQL NULL, so a null column appends 0.
        add(rs.getFloat(i));
    }
}
