/*
 * Declares what a database of objects of one class offers its clients: adding, deleting, updating,
 * searching, sorting and reading records addressed by int positions, along with timestamps, a
 * listener, transactioned classes and a synchronization object. The nested Factory finds such a
 * database in one of two ways. By class, it goes through RMIDatabaseProvider. By name, it matches
 * each database's object class under its full name and under the name Compiler.getSimpleClassName
 * returns, caching both in a static map.
 */
package sellefen.db.client;

import sellefen.db.server.Database;
import sellefen.db.server.RMIDatabaseProvider;
import sellefen.util.Compiler;
import sellefen.util.HandledException;

import java.util.Hashtable;

/**
 * Interface to connec two the databases
 */
public interface IDatabase {

  /**
   * Yields the class whose instances this database holds; the Factory's name lookup is keyed on
   * this class.
   */
  public Class getClassOfObjects();

  public int[] getExistingPositions();

  public void addAsynchron(Object[] objects);

  public int addObject(Object object) throws Exception;

  public int[] add(Object[] objects) throws Exception;

  public void add(Object[] objects, int[] positions) throws Exception;

  public void delete(int[] positions) throws Exception;

  public void updateTimestamps(int[] positions);

  public int[] getUniqueExistingPositions(int[] positions);

  public boolean isPositionExisting(int pos);

  public void update(Object values, int[] positions, String fieldName) throws Exception;

  public void updateArray(Object[] values, int[] positions, String fieldName) throws Exception;

  public Object getObject(int position) throws Exception;

  public Object[] getObjects(int[] positions) throws Exception;

  public Object getObjectsWithTimestamps(int[] positions) throws Exception;

  public int[] search(Object object) throws Exception;

  public int[] search(Object value, String field, String operator) throws Exception;

  public int[] search(Hashtable hastValueAndField) throws Exception;

  public Object searchAsObject(Hashtable hastValueAndField) throws Exception;

  public int[] getSortedPositions(int[] positions, Hashtable htCondition) throws Exception;

  public IColumn getColumn(String fieldName);

  public int[] getTimeStamps(int[] positions);

  public int[] mergePositions(int[] positions, int[] positions2, boolean bAddPositions);

  public void setListener(IDatabaseListener listener);

  public IDatabaseListener getListener();

  public int[] filterPositions(int[] positions, int[] positionsToFilter);

  public int getMaxSize();

  public int size();

  public Hashtable getColumnNamesWithValues(int[] positions, boolean bIncludeArrays);

  public long getLastChanged();

  public IDatabase getParentDatabase();

  public void addTransactionedClass(Class clazz) throws Exception;

  public Object getSynchronizationObject();

  public int[] getSortedPositions(int[] position, String orderBy) throws Exception;

  public void reorganizePositions(int[] oldPositions, int[] newPositions) throws Exception;

  public Object getArrayFromPositions(String fieldName, int[] positions);

  public int[] addSilent(Hashtable hasValues) throws Exception;

  public int[] getChangedPositions(int timestamp, boolean bIsAdd);

  /**
   * Factory to get database by external key
   *
   */
  static public final class Factory {

    /**
     * Holds each database twice, under its full class name and under its simple name. If two
     * classes share a simple name, the database that comes later in Database.getAllDatabases takes
     * that key.
     */
    private final static Hashtable htClassNameWithDatabase = new Hashtable();

    public static IDatabase getDatabase(Class c) throws Exception {
      // The provider's result is cast, so anything that is not an IDatabase fails with a
      // ClassCastException.
      return (IDatabase) RMIDatabaseProvider.getDatabase(c);
    }

    /**
     * Get database by external key
     * 
     * @param tableName
     *          table of key
     * @return the database for key
     */
    public static IDatabase getDatabase(String tableName) throws Exception {
      // The map is refilled whenever the name is not in it, so databases created after an
      // earlier call are found too.
      if (!htClassNameWithDatabase.containsKey(tableName)) {
        // All databases are rescanned on each miss, so looking up an unknown name repeats the full
        // scan every time before it fails.
        IDatabase[] databases = Database.getAllDatabases();
        for (int i = 0; i < databases.length; i++) {
          htClassNameWithDatabase.put(databases[i].getClassOfObjects().getName(), databases[i]);
          htClassNameWithDatabase.put(Compiler.getSimpleClassName(databases[i].getClassOfObjects()), databases[i]);
        }
      }
      // A name still absent after the refill matches no database class; the caller gets a
      // HandledException naming the table.
      IDatabase db = (IDatabase) htClassNameWithDatabase.get(tableName);
      if (db == null) {
        throw new HandledException("Table not found: " + tableName);
      }
      return db;
    }

  }

}
