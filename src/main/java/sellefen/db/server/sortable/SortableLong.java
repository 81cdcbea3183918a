package sellefen.db.server.sortable;

import sellefen.util.VectorOfIntegers;

import java.io.Serializable;

/**
 * SortableLong is used for sorting long
 */
public class SortableLong implements Serializable{
    /**
     * Built from the qualified class name length, so renaming or moving the class changes this
     * value and breaks reading older serialized instances.
     */
    static final long serialVersionUID = 5655123+SortableLong.class.getName().length();

    /**
     * get position2(should be moved)<br>
     * @param a sort-in-progress array
     * @param key in item<br>
     * @param from from
     * @param to to
     * @return toBePlaced position
     */
    public int getPosition(long[] a, long key, int from, int to) {
        if (a.length==0 || from==to) {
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
    public int getPosition(long[] a, VectorOfIntegers c, long key, int from, int to) {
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
