package sellefen.db.server.sortable;

import sellefen.util.VectorOfIntegers;

import java.io.Serializable;

/**
 * SortableByte is used for sorting byte.
 */
public class SortableByte implements Serializable{
    /**
     * Built from the qualified class name length, so renaming or moving the class changes this
     * value and breaks reading older serialized instances.
     */
    static final long serialVersionUID = 763455+SortableByte.class.getName().length();

    /**
     * get position2(offset)<br>
     * @param a sort-in-progress array
     * @param key in item<br>
     * @param from from
     * @param to to
     * @return toBePlaced position
     */
    public int getPosition(byte[] a, byte key, int from, int to) {
        if (a.length==0 ||from==to) {
            return from;
        }
        else if (to-from==1) {
            if (key>a[from]) {
                return to;
            }
            else {
                return from;
            }
        }
        int i=from+(to-from)/2;
        if (key<a[i]) {
            return getPosition(a, key, from, i);
        }else if (key>a[i]) {
            // The right half keeps i because a[i] is smaller than key.
            return getPosition(a, key, i, to);
        }else {
            return i;
        }
    }

    /**
     * get position2(indexes)<br>
     * @param a sort-in-progress array
     * @param c position array for index
     * @param key in item<br>
     * @param from from
     * @param to to
     * @return toBePlaced position
     */
    public int getPosition(byte[] a, VectorOfIntegers c, byte key, int from, int to) {
        if (c.size()==0||from==to) {
            return from;
        }
        else if (to-from==1) {
            if (key>a[c.elementAt(from)]) {
                return to;
            }
            else {
                return from;
            }
        }
        int i=from+(to-from)/2;
        if (key<a[c.elementAt(i)]) {
            return getPosition(a, c, key, from, i);
        }else if (key>a[c.elementAt(i)]) {
            return getPosition(a, c, key, i, to);
        }else {
            return i;
        }
    }
}
