/*
 * Growable list of object references held in a private array, with the inherited fill count
 * iFilledSize. Additions call the inherited checkSize with the count they need, and setArraySize
 * replaces storage while keeping the filled prefix. Elements come out as trimmed copies, or are
 * popped from the end, either all at once or a given number at a time. Lookup and removal by value
 * compare references by identity.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>Title: VectorOfObjects</p>
 * Functions as java.util.Vector but with faster access value though a simple
 * array of objects.
 */

public class VectorOfObjects extends ParentVector {

    private Object[] array = new Object[0];

    public VectorOfObjects() {
        super();
        array = new Object[0];
    }

    final public void setArray(Object[] o) {
        array = o;
        iFilledSize = array.length;
    }

    final public void addElement(Object o) {
        checkSize(iFilledSize + 1);
        array[iFilledSize] = o;
        iFilledSize++;
    }

    final public void addElements(Object[] o) {

        if (o.length == 0){
            return;
        }

        checkSize(iFilledSize + o.length);
        System.arraycopy(o, 0, array, iFilledSize, o.length);
        iFilledSize += o.length;
    }

    final public void insertElement(Object o, int position) {

        int diff = iFilledSize - position;

        checkSize(iFilledSize + 1);

        iFilledSize++;

        if (diff > 0){
            System.arraycopy(array, position, array, position + 1, diff);
        }

        array[position] = o;
    }

    /**
     * Unlike addElements, an empty array still goes through checkSize. With {a,b}, inserting {x}
     * at 1 gives {a,x,b}.
     */
    final public void insert(Object[] o, int position) {

        int diff = iFilledSize - position;

        checkSize(iFilledSize + o.length);

        if (diff > 0){
            System.arraycopy(array, position, array, position + o.length, diff);
        }

        System.arraycopy(o, 0, array, position, o.length);

        iFilledSize += o.length;
    }

    /**
     * Uses ==, so an equal but distinct object is not found, and null finds the first null slot.
     */
    final public int indexOf(Object o) {

        for (int i = 0; i < iFilledSize; i++) {
            if (array[i] == o) {
                return i;
            }
        }

        return -1;
    }

    final public void setElementAt(Object o, int i) {
        array[i] = o;
    }

    final public Object[] getArray() {
       return getArray(0, iFilledSize);
    }

    final public Object[] getArray(int from, int to) {

        if (to > from) {
            Object[] newL = new Object[to - from];
            System.arraycopy(array, from, newL, 0, newL.length);
            return newL;
        }
        return new Object[0];

    }

    /**
     * Leaves the list empty on a fresh zero-length array. When the backing array is exactly full,
     * that array itself is handed over; otherwise the filled prefix is copied, so 3 elements in 8
     * slots return a new array of 3.
     */
    final public Object[] popArray() {

        Object[] newL = new Object[0];

        Object[] temp = array;
        int oldSize = iFilledSize;

        iFilledSize = 0;
        array = newL;

        if (temp.length > oldSize) {
            newL = new Object[oldSize];
            System.arraycopy(temp, 0, newL, 0, newL.length);
            return newL;
        }

        return temp;
    }

    /**
     * Takes the last limit elements in order: limit 2 on {a,b,c} returns {b,c} and leaves {a}. The
     * vacated slots keep their references, and a limit above the size throws.
     */
    final public Object[] popArray(int limit) {

        Object[] newL = new Object[limit];
        System.arraycopy(array, iFilledSize - limit, newL, 0, limit);

        iFilledSize -= limit;

        return newL;
    }

    final public Object elementAt(int i) {
        return array[i];
    }

    /**
     * Each index is marked only once, and the survivors are compacted to the front in order.
     */
    final public void remove(int[] position) {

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
     * Removes only the first element identical to o, through the inherited remove(int).
     */
    final public void remove(Object o) {

        int index = indexOf(o);

        if (index > -1){
            remove(index);
        }
    }

    final protected void setArraySize(int newSize) {
        Object[] temp = array;

        array = new Object[newSize];

        System.arraycopy(temp, 0, array, 0,
                         Math.min(newSize, Math.min(iFilledSize, temp.length)));
    }

    private void writeObject(ObjectOutputStream out)
        throws IOException {
        getArray();

        out.defaultWriteObject();
    }

    final protected int getArraySize() {
        return array.length;
    }

    final protected Object getArrayInternal() {
        return array;
    }

    final public Object lastElement() {
        return array[iFilledSize - 1];
    }

    /**
     * Drops the last element and returns it; its slot still holds the reference.
     */
    final public Object popLastElement() {
        return array[--iFilledSize];
    }

    static final long serialVersionUID = 6814353 +
         VectorOfObjects.class.getName().length();

    public void addFromResultset(ResultSet rs, int i) throws SQLException {

        Object objectValue = rs.getObject(i);

        // Values that are not Serializable are stored as null, as SQL NULL is, so the list holds
        // only serializable values or nulls.
        if (objectValue == null || ! (objectValue instanceof Serializable)){
            objectValue = null;
        }

        addElement(objectValue);
    }

    /**
     * Copies the stored elements into the given array, up to its length.
     * @param t Object[]
     */
    public void copyTo(Object[] t){

        // Writes t from index 0; slots of t past size() are left as they were.
        System.arraycopy(array, 0, t, 0,
                        Math.min(size(), t.length));
    }

}
