package sellefen.db.server.sortable;

import sellefen.util.VectorOfIntegers;

import java.io.Serializable;

/**
 * SortableIntArray is used for sorting int[].
 */
public class SortableIntArray implements Serializable {
    /**
     * Built from the qualified class name length, so renaming or moving the class changes this
     * value and breaks reading older serialized instances.
     */
    static final long serialVersionUID = 676554+SortableIntArray.class.getName().length();

    /**
     * get position2(offset)<br>
     * @param a sort-in-progress array
     * @param key in item<br>
     * @param from from
     * @param to to
     * @return toBePlaced position
     */
    public int getPosition(int[][] a, int[] key, int from, int to){
        if (a.length==0 ||from==to||key==null) {
            return from;
        }
        else if (to-from==1) {
            if (a[from]!=null&&compare(key, a[from])<=0) {
                return from;
            }
            else {
                return to;
            }
        }
        int i=from+(to-from)/2;
        if (a[i]!=null && compare(key, a[i])<=0) {
            if (compare(key, a[i])<0) {
                return getPosition(a, key,from, i);
            }else {
                return i;
            }
        }else {
            // The right half keeps i because a[i] is null or smaller than key.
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
    public int getPosition(int[][] a, VectorOfIntegers c, int[] key,int from, int to){
        if (c.size()==0||from==to||key==null) {
            return from;
        }
        else if (to-from==1) {
            if (a[c.elementAt(from)]!=null&&compare(key, a[c.elementAt(from)])<=0) {
                return from;
            }
            else {
                return to;
            }
        }
        int i=from+(to-from)/2;
        if (a[c.elementAt(i)]!=null&&compare(key, a[c.elementAt(i)])<=0) {
            if (compare(key, a[c.elementAt(i)])<0) {
                return getPosition(a, c, key,from,i);
            }else {
                return i;
            }
        }else {
            return getPosition(a, c, key, i, to);
        }
    }

    /**
     * do comparison<br>
     * @param o1 array
     * @param o2 array
     * @return 0 is equal, 1 is over,  -1 is below
     */
    public byte compare(int[]o1, int[] o2) {
        if (o1.length>o2.length) {
            for (int i = 0; i < o2.length; i++) {
                if (o1[i] >o2[i]) {
                    return 1;
                } else if (o1[i] < o2[i]) {
                    return -1;
                }
            }
            return 1;
        } else {
            for (int i=0; i<o1.length;i++) {
                if (o1[i] >o2[i]) {
                    return 1;
                } else if (o1[i] < o2[i]) {
                    return -1;
                }
            }
            if (o1.length<o2.length) {
                return -1;
            }
            else {
                return 0;
            }
        }
    }
}
