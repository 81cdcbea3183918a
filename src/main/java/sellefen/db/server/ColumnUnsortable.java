/*
 * Holds one arbitrary object per row position with no sorted index. Reads and writes go straight
 * to the array by row, the ordering methods report false or 0, and getSortedIndexes throws.
 * searchPositions scans every row the database's getCachedExistingPositions lists. It matches null
 * to null rows, uses equals for plain field types, and compares elements for array-typed fields.
 */
package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.util.VectorOfIntegers;

import java.lang.reflect.Array;

/*
* unsortable class (objects, arrays)
* arrays can only be compared on "=", or "null"
*/
class ColumnUnsortable extends Column
{
	/**
	 * Indexed by row position; null means no value.
	 */
	private Object[] array = new Object[0];
	
	protected Object getArray()
	{
	    return this.array;
	}

    public void setArraySize(int size)
    {
        if(size != this.array.length)
        {
            Object[] temp = new Object[size];
            System.arraycopy(this.array, 0, temp, 0, Math.min(size, this.array.length));
            this.array = temp;
        }
    }


	/**
	 * Only positions from 1 up to length-1 are cleared; position 0 and out-of-range entries stay.
	 */
	protected void emptyArray(int[] pos)
	{
        for(int i = 0; i < pos.length; i++)
            if(pos[i] > 0 && pos[i] < this.array.length)
                this.array[pos[i]] = null;
	}

	public Object readArrayFromObjects(Object[] objects) throws Exception
	{
		Object[] temp = new Object[objects.length];
		for(int i = 0; i < temp.length; i++)
			temp[i] = this.field.get(objects[i]);        
		return temp;
	}

	/**
	 * Does nothing: strings are not turned into these values.
	 */
	public void writeValuesFromString(Object array, String string)
	{
	}

    /**
     * There is no ordering to keep, so each value is written straight to its row.
     */
    public void addValuesFromArray(Object array, int[] pos)
    {
		super.addValuesFromArray(array, pos);
        Object[] val = (Object[])array;
        for(int i = 0; i < pos.length; i++)
            this.array[pos[i]] = val[i]; 
    }

	public void writeValuesToObjects(Object array, Object[] objects) throws Exception
	{
            Object[] val = (Object[])array;
            for(int i = 0; i < objects.length; i++)
                this.field.set(objects[i], val[val.length == 1 ? 0 : i]);
	}

	/**
	 * isGreater and isSmaller both always return false, so no row in this column sorts before
	 * another.
	 */
	public boolean isGreater(int pos, IColumn second, int pos2)
	{
		return false;
	}

	public boolean isSmaller(int pos, IColumn second, int pos2)
	{
		return false;
	}

	/**
	 * A one-element value array is written to every listed row; otherwise value i goes to row
	 * pos[i].
	 */
	public void updateValues(Object array, int[] pos)
	{
		super.updateValues(array, pos);
		
		Object[] val = (Object[])array;
		if(val.length == 1)
        {
            for(int i = 0; i < pos.length; i++)
                this.array[pos[i]] = val[0];
        }
		else
        {
            for(int i = 0; i < pos.length; i++)
                this.array[pos[i]] = val[i];
        }    
	}

	/**
	 * Only null counts as default.
	 */
	public boolean[] areDefaultValues(Object array)
	{
		Object[] s = (Object[])array;
		boolean[] defaults = new boolean[s.length];
		for(int i = 0; i < defaults.length; i++)
			defaults[i] = s[i] == null;
		return defaults;
	}

	/**
	 * The shorter overloads pass null; the four-argument form ignores the control array and result
	 * vector and always builds a new result.
	 */
	public int[] searchPositions(Object values, String operator) throws Exception
	{
	    return searchPositions(values, operator, null);
	}
	
    public int[] searchPositions(Object values, String operator, int[] controlArray) throws Exception
    {
        return searchPositions(values, operator, controlArray, null);
    }
	    
	public int[] searchPositions(Object values, String operator, int[] controlArray, VectorOfIntegers.FixedArrayOfIntegers result) throws Exception
	{
		// From an Object[] only the first element is searched for.
		Object value = values instanceof Object[] ? ((Object[])values)[0] : values;
		VectorOfIntegers vector = new VectorOfIntegers();
		  
		Database db = (Database)getDatabase();
		int[] cachedPos = db.getCachedExistingPositions();
		if(value == null)
		{
			for(int i = 0; i < cachedPos.length; i++)
				if(this.array[cachedPos[i]] == null)
					vector.add(cachedPos[i]);
		}
		else if(!this.field.getType().isArray())
		{
			// For non-array field types the operator is ignored and each row is compared with
			// equals.
			for(int i = 0; i < cachedPos.length; i++)
				if(this.array[cachedPos[i]] != null && this.array[cachedPos[i]].equals(value))
					vector.add(cachedPos[i]);
		}
		else
		{
			// Arrays match only under "=", when lengths are equal and every pair of elements
			// passes Compiler.isSame; any other operator throws. Example: a stored {1,2} matches a
			// search for {1,2} but not {1,2,3}.
			if(operator.equals("="))
			{
			    for(int y = 0; y < cachedPos.length; y++)
                {
                    Object cachedValue = this.array[cachedPos[y]];
                    if(cachedValue == null)
                        continue;
        			
        			if(Array.getLength(value) == Array.getLength(cachedValue))
        			{
        				boolean equal = true;
        				for(int i = 0; i < Array.getLength(value); i++)
        				{
        					if(!sellefen.util.Compiler.isSame(Array.get(cachedValue, i), Array.get(value, i)))
        					{
        						equal = false;
        						break;
        					}
        				}
        				
        				if(equal)
        					vector.add(cachedPos[y]);
        			}
                }
			}
			else
				throwUnsupportedException();
		}
		
		return vector.getArray();
	}

	public int[] getSortedIndexes(int[] positions) throws Exception
	{
		throwUnsupportedException();
		return null;
	}

	/**
	 * No lookup by value exists, so 0 is returned.
	 */
	public int getPositionFromString(String value) throws Exception
	{
		return 0;
	}

	public Object getArrayFromPositions(int[] positions, Object array)
	{
		Object[] array2 = (Object[])array;
		Object[] temp = new Object[positions.length];
		for(int i = 0; i < positions.length; i++)
            if(positions[i] > -1 && positions[i] < array2.length)
                temp[i] = array2[positions[i]];
		return temp;
	}

	public String getStringFromPosition(int pos, Object array)
	{
		return "" + Array.get(array, pos);
	}

	/**
	 * Every value maps to row 0.
	 */
	public int[] getPositionsFromArray(Object array)
	{
		return new int[((Object[])array).length];
	}

	/**
	 * Strings are not parsed; the result holds one null per input.
	 */
	public Object getValuesFromString(String[] input) throws Exception
	{
        return new Object[input.length];
	}

	public byte compare(Object values, double value, boolean bGreater)
	{
		return 0;
	}    

    /**
     * Depends on the length of the fully qualified class name, so renaming the class or package
     * changes it.
     */
    static final long serialVersionUID = 3559574 + ColumnUnsortable.class.getName().length();
}
