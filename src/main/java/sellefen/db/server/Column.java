package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import java.lang.reflect.Field;

/**
 * Column abstract class to implement it for each data type. An object of this
 * class will contain all values (of objects) for this field.
 * 
 * @see ColumnSortable
 */
public abstract class Column implements IColumn {
  /**
   * Class name length plus a constant: 23 + 6345434 = 6345457. Renaming the class or package
   * changes this ID and breaks reading of existing serialized instances.
   */
  static final long serialVersionUID = "sellefen.db.server.Column".length() + 6345434;

  // to get fieldname for error exception
  protected transient Field field;

  /**
   * Deserialization resets all transient fields, so init must run again before any add, update,
   * delete or transaction call.
   */
  private transient Database db;

  // To have rollback functionality
  private transient VectorOfObjects vecRollbackDeletePositions;
  /**
   * Filled by updateValues with the positions and the values they held before the update; both
   * lists grow in step.
   */
  private transient VectorOfObjects vecRollbackUpdatePositions;
  private transient VectorOfObjects vecRollbackUpdateValues;

  /**
   * Filled by delete with the deleted positions and their values, which are added back on
   * rollback.
   */
  private transient VectorOfObjects vecRollbackAddPositions;
  private transient VectorOfObjects vecRollbackAddValues;

  // if array and sorted positions are not synchron
  private transient boolean bIsOutOfSync = false;

  /**
   * Init
   * 
   * @param field
   *          associated FieldField object of java Reflection
   * @param db
   *          the database of the column
   */
  protected void init(Field field, Database db) {
    this.field = field;
    this.db = db;
    vecRollbackDeletePositions = new VectorOfObjects();
    vecRollbackUpdatePositions = new VectorOfObjects();
    vecRollbackUpdateValues = new VectorOfObjects();
    vecRollbackAddPositions = new VectorOfObjects();
    vecRollbackAddValues = new VectorOfObjects();
  }

  @Override
  public IDatabase getDatabase() {
    return db;
  }

  /**
   * comits the transaction. Afterwards no rollback is possible
   */
  final void comitTransaction() {
    // Only clears the undo lists; the column data stays as it is.
    vecRollbackDeletePositions.clear();
    vecRollbackUpdatePositions.clear();
    vecRollbackUpdateValues.clear();
    vecRollbackAddPositions.clear();
    vecRollbackAddValues.clear();
  }

  /**
   * Throws exception message, that operation is not supported
   * 
   * @exception HandledException
   *              exception with message, that operation is not supported
   */
  protected void throwUnsupportedException() throws HandledException {
    throw new HandledException("Operation not supported: " + field.getName());
  }

  /**
   * Rollback. Used for transactions to revert all changes back to the last
   * comit
   * 
   */
  final void rollbackTransaction() {
    // Undoes deletes first by adding the saved values back at their old positions, removing them
    // first where an update put them back already.
    for (int i = 0; i < vecRollbackAddPositions.size(); i++) {
      delete((int[]) vecRollbackAddPositions.elementAt(i));
      addValuesFromArray(vecRollbackAddValues.elementAt(i), (int[]) vecRollbackAddPositions.elementAt(i));
    }
    // Reverse order is important for latest changes first
    for (int i = vecRollbackUpdatePositions.size() - 1; i > -1; i--) {
      // Applying newest first leaves the oldest saved value in place when a position was updated
      // more than once.
      updateValues(vecRollbackUpdateValues.elementAt(i), (int[]) vecRollbackUpdatePositions.elementAt(i));
    }
    for (int i = 0; i < vecRollbackDeletePositions.size(); i++) {
      // Positions added within the transaction are deleted last.
      delete((int[]) vecRollbackDeletePositions.elementAt(i));
    }
    // Clears the undo lists, so a second rollback without new changes does nothing.
    comitTransaction();
  }

  /**
   * Adds values from object array
   * 
   * @param values
   *          the array of the data type with values
   * @param positions
   *          array of positions in which the values should be added to
   */
  @Override
  public void addValuesFromArray(Object values, int[] positions) {
    // Empty input records nothing and does not mark the database changed. Undoing an add is a
    // delete, so the positions are stored for delete on rollback.
    if (positions.length > 0 && db != null) {
      if (db.isInTransaction()) {
        vecRollbackDeletePositions.addElement(positions);
      }
      db.setDbChanged();

    }
  }

  /**
   * Updates values in the positions. Usually values and positions have the same
   * size
   * 
   * @param values
   *          the array of the data type with values
   * @param positions
   *          array of positions in which the values should be inserted to
   */
  public void updateValues(Object values, int[] positions) {
    // Subclasses must call this before overwriting, because the saved values are read from the
    // current array. Requires init to have set db.
    if (positions.length > 0) {
      if (db.isInTransaction()) {
        vecRollbackUpdatePositions.addElement(positions);
        vecRollbackUpdateValues.addElement(getArrayFromPositions(positions));
      }
      db.setDbChanged();
    }
  }

  @Override
  public void delete(int[] delPositions) {
    if (delPositions.length > 0) {
      if (db.isInTransaction()) {
        // Values are taken from the current array, so subclasses must call this before changing
        // the data.
        vecRollbackAddPositions.addElement(delPositions);
        vecRollbackAddValues.addElement(getArrayFromPositions(delPositions));
      }
      db.setDbChanged();
    }
  }

  /**
   * Sets flag, that array values and sorted positions are out of
   * synchronization after adding new objects
   * 
   * @param bIsOutOfSync
   *          flag, that array values and sorted positions are out of
   *          synchronization after adding new objects
   */
  public void setOutOfSynchronization(boolean bIsOutOfSync) {
    this.bIsOutOfSync = bIsOutOfSync;
  }

  /**
   * Returns flag, that array values and sorted positions are out of
   * synchronization after adding new objects
   * 
   * @return flag, that array values and sorted positions are out of
   *         synchronization after adding new objects
   */
  public boolean getOutOfSynchronization() {
    return bIsOutOfSync;
  }

  /**
   * Empties array.
   * 
   * @param posToEmpty
   *          positions to empty
   */
  protected abstract void emptyArray(int[] posToEmpty);

  /**
   * Returns the values array
   * 
   * @return values array
   */
  protected abstract Object getArray();

  public String check() {
    return "";
  }

  /**
   * Returns unique values (positions) for sorted input
   * 
   * @param positions
   *          sorted input positions
   * @return unique values (positions) for sorted input
   */
  public int[] getUniquePos(int[] positions) {
    // Fewer than two positions cannot hold duplicates; the same array is returned.
    if (positions.length < 2) {
      return positions;
    }
    VectorOfIntegers vec = new VectorOfIntegers();
    for (int i = 0; i < positions.length; i++) {
      // Compares values, not position numbers, and keeps the first position of each run of equal
      // values, so input must be sorted by this column. Example: positions [4, 7, 2] holding
      // false, false, true give [4, 2].
      if (i == 0 || compare(positions[i], positions[i - 1]) != 0) {
        vec.add(positions[i]);
      }
    }
    return vec.getArray();
  }

  /**
   * Returns fieldname of the java field
   * 
   * @return fieldname
   */
  public String getFieldName() {
    return field != null ? field.getName() : "";
  }

  /**
   * Returns fieldname
   * 
   * @return fieldname
   */
  public String toString() {
    // Gives SimpleClassName.fieldName, or an empty string when no database is set.
    return getDatabase() != null
        ? Compiler.getSimpleClassName(getDatabase().getClassOfObjects()) + "." + getFieldName() : "";
  }

  /**
   * Gets string of value in position
   * 
   * @param position
   *          position
   * @return the string for the value of the value in the position
   */
  @Override
  public String getStringFromPosition(int position) {
    // Positions the database does not report as existing give an empty string instead of reading
    // the array.
    return db.isPositionExisting(position) ? getStringFromPosition(position, getArray()) : "";
  }

  public final byte compare(int i1, int i2) {
    // Returns -1, 1 or 0 by comparing two positions of this same column.
    return isSmaller(i1, this, i2) ? (byte) -1 : isGreater(i1, this, i2) ? (byte) 1 : (byte) 0;
  }

  /**
   * Gets sum of values in the positions
   * 
   * @param positions
   *          positions
   * @exception HandledException
   *              sum not supported
   */
  public double getSum(int[] positions) throws HandledException {
    throw new HandledException("Sum not supported");
  }

  /**
   * Gets strings of values in positions
   * 
   * @param positions
   *          positions
   * @return strings of values in positions
   */
  public String[] getStringsFromPositions(int[] positions) {
    String[] array = new String[positions.length];
    for (int i = 0; i < array.length; i++) {
      array[i] = getStringFromPosition(positions[i]);
    }
    return array;
  }

  public final Object getArrayFromPositions(int[] positions) {
    return getArrayFromPositions(positions, getArray());
  }

  /**
   * Writes values of array into the field of the objects
   * 
   * @param objects
   *          objects array
   */
  public abstract void writeValuesToObjects(Object array, Object[] objects) throws Exception;

  /**
   * @see IColumn#writeValuesFromString(Object,String)
   */
  public abstract void writeValuesFromString(Object array, String value) throws Exception;

  public abstract void setArraySize(int size);

  public abstract int[] searchPositions(Object value, String operator, int[] positions,
      VectorOfIntegers.FixedArrayOfIntegers vecToFill) throws Exception;

  public abstract int[] searchPositions(Object value, String operator, int[] positions) throws Exception;

  public abstract int[] searchPositions(Object value, String operator) throws Exception;

  public abstract Object readArrayFromObjects(Object[] objects) throws Exception;

  public abstract boolean isSmaller(int serverposition, IColumn column, int clientPosition);

  public abstract boolean isGreater(int serverPosition, IColumn column, int clientPosition);

  public abstract byte compare(Object values, double value, boolean bGreater);

  public abstract boolean[] areDefaultValues(Object array);

  public abstract Object getValuesFromString(String[] values) throws Exception;

  public abstract String getStringFromPosition(int position, Object array);

  public abstract int[] getSortedIndexes(int[] positions) throws Exception;

  public abstract int[] getPositionsFromArray(Object objectWithValues);

  public abstract int getPositionFromString(String value) throws Exception;

  public abstract Object getArrayFromPositions(int[] positions, Object array);

}
