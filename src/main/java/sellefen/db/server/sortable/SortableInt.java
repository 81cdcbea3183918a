package sellefen.db.server.sortable;

import sellefen.util.VectorOfIntegers;

import java.io.Serializable;

/**
 * SortableInt is used for sorting int.
 */
public class SortableInt implements Serializable{
    /**
     * Built from the qualified class name length, so renaming or moving the class changes this
     * value and breaks reading older serialized instances.
     */
    static final long serialVersionUID = 2124864+SortableInt.class.getName().length();

    /**
     * do sorting.<br>
     * If the values are spread over a very wide range, insertion by binary search is used, otherwise counting.<br>
     * The range is "very wide" if the array length is below (max-min)/10000.<br>
     * ex too long int[]{1,1,100000000} will make array of size 100000000 and array of 100000000 is initialized and very slow.
     * @param array in original array
     * @return copied sorted array
     */
    public int[] sort(int[] array) {
        int[] returns =new int[array.length];
        if (array.length==0) {
            return returns;
        }
        int[] minMax = VectorOfIntegers.getMinMax(array);
        int min = minMax[0];
        int max =minMax[1];
        // Example: three values with min 1 and max 100000000 give 99999999/10000 = 9999, so
        // insertion is used. Five values over 0..40000 give 4, so counting with 40001 slots is
        // used.
        if (array.length<((long)max-min)/10000) {
            int insertPosition =0;
            for (int j=0; j<array.length; j++) {
                if(j>0){
                    // Only the filled prefix [0, j) is searched; slots from j on still hold zeros.
                    insertPosition = getPosition(returns, array[j],0,j);
                    if (insertPosition<j) {
                        // Shifting the whole tail only drops the last slot, which is still
                        // unfilled because j is below the length. When insertPosition equals j,
                        // that slot is already free.
                        System.arraycopy(returns,insertPosition,returns,insertPosition+1,returns.length-insertPosition-1);//insert
                    }
                }
                returns[insertPosition]=array[j];
            }
            return returns;
        }
        // One counter per value in min..max; counted[v-min] holds how often v occurs.
        int[] counted = new int[max-min+1];
        for (int k=0; k<array.length; k++) {
            counted[array[k]-min]=counted[array[k]-min]+1;
        }

        int returnItem=0;
        // Walking the counters upward writes each value as often as it occurred, giving ascending
        // order.
        for (int i=0; i<counted.length; i++) {
            if (counted[i]>0) {
                if (counted[i]!=1) {
                    for (int j=0; j<counted[i]; j++) {
                        returns[returnItem]=i+min;
                        returnItem++;
                    }
                } else {
                    returns[returnItem]=i+min;
                    returnItem++;
                }
            }
        }
        return returns;
    }

    /**
     * get position2(offset)<br>
     * @param a sort-in-progress array
     * @param key in item<br>
     * @param from from
     * @param to to
     * @return toBePlaced position
     */
    public int getPosition(int[] a, int key, int from, int to) {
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
    public int getPosition(int[] a, VectorOfIntegers c, int key, int from, int to) {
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
