package sellefen.db.server.sortable;

import sellefen.util.VectorOfIntegers;

import java.io.Serializable;

/**
 * SortableString is used for sorting String.
 */
public class SortableString implements Serializable {
    /**
     * Built from the qualified class name length, so renaming or moving the class changes this
     * value and breaks reading older serialized instances.
     */
    static final long serialVersionUID = 4215779+SortableString.class.getName().length();


    /**
     * get position2(should be moved)<br>
     * @param a sort-in-progress array
     * @param key in item<br>
     * @param from from
     * @param to to
     * @return toBePlaced position
     */
    public int getPosition(String[] a, String key, int from, int to) {
        if (a.length==0 ||from==to||key==null) {
            return from;
        }
        else if (to-from==1) {
            if (a[from]!=null&&key.compareTo(a[from])<=0) {
                return from;
            }
            else {
                return to;
            }
        }
        int i=from+(to-from)/2;
        if (a[i]!=null&&key.compareTo(a[i])<=0) {
            if (key.compareTo(a[i])<0) {
                return getPosition(a, key, from, i);
            }else{
                return i;
            }
        }else {
            return getPosition(a, key, i, to);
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
    public int getPosition(String[] a, VectorOfIntegers c, String key, int from, int to) {
        if (c.size()==0||from==to||key==null) {
            return from;
        }
        else if (to-from==1) {
            if (a[c.elementAt(from)]!=null&&key.compareTo(a[c.elementAt(from)])<=0) {
                return from;
            }
            else {
                return to;
            }
        }
        int i=from+(to-from)/2;
        if (a[c.elementAt(i)]!=null&&key.compareTo(a[c.elementAt(i)])<=0) {
            if (key.compareTo(a[c.elementAt(i)])<0) {
                return getPosition(a, c, key, from, i);
            }else {
                return i;
            }
        }else {
            return getPosition(a, c, key, i, to);
        }
    }
}
