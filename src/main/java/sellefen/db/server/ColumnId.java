/*
 * Treats each row's position as its id, so no values are stored: writes, deletes, sizing and
 * emptying do nothing, and reads hand back the positions. Searches ask the database instead, using
 * an existence check for '=', the cached existing positions for '>' and '<', and
 * getUniqueExistingPositions for several ids. getSortedIndexes ranks a list of positions with a
 * counting sort over the database's shared temp array, while holding the database's
 * synchronization object.
 */
package sellefen.db.server;

import sellefen.util.VectorOfIntegers;

public class ColumnId extends ColumnInt
{
    
    /**
     * Field name reported when no field is bound.
     */
    public static final String ID_FIELD_NAME = "iId";
    
    public ColumnId()
    {
    }
    
    public void addValuesFromArray(Object values, int [] positions)
    {
        // id values are the positions themselves, nothing is stored
    }
    
    public void updateValues(Object values, int [] positions)
    {
        // id values are the positions themselves, nothing is stored
    }
    
    public int[] searchPositions(Object value, String sOperator,
            int[] baseArray, VectorOfIntegers.FixedArrayOfIntegers tmpVec)
            throws Exception
    {
        int[] intValues = (int[]) value;
        int[] positions = null;

        if (intValues.length == 0)
            return new int [0];
        
        if (intValues.length == 1)
        {
            if (sOperator.equals("="))
            {
                // An '=' search gives the id itself, and only when that position exists in the
                // database.
                if (getDatabase().isPositionExisting(intValues[0]))
                    positions = new int[] { intValues[0] };
            }
            else
            {
                // The cached positions are searched with binary search, and getMaxValue treats the
                // last one as the largest, so they are expected in ascending order.
                int[] cachedPositions = ((Database) getDatabase()).getCachedExistingPositions();
                if (cachedPositions.length > 0)
                {
                    int startIndex = 0;
                    int endIndex = cachedPositions.length;
                    if (sOperator.equals(">"))
                        startIndex = sortable.getPosition(cachedPositions,
                                intValues[0] + 1, 0, cachedPositions.length);
                    else if (sOperator.equals("<"))
                        endIndex = sortable.getPosition(cachedPositions,
                                intValues[0], 0, cachedPositions.length);
                    else
                        throwUnsupportedException();

                    // Copies the slice, so the cached array itself is not returned.
                    positions = new int[endIndex - startIndex];
                    System.arraycopy(cachedPositions, startIndex, positions, 0,
                            positions.length);

                }
            }
            return positions != null ? positions : new int[0];
        }
        else
            positions = getDatabase().getUniqueExistingPositions(intValues);
        return positions;
    }
    
    public int getValue(int position)
    {
        return position;
    }
    
    public Object getArrayFromPositions(int[] positions, Object allPositions)
    {
        // The id values are the positions, so the same array is returned.
        return positions;
    }
    
    public String getStringFromPosition(int position)
    {
        // Positions that no longer exist format as an empty string.
        return getDatabase().isPositionExisting(position) ?
            String.valueOf(position) : "";
    }
    
    public void setArraySize(int nSize)
    {    
    }
    
    public int getMaxValue()
    {
        int [] cachedPositions = ((Database)getDatabase()).getCachedExistingPositions();
        // Gives 0 when there are no existing positions.
        return cachedPositions.length > 0 ? cachedPositions[cachedPositions.length - 1] : 0;
    }
    
    public int[] getPositionsFromArray(Object arrayObject)
    {
        return (int [])arrayObject;
    }
    
    public int getPositionFromString(String sValue) throws Exception
    {
        return getInt(sValue);
    }
    
    private int getInt(String sInteger) throws Exception
    {
        // Strings rejected by Compiler.isSet map to id 0.
        return sellefen.util.Compiler.isSet(sInteger) ? Integer.parseInt(sInteger) : 0;
    }
    
    public Object getValuesFromString(String[] sValues) throws Exception
    {
        int [] values = new int[sValues.length];
        for(int n = 0; n < sValues.length; ++n)
            values[n] = getInt(sValues[n]);
        return values;
    }

    protected void emptyArray(int[] positions)
    {
    }
    
    public String check()
    {
        return "";
    }

    public void delete(int[] sortedPositions)
    {
    }
    
    public final int[] getAllSortedPositions()
    {
        return getSortedIndexes(((Database)getDatabase()).getCachedExistingPositions());
    }
    
    public final int[] getSortedIndexes(int [] positions)
    {
        // Zero or one position needs no ranking, so the result is an all-zero array of that
        // length.
        if(positions.length < 2)
            return new int[positions.length];
        
        int [] sortedPositions = new int[positions.length];
        // The temp array is shared across the database, so marking and restoring happen under its
        // lock.
        synchronized(getDatabase().getSynchronizationObject())
        {
            Database db = (Database)getDatabase();
            int [] markAray = db.getTempArray(); 
            int mark = db.getTempId();
            try
            {
                // Each slot ends up as mark plus the number of times its position occurs. The scan
                // below counts only slots above mark, so slots of unlisted positions must not
                // exceed mark, and every position must index inside the temp array.
                for(int n = 0; n < positions.length; ++n)
                    markAray[positions[n]] = mark;
            
                for(int n = 0; n < positions.length; ++n)
                    ++markAray[positions[n]];
                
                int index = 0, count = 0;
                // Turns the counts into starting ranks in ascending position order.
                for(int n = 0; n < markAray.length; ++n)
                {
                    if(markAray[n] > mark)
                    {
                        index = count;
                        count += markAray[n] - mark;
                        markAray[n] = index;
                    }
                }
                
                int [] tmpArray = new int[positions.length];
                for(int n = 0; n < positions.length; ++n)
                {
                    int value = markAray[positions[n]];
                    // tmpArray counts how many entries have already taken each starting rank, so
                    // equal positions get consecutive ranks in input order. Example: {7,3,7} gives
                    // {1,0,2}.
                    sortedPositions[n] = value + tmpArray[value]++;
                }
            }
            finally
            {
                // Puts every touched slot back to mark, including when an exception occurs.
                for(int n = 0; n < positions.length; ++n)
                    markAray[positions[n]] = mark;
            }
            return sortedPositions;
        }
    }
    
    public String getFieldName()
    {
        // Uses the bound field's name when there is one, otherwise ID_FIELD_NAME.
        return field != null ? field.getName() : ID_FIELD_NAME;
    }
    
    /**
     * Depends on the fully qualified class name's length.
     */
    static final long serialVersionUID = 43486871L + ColumnId.class.getName().length();
}
