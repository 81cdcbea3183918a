/*
 * Stores one String value per row position and keeps vecSortedPositions, the row positions ordered
 * by value with nulls at the front, in step with every insert and update. Inserts and multi-row
 * updates append values that do not sort below the current last value. Out-of-order rows are
 * gathered into small ascending batches for addSortedPos or completeUpdate. searchPositions
 * answers "=", "<", ">", "like" and "like%" by taking slices of, or scanning, that order, so the
 * rows it returns follow sorted order. In the single-value path any other operator reaches
 * throwUnsupportedException.
 */
package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.db.server.sortable.SortableString;
import sellefen.util.Compiler;
import sellefen.util.VectorOfIntegers;

import java.io.IOException;
import java.io.ObjectInputStream;

public class ColumnString extends ColumnSortable
{
    /**
     * Indexed by row position, not by sort order; a slot is null both for a null value and for a
     * row never written.
     */
    private String[] array = new String[0];
    /**
     * Its getPosition gives the index in a sorted position vector where a string belongs, used
     * here both as lookup point and as insertion point.
     */
    private SortableString sortable = new SortableString();
    
    protected Object getArray()
    {
        return this.array;
    }
    
    /**
     * Keeps entries up to the smaller of the two lengths and leaves new slots null. Example:
     * growing from 3 to 5 keeps slots 0..2, and slots 3 and 4 are null.
     */
    public void setArraySize(int size)
    {
        if(size != this.array.length)
        {
            String[] temp = new String[size];
            System.arraycopy(this.array, 0, temp, 0, Math.min(size, this.array.length));
            this.array = temp;
        }
    }
    
    /**
     * Only positions from 1 up to length-1 are cleared, so position 0 and out-of-range entries are
     * left as they are.
     */
    protected void emptyArray(int[] pos)
    {
        for(int i = 0; i < pos.length; i++)
            if(pos[i] > 0 && pos[i] < this.array.length)
                this.array[pos[i]] = null;
    }
    
    /**
     * Reads this column's field from each object by reflection, in input order; a non-String field
     * value fails the cast.
     */
    public Object readArrayFromObjects(Object[] objects) throws Exception
    {
        String[] temp = new String[objects.length];
        for(int i = 0; i < temp.length; i++)
            temp[i] = (String)this.field.get(objects[i]);        
        return temp;
    }
    
    public void writeValuesFromString(Object object, String string) throws Exception
    {
        this.field.set(object, string);    
    }
    
    /**
     * pos[i] is the row that receives val[i]; each value is stored and its row is merged into
     * vecSortedPositions.
     */
    public void addValuesFromArray(Object vals, int[] pos)
    {
        super.addValuesFromArray(vals, pos);
        String[] val = (String[])vals;
        int p = 0;
        // With no sorted rows yet, the first value becomes the only sorted entry, even if null, so
        // the comparisons below always have a last element.
        if(this.vecSortedPositions.size() == 0)
        {
            this.array[pos[p]] = val[p];
            this.vecSortedPositions.add(pos[p++]);
        }
        
        // Rows whose value sorts below the current last sorted value, kept ascending among
        // themselves.
        VectorOfIntegers vecAppend = new VectorOfIntegers();
        // Null rows, held back and put at the front of the sorted order at the end.
        VectorOfIntegers vecNullPos = new VectorOfIntegers();
        for(; p < pos.length; p++)
        {
            this.array[pos[p]] = val[p]; 
                
            if(val[p] == null)
            {
                vecNullPos.add(pos[p]);         
                continue;
            }
            
            // A value not below the last sorted value, or any value when that last value is null,
            // is simply appended. Example: with sorted "b","d" and new "e","a","c", "e" is
            // appended, then "a" and "c" sort below "e" and go to vecAppend as ["a","c"].
            if(this.array[this.vecSortedPositions.lastElement()] != null
               && val[p].compareTo(this.array[this.vecSortedPositions.lastElement()]) < 0)
            {
                // vecAppend stays ascending: a value not below its last entry is appended,
                // otherwise getPosition places it.
                if(vecAppend.size() > 0 && (this.array[vecAppend.lastElement()] == null 
                   || val[p].compareTo(this.array[vecAppend.lastElement()]) >= 0))
                    vecAppend.add(pos[p]);
                else
                    vecAppend.insert(pos[p], this.sortable.getPosition(this.array, vecAppend, val[p], 0, vecAppend.size()));
                    
                // A full batch of MAX_SORT_SIZE rows goes to addSortedPos at once and collection
                // restarts.
                if(vecAppend.size() == MAX_SORT_SIZE)
                {
                    addSortedPos(vecAppend);
                    vecAppend.clear();
                }
            }    
            else
                this.vecSortedPositions.add(pos[p]);
        }
        
        if(vecAppend.size() > 0)
            addSortedPos(vecAppend);
            
        // Nulls sort lowest, so all null rows go in as one block at index 0.
        this.vecSortedPositions.insert(vecNullPos, 0);    
    }
    
    public void writeValuesToObjects(Object vals, Object[] objects) throws Exception
    {
        Object[] val = (Object[])vals;
        // A one-element value array is written to every object; otherwise value i goes to object
        // i.
        for(int i = 0; i < objects.length; i++)
            this.field.set(objects[i], val[val.length == 1 ? 0 : i]);
    }
    
    /**
     * Null sorts below every string: a non-null value is greater than a null one, and a null value
     * is never greater. second must be a ColumnString.
     */
    public boolean isGreater(int pos, IColumn second, int pos2)
    {
		if(this.array[pos] != null)
		{
            if(((ColumnString)second).array[pos2] == null)
                return true;
            if(this.array[pos].compareTo(((ColumnString)second).array[pos2]) > 0)
                return true;
		}

		return false;
    }

    /**
     * Mirror of isGreater: a null value is smaller than any non-null one, and nothing is smaller
     * than a null.
     */
    public boolean isSmaller(int pos, IColumn second, int pos2)
    {
        if(((ColumnString)second).array[pos2] != null)
        {
            if(this.array[pos] == null)
                return true;
            if(this.array[pos].compareTo(((ColumnString)second).array[pos2]) < 0)
                return true;    
        }

		return false;
    }
    
    /**
     * After default deserialization, each value equal to its neighbour in sorted order is made to
     * refer to that neighbour's String object, so a run of equal values shares one instance
     * instead of one copy each.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
        in.defaultReadObject();   
        for(int i = 1; i < this.vecSortedPositions.size(); i++)
        {
            if(this.array[this.vecSortedPositions.elementAt(i-1)] != null
                && this.array[this.vecSortedPositions.elementAt(i-1)].equals(this.array[this.vecSortedPositions.elementAt(i)]))
                this.array[this.vecSortedPositions.elementAt(i)] = this.array[this.vecSortedPositions.elementAt(i-1)];
        }    
    }

    /**
     * vals may be a String[] or an Object[] of strings; a one-element array sets every listed row
     * to that value, otherwise val[i] goes to row pos[i].
     */
    public void updateValues(Object vals, int[] pos)
    {
        super.updateValues(vals, pos);
        
        String[] val;
        // System.arraycopy throws ArrayStoreException if an element is not a String.
        if(vals instanceof String[])
            val = (String[])vals;
        else
        {
            Object[] temp = (Object[])vals;
            val = new String[temp.length];
            System.arraycopy(temp, 0, val, 0, temp.length);
        }
        
        if(val.length != 1)
        {
            int p = 0;
            VectorOfIntegers vecRemoved = new VectorOfIntegers();
            VectorOfIntegers vecPos = new VectorOfIntegers();
            for(; p < pos.length; p++)
            {
                // Clearing a row that already holds null changes nothing, so only rows that held a
                // value are recorded as removed.
                if(val[p] == null)
                {
                    if(this.array[pos[p]] != null)
                    {
                        this.array[pos[p]] = null;
                        vecRemoved.add(pos[p]);
                    }
                    continue;
                }
                
                // Unchanged rows are skipped; changed rows are gathered in vecPos, kept ascending
                // by new value in the same way as vecAppend in addValuesFromArray.
                if((this.array[pos[p]] == null || !this.array[pos[p]].equals(val[p])))
                {
                    if(vecPos.size() > 0 && (this.array[vecPos.lastElement()] == null 
                         || val[p].compareTo(this.array[vecPos.lastElement()]) >= 0))
                        vecPos.add(pos[p]);
                    else
                        vecPos.insert(pos[p], this.sortable.getPosition(this.array, vecPos, val[p], 0, vecPos.size()));
                    this.array[pos[p]] = val[p]; 
                    
                    // A full batch of MAX_SORT_SIZE changed rows goes to completeUpdate at once
                    // and collection restarts.
                    if(vecPos.size() == MAX_SORT_SIZE)
                    {
                        completeUpdate(vecPos);
                        vecPos.clear();
                    }
                }  
            }
            
            // Removed rows and the last partial batch go to completeUpdate together, removed rows
            // first.
            if(vecPos.size() > 0 || vecRemoved.size() > 0)
            {
                vecRemoved.add(vecPos);
                completeUpdate(vecRemoved);
            }	
        }
        else
        {
            boolean equal = false;
    		// A one-row update to the same value, as judged by Compiler.stringIsSame, does
    		// nothing; with several rows the update always runs.
    		if(pos.length == 1)
    		{
    		    equal = Compiler.stringIsSame(val[0], this.array[pos[0]]);
    		}
    		
    		if(!equal)
    		{
                // super.delete runs on the rows before they take the new value and are inserted
                // again below.
                super.delete(pos);
            
                for(int i = 0; i < pos.length; i++)
                	this.array[pos[i]] = val[0];
    		    // All rows now share one value, so they enter the sorted order as one block: at
    		    // index 0 for null, otherwise at the index getPosition gives.
    		    this.vecSortedPositions.insert(pos, val[0] == null ? 0 : this.sortable.getPosition(this.array, this.vecSortedPositions, val[0], 0, this.vecSortedPositions.size()));
    		}
        }    
    }
    
    /**
     * A row counts as default when its value is null or the empty string.
     */
    public boolean[] areDefaultValues(Object array)
    {
        String[] s = (String[])array;
        boolean[] defaults = new boolean[s.length];
        for(int i = 0; i < defaults.length; i++)
            defaults[i] = s[i] == null || s[i].length() == 0;
        return defaults;    
    }
    
    /**
     * A single value is matched with the operator; several values are matched one by one and their
     * hits joined. reuseVector, when given, is reset and filled instead of a new one; some
     * single-value paths return a slice of vecSortedPositions and leave it unused.
     */
    public int[] searchPositions(Object values, String operator, int[] controlArray, VectorOfIntegers.FixedArrayOfIntegers reuseVector) throws Exception
    {
        String[] val = (String[])values;
        
        if(reuseVector == null)
            reuseVector = new VectorOfIntegers.FixedArrayOfIntegers(vecSortedPositions.size());
        else
            reuseVector.reset();
            
        if(val.length == 1)
        {
            if(val[0] == null)
            {
                // A null value stands for the leading block of null and empty rows that
                // getChangePos finds. "=" and any operator containing "like" return that block,
                // ">" returns the rest and "<" returns nothing. Example: sorted values
                // null,"","a","b" give change position 2, so "=" returns the first two rows and
                // ">" the last two.
                if(operator.indexOf("like") > -1 || operator.equals("="))
                {
                    int pos = getChangePos(0, this.vecSortedPositions.size());
                    return this.vecSortedPositions.getArray(0, pos);
                }	
                else if(operator.equals(">"))
                {
                    int pos = getChangePos(0, this.vecSortedPositions.size());
                    return this.vecSortedPositions.getArray(pos, this.vecSortedPositions.size());
                }
                else if(operator.equals("<"))
                    return new int[0];
                else
                {
                    throwUnsupportedException();
                    return new int[0];
                }
            }	
            
            else if(operator.equals("like"))
            {
                // A case-insensitive substring test cannot use the ordering, so every sorted row
                // is scanned.
                String value = val[0].toLowerCase();

                for(int i = 0; i < this.vecSortedPositions.size(); i++)
                    if(array[this.vecSortedPositions.elementAt(i)] != null)
                        if(array[this.vecSortedPositions.elementAt(i)].toLowerCase().indexOf(value) > -1)
                            reuseVector.add(this.vecSortedPositions.elementAt(i));
           
                return reuseVector.getArray();		
            }
            else if(operator.equals("like%"))
            {
                // "like%" is a case-insensitive prefix match.
                String value = val[0].toLowerCase();
                String value2 = val[0].toUpperCase();
                // In String.compareTo uppercase ASCII letters sort before lowercase, so the
                // uppercase form of the value gives a point no later than any case variant of the
                // prefix.
                int pos = this.sortable.getPosition(this.array, this.vecSortedPositions, value2, 0, this.vecSortedPositions.size());
                
                // mixed case: scan case-insensitively from the position of the uppercase value onwards
                if(!value2.equals(value))
                {
                    int startPos = getStartIndex(0, pos);
                    for(int i = startPos; i < this.vecSortedPositions.size(); i++)
                    {
                        String s = this.array[this.vecSortedPositions.elementAt(i)];
                        if(s != null && s.length() >= value.length() && s.toLowerCase().startsWith(value))
                            reuseVector.add(this.vecSortedPositions.elementAt(i));
                    }
                }
                else if(pos < this.vecSortedPositions.size())
                {
                    // When lowercasing and uppercasing give the same string, as for "12", all
                    // matches form one run around pos: pos walks back and i walks forward while
                    // the value is a prefix. Example: sorted "11","12","120","13" with "12" adds
                    // "12" and "120".
                    int i = pos;

                    while(pos > 0 && this.array[this.vecSortedPositions.elementAt(pos-1)] != null
                          && this.array[this.vecSortedPositions.elementAt(pos-1)].startsWith(value))
                            pos--;

                    while(i < this.vecSortedPositions.size() && this.array[this.vecSortedPositions.elementAt(i)].startsWith(value))
                        i++;

                    reuseVector.add(this.vecSortedPositions, pos, i);        
                }

                return reuseVector.getArray();		
            }
            
            // The result is the slice of sorted indexes from start up to, but not including, end.
            int pos = this.sortable.getPosition(this.array, this.vecSortedPositions, val[0], 0, this.vecSortedPositions.size());
            int start = pos;
            
            int end = pos;
            if(operator.equals("="))
            {
                start = getStartIndex(0, start);
                end = pos;
            
                // end moves past the equal values only when the entry at pos equals the value;
                // with no match end stays at pos.
                if(end < this.vecSortedPositions.size() && isSame(end, val[0]))
                    end = getEndIndex(end, this.vecSortedPositions.size());
            }
            else if (operator.equals(">"))
            {
                // Rows equal to the value are skipped when the entry at pos matches; everything
                // after them is returned.
                if(start < this.vecSortedPositions.size() && isSame(start, val[0]))
                    start = getEndIndex(start, this.vecSortedPositions.size());
                end = this.vecSortedPositions.size();
            }
            else if(operator.equals("<"))
            {
                // "<" starts at index 0, so the leading null and empty rows are included.
                end = getStartIndex(0, start);
                start = 0;
            }	
            else
                throwUnsupportedException();
                
            return this.vecSortedPositions.getArray(start, end);    
        }
        else
        {
            // tempArray, marked with the database's tempId, records sorted indexes already
            // handled, so a repeated value or an overlapping "like%" match is not added twice.
            Database db = (Database)getDatabase();
            int[] tempArray = db.getTempArray();
            int tempId = db.getTempId();
                
            int size = this.vecSortedPositions.size();
            // The null and empty block is added at most once, however many nulls the input holds.
            boolean nullHandled = false;
            for(int i = 0; i < val.length; i++)
            {
                if(val[i] == null)
                {
                    if(!nullHandled)
                    {
                        nullHandled = true;
                        reuseVector.add(this.vecSortedPositions, 0, getChangePos(0, this.vecSortedPositions.size()));
                    }	    
                }
                else
                {
                    // Each "like%" value scans every sorted row with the same case-insensitive
                    // prefix test as the single-value path.
                    if(operator.equals("like%"))
                    {
                        String value = val[i].toLowerCase();
                        for(int y = 0; y < this.vecSortedPositions.size(); y++)
                        {
                            String s = this.array[this.vecSortedPositions.elementAt(y)];
                            // tempArray marks the rows found already, so a row matching several values is added once
                            if(s != null && s.length() >= value.length() && s.toLowerCase().startsWith(value) && tempArray[y] != tempId)
                            {
                                tempArray[y] = tempId;
                                reuseVector.add(this.vecSortedPositions.elementAt(y));
                            }
                        }
                        continue;
                    }
                    
                    int pos = this.sortable.getPosition(this.array, this.vecSortedPositions, val[i], 0, size);
                    // Every operator except "like%" acts as equality here; an index already marked
                    // was matched by an earlier value and is skipped.
                    if(pos < this.vecSortedPositions.size() && tempArray[pos] != tempId)
                    {
                        if(isSame(pos, val[i]))
                        {
                            tempArray[pos] = tempId;
                            // The matches go in as two parts: from getStartIndex up to pos, then
                            // from pos to the end found by getEndIndex.
                            int start = getStartIndex(0, pos);
                            reuseVector.add(this.vecSortedPositions, start, pos);	
                            int end = pos;
                            if(end < this.vecSortedPositions.size() && isSame(end, val[i]))
                                end = getEndIndex(end, this.vecSortedPositions.size());
                            reuseVector.add(this.vecSortedPositions, pos, end);
                        }
                    }
                }    
            }
            
            return reuseVector.getArray();
        }                
    }
    
    /**
     * pos is a sorted index, not a row.
     */
    private boolean isSame(int pos, String value)
    {
        return Compiler.stringIsSame(value, this.array[this.vecSortedPositions.elementAt(pos)]);  
    }
    
    /**
     * Returns 0 when no row holds the value, so 0 means both row 0 and "not found". A null value
     * maps to the first sorted row if that row is null.
     */
    public int getPositionFromString(String value) 
    {
        if(value == null)
            return this.vecSortedPositions.size() > 0 && this.array[this.vecSortedPositions.elementAt(0)] == null ? this.vecSortedPositions.elementAt(0) : 0;
            
        int pos = this.sortable.getPosition(this.array, this.vecSortedPositions, value, 0, this.vecSortedPositions.size());
        // Only an exact, case-sensitive match counts; the insertion index alone is not enough.
        if(this.vecSortedPositions.size() != pos && this.array[this.vecSortedPositions.elementAt(pos)] != null && this.array[this.vecSortedPositions.elementAt(pos)].equals(value))
            return this.vecSortedPositions.elementAt(pos);

        return 0;   
    }
    
    /**
     * Positions outside the given array give null.
     */
    public Object getArrayFromPositions(int[] positions, Object values)
    {
        String[] array = (String[])values;
        String[] temp = new String[positions.length];
        for(int i = 0; i < positions.length; i++)
            if(positions[i] > -1 && positions[i] < array.length)
                temp[i] = array[positions[i]];
        return temp;
    }
    
    /**
     * A null value reads as the empty string.
     */
    public String getStringFromPosition(int pos, Object array)
    {
        String[] array2 = (String[])array;
        return array2[pos] != null ? array2[pos] : ""; 
    }
    
    /**
     * Each value becomes the row holding it via getPositionFromString; while consecutive values
     * are the same the previous result is reused. With no sorted rows or no values every entry
     * stays 0.
     */
    public int[] getPositionsFromArray(Object array)
    {
        Object[] values = (Object[])array;
        int[] temp = new int[values.length];
        
        if(this.vecSortedPositions.size() > 0 && values.length > 0)
        {
            // The first value plus a space never equals the first value, so the first lookup
            // always runs; a null first value gives "null ".
            String lastValue = values[0] + " ";
            int lastPos = 0;

            for(int i = 0; i < temp.length; i++)
            {    
                if(values[i] != lastValue && (lastValue == null || values[i] == null || !lastValue.equals(values[i])))
                {
                    // Values are trimmed before the lookup, so " a" and "a" find the same row.
                    lastValue = (String)values[i];
                    if(lastValue != null)
                    	lastValue = lastValue.trim();

                    lastPos = getPositionFromString(lastValue);
                    temp[i] = lastPos;
                }
                else
                    temp[i] = lastPos;
            }
        }	
        
        return temp;
    }
    
    public Object getValuesFromString(String[] input) throws Exception
    {
        return input;    
    }
    
    /**
     * There is no numeric comparison for strings; the result is always 0.
     */
    public byte compare(Object values, double value, boolean bGreater)
    {
		return 0;
    }
    
    // binary search for the boundary between empty and non-empty values in the sorted positions
    private int getChangePos(int start, int end)
    {
        // An empty vector or empty range gives start.
        if(this.vecSortedPositions.size() == 0 || start == end)
            return start;
            
        // With one entry left, the answer is that entry if it is non-empty, otherwise the index
        // after it. Example: for null,"","a","b", middle 2 holds "a", so 0..2 is searched; middle
        // 1 is "", so 1..2; entry 1 is empty, giving 2.
        if(end - start == 1)
                return this.array[this.vecSortedPositions.elementAt(start)] != null && this.array[this.vecSortedPositions.elementAt(start)].length() != 0 ? start : end;
        else
        {
            int middle = start + (end - start)/2;
            if(this.array[this.vecSortedPositions.elementAt(middle)] != null && this.array[this.vecSortedPositions.elementAt(middle)].length() > 0)
                return getChangePos(start, middle);
            else
                return getChangePos(middle, end);
        }    
    }
    
    /**
     * Depends on the length of the fully qualified class name, so renaming the class or its
     * package changes it and stops earlier serialized columns from loading.
     */
    static final long serialVersionUID = 52436912 + ColumnString.class.getName().length();
}
