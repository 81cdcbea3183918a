package sellefen.db.client;

import sellefen.util.HandledException;
import sellefen.util.IArrayFormatter;
import sellefen.util.VectorOfIntegers;

import java.io.Serializable;

/** A column of a database */
public interface IColumn extends Serializable, IArrayFormatter {
/**
 * Results of compare: smaller, equal and greater.
 */
static final byte COMPARE_SMALLER =-1,COMPARE_EQUALS=0,COMPARE_GREATER=1;
/** reads the column's field values from the pojos */
public Object readArrayFromObjects( Object[] obs)throws Exception ;
/** sets the column's data to the pojo fields */
public void writeValuesToObjects(Object pojo, Object[] fromField) throws Exception;
public void delete(int[] posToDelete);
public void updateValues(Object pojoArray, int[] pojosToUse);
void addValuesFromArray (Object pojoArray, int[] pojosToUse);
public boolean[] areDefaultValues(Object pojoArray);
/** generic way of searching for an object of the same type, if set */
public int[] searchPositions(Object pojoArray, String searchCriteria) throws Exception;
public int[] searchPositions(Object pojoArray, String searchCriteria, int[] in) throws Exception;
public int[] searchPositions(Object pojoArray, String searchCriteria, int[] in,
	VectorOfIntegers.FixedArrayOfIntegers vecUse) throws Exception;
/** returns the given positions sorted by this column */
public int[] getSortedIndexes(final int[] positions) throws Exception;
/** returns the values at the given positions as an array */
public Object getArrayFromPositions(int[] positions);
public int[] getPositionsFromArray(Object pojoArray);

/** returns the value at the position as string */
public String getStringFromPosition(int i);
public String[] getStringsFromPositions(int[] pos);
public void setArraySize(int size);
public IDatabase getDatabase();
/** writes the value given as string to the pojo */
public void writeValuesFromString(Object pojoArrayEntry,String sw)throws Exception;
/** returns the position of the value given as string */
public int getPositionFromString(String sw)throws Exception;
public void setOutOfSynchronization(boolean outOfSyncs);
public boolean getOutOfSynchronization();
/**
 * Returns one of the COMPARE_ constants for the values at the two positions of this column.
 */
public byte compare(int pos1, int pos2);
/**
 * Compares a value of this column with a value of another column.
 */
public boolean isGreater(int posLocal, IColumn remote, int posRemote);
public boolean isSmaller(int posLocal, IColumn remote, int posRemote);
/**
 * Returns one of the COMPARE_ constants.
 */
public byte compare(Object searching , double value , boolean bGreater);
	/** returns the values of the column parsed from the strings */
public Object getValuesFromString(final String[] values) throws Exception;
	/** returns the positions with unique values */
public int[] getUniquePos(final int[] pos);
/** returns the field name */
public String getFieldName();
/** returns the sum of the values at the positions */
public double getSum(int[] positionsOfColumns) throws HandledException;
Object getArrayFromPositions(int[] indexes, Object pojo);
}
