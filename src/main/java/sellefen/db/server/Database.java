/*
 * Keeps the saveable fields of one class's objects column by column, indexed by int positions,
 * with one Database per class name created lazily through getDatabase and kept in a static
 * registry. The sign of each vecTimeStamps entry tells whether a position holds an object, is free
 * and carries its deletion time, or is reserved for another database, while arChangeTime records
 * when each position last changed for deltas and synchronization. Adds, updates and deletes run
 * under a lock shared with the parent database and with linked transaction databases, record
 * rollback timestamps and notify listeners. A periodic task drains queued adds and writes either
 * the whole database with rotated backups or a numbered delta into the transient folder, which the
 * constructor merges on load. The nested DatabaseSynchronizer exchanges SynchronizationInfo
 * objects with a remote host through RMI calls.
 */
package sellefen.db.server;

import sellefen.as.client.ConnectionToServer;
import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.db.client.IDatabaseListener;
import sellefen.db.server.sortable.SortableInt;
import sellefen.rmi.client.IRMIClient;
import sellefen.rmi.client.RMIClient;
import sellefen.rmi.server.RMIServlet;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.IPersistentParent;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ObjectSerializer;
import sellefen.util.StackOfIntegers;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipInputStream;

/**
 * Stores the saveable fields of the objects of one class column-wise and saves them compressed and encoded
 * to a file in the db-directory relative to Compiler.HOME_PATH. Changes are written periodically to a transient
 * folder, which is merged on loading, and the whole database is written from time to time.
 * @see sellefen.db.client.IDatabase
 */
public final class Database implements IDatabase {
    /**
     * User name that the four-argument synchronizeDatabases overload passes to the RMI client when
     * the caller gives only a password.
     */
    public static final String DB_SYNCHRONIZER = "SYS_DB_SYNCHRONIZER";

    /**
     * the file the database is saved to
     * */
    private final transient String               sBaseFileName;

    /**
     * all columns with the field-name as key
     */
    private final transient Hashtable            htColumnNamesWithColumn      = new Hashtable();

    /**
     * the timestamp (seconds) of every position. Position 0 is never used.
     * A value > 0 means the position is filled, a value <= 0 means the position is free (negated time of deletion).
     * Values below RESERVED_LIMIT mark positions reserved for another database.
     **/
    private transient VectorOfIntegers            vecTimeStamps = new VectorOfIntegers();

    /**
     * the time in seconds of the last change of every position
     */
    private transient int[]                      arChangeTime       = new int[0];

    /**
     * the class of the stored objects
     */
    private final transient Class                classOfObjects;

    /**
     * the class-name of classOfObjects
     */
    private final transient String               sClassOfObjects;

    /**
     * @see sellefen.db.client.IDatabaseListener
     */
    private transient IDatabaseListener          listener                  = null;

    /**
     * the time in millis of first change after loading or saving data
     */
    private transient long                       lUnsavedSinceTime         = 0;

    /**
     * the time in millis of last change 
     */
    private transient long                       lLastChangedTime          = System.currentTimeMillis();

    /**
     * the time in millis of the last usage, used to decide when the whole database is written
     */
    private transient long                       lLastUsedTime             = 0;

    /**
     * a temporary array to store positions
     */
    private transient int[]                      temporaryArray            = {};

    /**
     * the id written to temporaryArray to mark positions, so the array doesn't need to be cleared
     */
    private transient int                        iNextTempId               = 0;

    /**
     * the cached positions, where data is set
     */
    private transient int[]                      tempExistingPositions     = null;

    /**
     * true while a delete is running, so nested deletes don't reset the deleting positions
     */
    private transient boolean                    bIsInDelete               = false;

    /**
     * the positions deleted by the running delete, so nested deletes of the listener skip them
     */
    private transient VectorOfIntegers           vecDeletingPositions      = new VectorOfIntegers();

    /**
     * if classOfObject extends another object only the declared fields are stored here. The parent-database is stored here
     * and used to add/remove/get entries of the parent-columns.
     */
    private transient Database                   parentDb                  = null;

    /**
     * the object used for synchronization. A child-db uses the synchronization object of the parent,
     * transactioned databases share one. Without parent and transactions it is this.
     */
    private transient Object                     synchronisationObject     = null;

    /**
     * the positions whose timestamps are restored on rollback
     */
    private transient VectorOfIntegers           vecRollbackTimestampPositions = new VectorOfIntegers();

    /**
     * the timestamps restored on rollback
     */
    private transient VectorOfIntegers           vecRollbackTimestampValues = new VectorOfIntegers();

    /**
     * positions reserved for this database by the main server.
     * If reservation is required, new objects can only be added at these positions.
     */
    private transient StackOfIntegers            stReservedFromRemotePos;

    /**
     * true if new positions must be taken from stReservedFromRemotePos
     */
    private transient boolean                    bReserveRequired          = false;

    /**
     * positions reserved by the running add, so they are not reserved twice
     */
    private transient int[]                      arTempReservedPos         = null;

    /**
     * Suffix appended to the database directory to name the backup folder in getBackupFileNames,
     * and to the folder name of the daily backups written in backup mode.
     */
    public final static String                   BACKUP_ENDING = "Backup";
    /**
     * Shared scratch buffer for building position arrays. checkTempSize must run before each use,
     * because it resets or reallocates the buffer, and the result is taken with getArray once
     * filling ends. Its content stays valid only until the next checkTempSize call, so it is used
     * under the synchronization object.
     */
    private VectorOfIntegers.FixedArrayOfIntegers farTemp = new VectorOfIntegers.FixedArrayOfIntegers(0);
    /**
     * Timestamps below this value mark reserved positions. A position reserved for database id 5
     * stores RESERVED_LIMIT - 5 = -2000000005, and getReserverDatabaseId computes RESERVED_LIMIT -
     * (-2000000005) = 5 again. Because isReserved uses a strict comparison, id 0 would store
     * exactly RESERVED_LIMIT and not count as reserved, which is why reservePositionsForAdd marks
     * positions only for ids above 0.
     */
    private static final int RESERVED_LIMIT = -2000000000;
    

    /**
     * max allowed size for this database. 0 means the size is unlimited
     */
    private transient int                        iMaxAllowedSize           = 0;

    /**
     * true while writeToFile serializes the database, changes wait meanwhile
     */
    private transient boolean                    bWriteInProgress;

    /**
     * true while the changes for the transient file are collected, changes wait meanwhile
     */
    private transient boolean                    bWriteTransientInProgress;

    /**
     * true while writeToFile is running
     */
    private transient boolean                    bSavingInProgress;
    
    /**
     * the seconds after which unsaved changes cause writing the whole database. default is 60 sec
     */
    private transient static int                    iMaxSaveSec               = 60;

    /**
     * the seconds which must pass after deleting before the position can be reused.
     */
    private transient int                        iMinOverwriteSec           = 60*60;

    /**
     * the number of backup files (between 1 and 10)
     */
    public static int                              BACKUP_FILES_COUNT       = 3;

    /**
     * Column of the positions themselves, initialised in the constructor with no field. getColumn
     * returns it for "." and ColumnId.ID_FIELD_NAME, an order-by term ending in "." sorts through
     * it, and a criterion with an empty column name filters positions with it.
     */
    private transient ColumnId colId = new ColumnId();

    /**
     * Appended to sBaseFileName to name the folder that holds the numbered delta files written by
     * the periodic task and merged by the constructor.
     */
    private transient static final String            TRANSIENT_ENDING  = "_transient";

    /**
     * the time in seconds until which the changes are saved
     */
    private transient int                        iSavedUntil				   = ThreadsPool.currentTimeSeconds();
    /**
     * Number of the next delta file in the transient folder. writeToFile sets it back to 0; while
     * it is 0 the periodic task scans the folder for the highest existing number, so numbering
     * continues after a restart instead of overwriting older deltas.
     */
    private transient int iChangeNumber = 0;
    /**
     * Set for every loaded database by writeDatabasesToFiles(true). checkExited then throws in
     * reservePositionsForAdd, deleteSilent and updateIntern, and the periodic task stops saving.
     */
    private transient boolean bIsExited;
	/**
	 * Queue of objects passed to addAsynchron. The periodic task empties it with popArray under a
	 * lock on the vector itself and adds the objects in one call.
	 */
	private final transient VectorOfObjects vecToAdd = new VectorOfObjects();

	/**
	 * Set while writeDatabasesToFiles loops over the registry, so a second call made meanwhile
	 * returns without writing anything.
	 */
	private static boolean bWriteFilesInProgress = false;
	/**
	 * Databases linked by addTransactionedClass, keyed by class. When this table is not empty,
	 * add, delete and updateArray start a transaction that also covers the linked databases and
	 * commit or roll it back at the end.
	 */
	private transient Hashtable htTransactionDatabases = new Hashtable();
	/**
	 * True between startTransaction and comitTransaction or rollbackTransaction; while it is set,
	 * deleteSilent and updateTimestamps record the old timestamps for rollback.
	 */
	private transient boolean bIsInTransaction;

    /**
     * Registry of every loaded database keyed by the full class name; getDatabase fills it, and
     * the static save, reservation and synchronization code iterates over it.
     */
    private static transient Hashtable                  htClassnameWithLoadedDatabase = new Hashtable();
    /**
     * Directory below Compiler.HOME_PATH, written with dots that are turned into the platform
     * separator, so the default becomes db/base_db on a system using '/'.
     */
    private static String sDbDirectory = "db.base_db".replace('.', File.separatorChar);

    /**
     * Returns the registered Database for the class or builds it. The first lookup runs without a
     * lock; the second lookup inside a lock on the Class object stops two threads from loading the
     * same class twice while different classes load in parallel. A child database's constructor
     * calls this for its superclass, so the parent is registered first. The new instance is
     * registered only after its constructor returns, so a constructor that throws leaves nothing
     * in the registry and the next call tries again.
     */
    static Database getDatabase(Class oClass) throws Exception {
    	Object oDatabase = htClassnameWithLoadedDatabase.get(oClass.getName());
    	if (oDatabase == null) {
    		// double-checked, so every class is loaded only once
    		synchronized (oClass) {
            	oDatabase = htClassnameWithLoadedDatabase.get(oClass.getName());
            	if (oDatabase == null) {
            		oDatabase = new Database(oClass);
            		htClassnameWithLoadedDatabase.put(oClass.getName(), oDatabase);
            	}
    		}
    	}
    	return ((Database)oDatabase);
    }
	/**
	 * @see sellefen.db.client.IDatabase#getClassOfObjects()
	 */
	public Class getClassOfObjects() {
		return classOfObjects;
	}    
    /**
     * Regular save of every database with changes; shutdown handling is off.
     */
    static public void writeDatabasesToFiles() throws Exception {
    	writeDatabasesToFiles(false);
	}

    /**
     * saves all databases to files, on shutdown further changes are refused
     * @param bIsShutdown
     * @throws Exception
     */
    static public void writeDatabasesToFiles(boolean bIsShutdown) throws Exception {
    	// On shutdown every database is first marked exited under its own lock, so a change
    	// holding that lock finishes before the flag is set and later changes throw before the
    	// final write starts.
    	if (bIsShutdown) {
    		Enumeration enumDatabases = htClassnameWithLoadedDatabase.elements();
            while (enumDatabases.hasMoreElements() == true) {
            	Database db = (Database) enumDatabases.nextElement();
            	synchronized (db.getSynchronizationObject()) {
            		db.bIsExited = true;
            	}
            }
    	}
    	// The loop writes every loaded database in registry order; writeToFile does nothing for
    	// databases without unsaved changes. The flag is cleared in finally so a failing write
    	// doesn't block later saves.
    	if (bWriteFilesInProgress == false) {
        	bWriteFilesInProgress = true;
        	try {
	            Enumeration enumDatabases = htClassnameWithLoadedDatabase.elements();
	            while (enumDatabases.hasMoreElements() == true) {
	            	((Database) enumDatabases.nextElement()).writeToFile();
	            }
        	} finally {
        		bWriteFilesInProgress = false;
        	}
    	}
	}
	/**
	 * returns all loaded databases. This is not intended for developer, just to check the database-handling
	 * @return
	 * @throws Exception
	 */
	static public IDatabase[] getAllDatabases() throws Exception {
		// Copies the registry values into a new array, so the caller gets a snapshot that later
		// loads don't change.
		VectorOfObjects vecDatabases = new VectorOfObjects();
		Enumeration enumDatabases = htClassnameWithLoadedDatabase.elements();
		while (enumDatabases.hasMoreElements()) {
			vecDatabases.addElement(enumDatabases.nextElement());
		}
		IDatabase[] arDatabases = new IDatabase[vecDatabases.size()];
		System.arraycopy(vecDatabases.getArray(), 0, arDatabases, 0, arDatabases.length);
		return arDatabases;
	}
    /**
     * Serialises the whole database into one file. It waits for another save, and only if there
     * are unsaved changes it raises bWriteInProgress so changes wait, trims trailing unused
     * positions, zips every column and the system entries in parallel, then writes a count header
     * followed by one object stream per entry. The bytes pass through ConnectionToServer.ende, the
     * current file is moved into a backup slot, the new file is written and the transient deltas
     * are dropped.
     */
    private void writeToFile() throws Exception {
    	try {
			// Waits while another writeToFile of this database runs, polling every 50 ms; because
			// the catch sits outside the loop, an interrupt ends the waiting early.
			while (this.bSavingInProgress == true) {
				Thread.sleep(50);
			}
    	} catch (Exception ex) {
    	}
    	// lUnsavedSinceTime is above 0 only when setDbChanged ran since the last load or write, so
    	// a database without changes is not rewritten.
    	if (this.lUnsavedSinceTime > 0) {
    		this.bSavingInProgress = true;
    		try {
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			// Raising the flag while holding the lock means no change holding it is half done
    			// when serialising starts; later changes poll the flag in
    			// getSynchronizationObjectForChange for up to 60 seconds.
    			synchronized (this.getSynchronizationObject()) {
    				this.bWriteInProgress = true;
    			}
        		long lMillisAtStart = ThreadsPool.currentTimeMillis();
    			try {
        			// Cleared before serialising starts, so a change that slips in during the
        			// write sets it again through setDbChanged and is saved next time.
        			this.lUnsavedSinceTime = 0;
	                this.setDbUsed();
	                this.addLog("w");
	                int iLastUsedTimeStamp = 0;
	                // Finds the last position whose timestamp is not 0; deleted positions hold
	                // negative times and are kept so their deletion times survive. Example: stamps
	                // [0, 5, 0, -7, 0, 0] give index 3, so after the increment the vector and
	                // every column shrink to size 4. With no used position the size becomes 1,
	                // keeping position 0.
	                for (int iTimeStamp = 0; iTimeStamp < this.vecTimeStamps.size() ; iTimeStamp++) {
	                	if (this.vecTimeStamps.elementAt(iTimeStamp) != 0) {
	                    	iLastUsedTimeStamp = iTimeStamp;
	                	}
	                }
	                iLastUsedTimeStamp++;
	                if (iLastUsedTimeStamp < this.vecTimeStamps.size()) {
	                	this.vecTimeStamps.setSize(iLastUsedTimeStamp);
			        	Enumeration enumColumns = this.htColumnNamesWithColumn.elements();
			            while (enumColumns.hasMoreElements() == true) {
			            	((IColumn)enumColumns.nextElement()).setArraySize(iLastUsedTimeStamp);
			            }
	                }
			    	// Each column becomes an entry {field name, column}; the names "sys info" and
			    	// "sys reserved" are the keys readFile recognises for the timestamps and the
			    	// reservation stack.
			    	Enumeration enumColumns = this.htColumnNamesWithColumn.keys();
			    	Vector vecToWrite = new Vector();
			        while (enumColumns.hasMoreElements() == true) {
			        	String sColumnName = (String) enumColumns.nextElement();
			        	vecToWrite.addElement(new Object[]{sColumnName, this.htColumnNamesWithColumn.get(sColumnName)});
			        }
			        vecToWrite.addElement(new Object[]{"sys info", this.vecTimeStamps});
			        // The reservation stack is saved only while reservation is required; otherwise
			        // it is left out of the file and is null after the next load.
			        if (stReservedFromRemotePos != null && bReserveRequired == true) {
			        	vecToWrite.addElement(new Object[]{"sys reserved", stReservedFromRemotePos});
			        }
			        // The file starts with its own object stream holding the entry count, flushed
			        // before any entry so readFile can read the count and then open one stream per
			        // entry.
			        ObjectOutputStream oos = new ObjectOutputStream(baos);
        			oos.writeInt(vecToWrite.size());
    				oos.flush();
		            // Each entry is zipped by a task handed to ThreadsPool.runOnes. The finally
		            // block increments arCount under a lock on arCount whether zipping worked or
		            // not, so the polling loop below knows when every task ended; an Exception is
		            // stored in arEx and rethrown afterwards, while an Error is rethrown in the
		            // worker.
		            final byte[][] arElementBytes = new byte[vecToWrite.size()][];
					final int[] arCount = new int[1];
					final Exception[] arEx = new Exception[1];
					for (int iElementBytes = 0; iElementBytes < arElementBytes.length; iElementBytes++) {
			        	final int iIndex = iElementBytes;
			        	ThreadsPool.runOnes(new Runnable() {
									public void run() {
										try {
											arElementBytes[iIndex] = new ObjectSerializer().getZipped(vecToWrite.elementAt(iIndex));
										} catch (Throwable ex) {
											if (ex instanceof Error) {
												throw (Error) ex;
											}
											arEx[0] = (Exception) ex;
										} finally {
											synchronized (arCount) {
												arCount[0]++;
											}
										}
									}
				        });
					}
				    // Polls every 10 ms until every zip task has counted itself.
				    while (arCount[0] < arElementBytes.length) {
				        Thread.sleep(10);
				    }
				    if (arEx[0] != null) {
				    	throw arEx[0];
				    }
					// A slot still null means its task ended without bytes, for example through an
					// Error, so this stops before anything reaches the disk.
					for (int iElementBytes = 0; iElementBytes < arElementBytes.length; iElementBytes++) {
						if (arElementBytes[iElementBytes] == null) {
					    	this.throwException("Error writing");
						}
					}
					// The entries are no longer needed once zipped; clearing the vector lets the
					// columns' serialised copies be collected while the file bytes are built.
					vecToWrite.clear(); // clear to reduce memory
					// Each entry gets a fresh ObjectOutputStream with its own stream header,
					// matching readFile, which opens a new ObjectInputStream for every entry; the
					// slot is nulled right after writing to free memory.
					for (int iElementBytes = 0; iElementBytes < arElementBytes.length; iElementBytes++) {
			        	oos = new ObjectOutputStream(baos);
				        oos.writeObject(arElementBytes[iElementBytes]);
				        arElementBytes[iElementBytes] = null;
					}
			        oos.reset();
			        oos.flush();
				} finally {
					// Cleared in finally as soon as the byte snapshot exists, so changes can
					// continue while the files are rotated and written.
					bWriteInProgress = false;
				}
		        // The byte array holds the header and every zipped entry; the stream reference is
		        // dropped because only these bytes are used from here on.
		        byte[] baWritten = baos.toByteArray();
		        baos = null; // clear to reduce memory
		        File fileToSave = null;
		        // The whole byte array is passed to ConnectionToServer.ende together with the
		        // bytes of the Database class name; getInputStreams makes the same call when the
		        // first reading attempt fails.
		        ConnectionToServer.ende(baWritten, this.getClass().getName().getBytes());
		        // The file steps run under a lock on this database's file name string, so rotating
		        // the backups and writing the base file of the same database don't interleave.
		        synchronized (sBaseFileName) {
			        fileToSave = new File(sBaseFileName);
			        if (fileToSave.exists() == true) {
			        	// Picks the backup slot: the first slot with no file, otherwise the one
			        	// with the oldest modification time. Example with three slots: if slot 2
			        	// is missing it is used; if all exist with times 100, 50 and 80, slot 1 is
			        	// overwritten.
			        	int iIndexToUse = 0;
			        	long lLastModified = Long.MAX_VALUE;
			        	String[] arBackupFileNames = this.getBackupFileNames();
						for (int iBackupFileName = 0; iBackupFileName < arBackupFileNames.length; iBackupFileName++) {
							File fileAsBackup = new File(arBackupFileNames[iBackupFileName]);
							if (fileAsBackup.exists() == false) {
								iIndexToUse = iBackupFileName;
								break;
							} else if (fileAsBackup.lastModified() < lLastModified) {
								iIndexToUse = iBackupFileName;
								lLastModified = fileAsBackup.lastModified();
							}
						}
		        		fileToSave = new File(arBackupFileNames[iIndexToUse]);
		        		if (fileToSave.exists() == true) {
		        			fileToSave.delete();
		        		}
		        		File fileOriginal = new File(sBaseFileName);
		        		// The current file is moved into the chosen slot; if renaming fails, it is
		        		// copied there instead, and the base file is overwritten by the next line
		        		// either way.
		        		if (fileOriginal.renameTo(fileToSave) == false) {
			        		Compiler.copyFiles(sBaseFileName, arBackupFileNames[iIndexToUse]);
		        		}
			        }
			        // Writes the new full file, then calls writeFile for the transient path with
			        // null content; the deltas kept there are contained in the file just written.
			        Compiler.writeFile(sBaseFileName, baWritten);
			    	Compiler.writeFile(this.sBaseFileName + TRANSIENT_ENDING, null);
		        }
		        // Delta numbering restarts, and iSavedUntil becomes the second in which
		        // serialising began, so changes made during the write have change times at or
		        // after it and go into the next delta.
		        this.iChangeNumber = 0;
		        this.iSavedUntil = (int)(lMillisAtStart/1000);
		        this.checkDebug(lMillisAtStart);
    		} catch(Exception ex) {
   				System.out.println("Error writing " + this.classOfObjects.getName() + ": " + ex);
   				throw ex;
    		} finally {
    			bSavingInProgress = false;
    		}
    	}
    }
    
    /**
     * Builds the backup file paths: the directory of the base file with "Backup" appended, holding
     * the same file name, plus numbered variants. Example: base /h/db/base_db/a_Item and
     * BACKUP_FILES_COUNT 3 give /h/db/base_dbBackup/a_Item, a_Item_1 and a_Item_2 in that folder.
     * Both directories are created when missing.
     */
    private String[] getBackupFileNames() {
		File fBase = new File(this.sBaseFileName.substring(0, this.sBaseFileName.lastIndexOf(File.separatorChar)));
    	if (fBase.exists() == false) {
    		fBase.mkdirs();
    	}
    	File fBackup = new File(fBase + BACKUP_ENDING);
    	if (fBackup.exists() == false) {
    		fBackup.mkdirs();
    	}
    	String sBackupFileName = fBackup.getPath()
    		+ this.sBaseFileName.substring(this.sBaseFileName.lastIndexOf(File.separatorChar));
    	
    	// The slot count is clamped to 1..10, so BACKUP_FILES_COUNT 0 gives one slot and 15 gives
    	// ten.
    	String[] arBackupFileNames = new String[Math.max(1,Math.min(10, BACKUP_FILES_COUNT))];
    	arBackupFileNames[0] = sBackupFileName;
    	for (int iBackup = 1; iBackup < arBackupFileNames.length; iBackup++) {
    		arBackupFileNames[iBackup] = sBackupFileName + "_" + iBackup;
    	}
        return arBackupFileNames;
    }
    /**
     * loads the database from the file (or the newest readable backup), creates and checks the columns,
     * merges the transient changes and starts the periodic saving.
     * Called by <code>getDatabase(Class)</code>.
     * @param oClassOfObject the class of the stored objects
     * @throws Exception
     */
    private Database(Class oClassOfObject) throws Exception {
        // Arrays, anonymous classes, primitives and interfaces are rejected with a
        // HandledException at the end of the constructor; other classes get columns for their
        // saveable fields.
        if (oClassOfObject.isArray() == false 
        		&& oClassOfObject.isAnonymousClass() == false
        		&& oClassOfObject.isPrimitive() == false
        		&& oClassOfObject.isInterface() == false) {
        	this.classOfObjects = oClassOfObject;
        	this.sClassOfObjects = oClassOfObject.getName();
        	this.colId.init(null, this);
	        Class superClass = oClassOfObject.getSuperclass();
	        this.synchronisationObject = this;
	        // A superclass implementing IPersistentParent makes this a child database: the parent
	        // is loaded first, keeps the columns of the inherited fields and the position
	        // allocation, and its lock is shared.
	        if (IPersistentParent.class.isAssignableFrom(superClass)) {
	        	this.parentDb = getDatabase(superClass);
	        	this.synchronisationObject = (this.parentDb.getSynchronizationObject());
	        }
	        // The file name is the full class name with dots replaced by underscores, so class
	        // a.b.Item is stored in HOME_PATH + db/base_db/a_b_Item with the default directory.
	        this.sBaseFileName = Compiler.HOME_PATH + sDbDirectory + File.separatorChar + oClassOfObject.getName().replace('.', '_');
	        // collect the saveable fields, with a parent only the declared ones
	        Field[] arFields = this.parentDb == null ? oClassOfObject.getFields() : oClassOfObject.getDeclaredFields();
	        // Maps field name to Field for the fields that Compiler.fieldIsSaveable accepts;
	        // without a parent these come from getFields (public, including inherited), with a
	        // parent from getDeclaredFields. readFile keeps saved columns only for names in this
	        // table.
	        Hashtable htFields = new Hashtable();
	        for (int iField = 0; iField < arFields.length; iField++) {
	            if (Compiler.fieldIsSaveable(arFields[iField])) {
		            htFields.put(arFields[iField].getName(), arFields[iField]);
	            }
	        }

	        // read the saved data, on error or without data the newest readable backup is used
	        this.addLog("r");
	        Throwable exOnLoading = null;
	        // Keeps the original vector as a sentinel: readFile replaces vecTimeStamps only when
	        // it reads a "sys info" entry, so the same object afterwards means the base file was
	        // missing or held no timestamps.
	        VectorOfIntegers oldStamps = this.vecTimeStamps;
	        try {
	        	readFile(htFields, sBaseFileName);
	        } catch (Throwable ex) {
	        	exOnLoading = ex;
	        }
	        synchronized (this.getSynchronizationObject()) {
	        	// Backups are tried when reading the base file threw or produced no timestamps.
	        	if (exOnLoading != null || this.vecTimeStamps == oldStamps) {
	    	        String[] arBackupFileNames = this.getBackupFileNames();
	    	        boolean[] arFailed = new boolean[arBackupFileNames.length];
	    	        // newest backup first, then the next older one while reading fails
	    	        for (int iBestIndex = 0; iBestIndex > -1; ) {
    	    		// Each pass picks the newest non-empty backup not yet marked failed; a
    	    		// successful read breaks the loop, a failed one is marked and the next pass
    	    		// tries the next older one. With no candidate left iBestIndex stays -1 and the
    	    		// loop ends, leaving an empty database.
    	    		iBestIndex = -1;
	    			long lMaxLastModified = 0;
					for (int iBackupFileName = 0; iBackupFileName < arBackupFileNames.length; iBackupFileName++) {
						File fileBackup = new File(arBackupFileNames[iBackupFileName]);
						if (fileBackup.exists() == true && fileBackup.lastModified() > lMaxLastModified  && fileBackup.length() > 0
								&& arFailed[iBackupFileName] == false) {
				    		iBestIndex = iBackupFileName;
				    		lMaxLastModified = fileBackup.lastModified();
						}
					}
    				if (iBestIndex > -1) {
			    		System.out.println();
			    		System.out.println("restoring from " + arBackupFileNames[iBestIndex]);
						try {
							readFile(htFields, arBackupFileNames[iBestIndex]);							
							System.out.println("restoring complete successfully " + arBackupFileNames[iBestIndex]);
							break;
						} catch (Exception ex) {
							System.out.println("restoring failed " + arBackupFileNames[iBestIndex]);
							arFailed[iBestIndex] = true;
						}
    				}
	    	        }
	        	}
	        	// Position 0 is not used for objects, so its timestamp is forced to 0 whether the
	        	// vector was empty or loaded.
	        	if (this.vecTimeStamps.size() == 0) {
	        		this.vecTimeStamps.add(0);
	        	} else {
	        		this.vecTimeStamps.setElementAt(0, 0);
	        	}
	        	// Existing positions are computed before new columns are built, so a column added
	        	// for a new field can be given default values at every stored object.
	        	int[] arExistingPositions = this.getCachedExistingPositions();
		        Enumeration enumColumns = htFields.keys();
		        while (enumColumns.hasMoreElements() == true) {
		            String sFieldName = (String) enumColumns.nextElement();
		            Field field = (Field) htFields.get(sFieldName);
		            Object oColumn = this.htColumnNamesWithColumn.get(sFieldName);
		            String sFieldType = field.getType().getName();
		            // Types are tested in this order; only primitive names are compared for int,
		            // short, byte and the others, so a Long wrapper gets ColumnLong while Integer,
		            // Short and other wrappers and objects fall to ColumnUnsortable. Subclasses of
		            // Date get ColumnDate.
		            Class oInitColumn = ColumnUnsortable.class; // default column
		            // use the column fitting the field type
		            if (String.class.isAssignableFrom(field.getType())) {
		                oInitColumn = ColumnString.class;
		            } else if (sFieldType.equals("char") == true) {
		                oInitColumn = ColumnChar.class;
		            } else if (sFieldType.equals("boolean") == true) {
		                oInitColumn = ColumnBoolean.class;
		            } else if (sFieldType.equals("double") == true) {
		                oInitColumn = ColumnDouble.class;
		            } else if (sFieldType.equals("float") == true) {
		                oInitColumn = ColumnFloat.class;
		            } else if (sFieldType.equals("long") == true || Long.class.isAssignableFrom(field.getType())) {
		                oInitColumn = ColumnLong.class;
		            } else if (Date.class.isAssignableFrom(field.getType())) {
		                oInitColumn = ColumnDate.class;
		            } else if (sFieldType.equals("int") == true) {
		                oInitColumn = ColumnInt.class;
		            } else if (sFieldType.equals("short") == true) {
		                oInitColumn = ColumnShort.class;
		            } else if (sFieldType.equals("byte") == true) {
		                oInitColumn = ColumnByte.class;
		            }
		            // A new column is built when nothing was saved for the field or the saved
		            // column is not an instance of the wanted column class, for example after a
		            // field changed from int to long; the saved values are then dropped.
		            if (oColumn == null || oInitColumn.isAssignableFrom(oColumn.getClass()) == false) {
			            oColumn = oInitColumn.newInstance();
				        ((Column)oColumn).init(field, this);
			            // With stored data the new column is sized to the timestamps and receives
			            // Array.newInstance values (0, false or null) at every existing position;
			            // marking the database changed gets the new column written by the next
			            // save. A size of 1 means only position 0 exists and nothing is filled.
			            if (vecTimeStamps.size() > 1) {
				            // fill it with default values
				            ((IColumn)oColumn).setArraySize(vecTimeStamps.size());
				            if (arExistingPositions.length > 0) { // add default values at every existing position
				                ((IColumn)oColumn).addValuesFromArray(Array.newInstance(field.getType(), arExistingPositions.length), arExistingPositions);
				                setDbChanged();
				            }
			            }
			            this.htColumnNamesWithColumn.put(sFieldName, oColumn);
		            } else {
		            	((Column)oColumn).init(field, this);
		            }
		        }
		        // Merges the delta files written by the periodic task since the last full write.
		        // Errors are printed and passed to HandledException.onException without failing
		        // the load; because the catch is outside the loop, the deltas after a failing file
		        // are not merged.
		        String sException  = "";
		        try {
		        	String sTransientFileName = this.sBaseFileName + TRANSIENT_ENDING;
		        	sException = sTransientFileName;
		        	// merge the changes saved in the transient folder since the last full write
		        	File fileTransient = new File(sTransientFileName);
		        	// File names that aren't integers are skipped, and the numbers are sorted
		        	// ascending so deltas apply in the order they were written.
		        	if (fileTransient.exists() == true && fileTransient.isDirectory()) {
	        			System.out.println("Merging " + Compiler.getSimpleClassName(this.getClassOfObjects()));
			        	int[] arFolderNames = new int[0];
				        VectorOfIntegers vecFolderNames = new VectorOfIntegers();
			        	String[] arAllFolderNames = fileTransient.list();
		        		for (int iFolderNames = 0; iFolderNames < arAllFolderNames.length; iFolderNames++) {
		        			try {
		        				vecFolderNames.add(Integer.parseInt(arAllFolderNames[iFolderNames]));
				        	} catch (NumberFormatException ex) {
		        			}
		        		}
		        		arFolderNames = new SortableInt().sort(vecFolderNames.getArray());
			        	for (int iFolderNames = 0; iFolderNames < arFolderNames.length; iFolderNames++) {
				        	sException = sTransientFileName + File.separator + arFolderNames[iFolderNames];
							byte[] baFileBytes = Compiler.readFile(sException);
							DatabaseSynchronizer.SynchronizationInfo sync = (DatabaseSynchronizer.SynchronizationInfo) new ObjectSerializer().getUnzipped(baFileBytes);
							// Each delta is a zipped SynchronizationInfo. Deletions are applied
							// first, after growing the size to the highest deleted position, with
							// the current time as deletion time and without log or listeners.
							if (Compiler.isSet(sync.arDeletedPos) == true) {
								this.ensureMaxSize(sync.arDeletedPos);
								this.deleteSilent(this.getUniqueExistingPositions(sync.arDeletedPos), ThreadsPool.currentTimeSeconds()); // no log & listening
							}
							// Then stored and changed objects are added or updated with the
							// timestamps saved in the delta; the size grows to fit first.
							if (Compiler.isSet(sync.arExistingPos) == true) {
								this.ensureMaxSize(sync.arExistingPos);
								this.addOrUpdateSilentInternal(sync.arExistingPos, sync.arExistingTimeStamps, sync.htColumnNameWithExistingValues);
							}
				        }
		        	}
		        } catch (Exception ex) {
		        	// sException holds the folder or the file being read, so the message names the
		        	// delta that failed.
		        	System.out.println("Error reading " + sException + ": " + ex);
		        	HandledException.onException(ex);
		        }
				// iSavedUntil becomes the second after the last change, so changes applied by the
				// merge are not written again as a delta. Example: merging at 1000.4 s sets it to
				// 1001; a change at 1001.2 s gives 1001 >= 1001 and is written as a delta. The
				// merged changes still set lUnsavedSinceTime, so the next full write includes
				// them.
				this.iSavedUntil = (int)(this.getLastChanged() / 1000)+1;
		        // Reserved positions that now hold an object are dropped from the stack; the rest
		        // are pushed back.
		        if (this.stReservedFromRemotePos != null) {
		        	int[] arReserved = stReservedFromRemotePos.getArray();
		        	stReservedFromRemotePos.clear();
		        	for (int iReserved = 0; iReserved < arReserved.length; iReserved++) {
		        		if (this.isPositionExisting(arReserved[iReserved]) == false) {
				        	stReservedFromRemotePos.put(arReserved[iReserved]);
		        		}
		        	}
		        }
	            // Lists every position from 1 to size-1 without an object and passes it to each
	            // column after check, so the columns don't keep values at free positions.
	            int[] arEmptyPositions = new int[0];
	            VectorOfIntegers vecEmptyPositions = new VectorOfIntegers();
	            int iMaxSize = this.getMaxSize();
		        for (int iTimeStamp = 1; iTimeStamp < iMaxSize; iTimeStamp++) {
		            if (this.isPositionExisting(iTimeStamp) == false) vecEmptyPositions.add(iTimeStamp);
		        }
		    	arEmptyPositions = vecEmptyPositions.getArray();
	        	Enumeration enumColumn = this.htColumnNamesWithColumn.elements();
	        	while (enumColumn.hasMoreElements()) {
	        		Column column = (Column) enumColumn.nextElement();
	        		column.check();
	        		column.emptyArray(arEmptyPositions);
	        	}
	        	// Runs every 5000 ms for the life of the database. It first adds the queued
	        	// objects, then either writes the whole database or only the changes since
	        	// iSavedUntil to the transient folder; errors go to HandledException.onException
	        	// so the task keeps running.
	        	ThreadsPool.addPeriodicRunnable(new Runnable() {
							public void run() {
								// The queue is emptied under its own lock and the objects are
								// added outside it, so addAsynchron callers don't wait for the
								// add.
								if (Database.this.vecToAdd.size() > 0) {
									Object[] voRecords = null;
									synchronized (Database.this.vecToAdd) {
										voRecords = Database.this.vecToAdd.popArray();
									}
									try {
										Database.this.add(voRecords);
									} catch (Exception ex) {
										HandledException.onException(ex);
									}
								}
		                    	// A full write happens when the oldest unsaved change is older
		                    	// than iMaxSaveSec, or when the database has been idle longer than
		                    	// iMaxSaveSec*(1-1/(1+size/100000)). With 60 s that idle limit is
		                    	// about 5.5 s at size 10000, 30 s at 100000 and 45 s at 300000.
		                    	if (Database.this.lUnsavedSinceTime > 0 && Database.this.bIsExited == false) {
		                    		// write the whole database if changes are unsaved too long or the database was not used for a while,
		                            // the larger the database the shorter the unused time
		                    		if (Math.abs(ThreadsPool.currentTimeMillis()-Database.this.lUnsavedSinceTime) > Database.iMaxSaveSec*1000L
		                            || Math.abs(ThreadsPool.currentTimeMillis()-Database.this.lLastUsedTime)
		                            		> Database.iMaxSaveSec*1000L*(1-(1/(1+1.f*Database.this.getMaxSize()/100000)))) {
		                    			try {
			                    			Database.this.writeToFile();
		                    			} catch (Throwable ex) {
		                    				HandledException.onException(ex);
		                    			}
		                    		} else if (Database.this.getLastChanged()/1000 >= Database.this.iSavedUntil) {
		                    			// otherwise write only the changes to the transient folder
		                    			if (Database.this.bWriteInProgress == false) {
			                    			// Otherwise, when the last change falls in a second at
			                    			// or after iSavedUntil and no full write is running,
			                    			// the changes since iSavedUntil are collected for a
			                    			// delta file.
			                    			try {
				        						DatabaseSynchronizer.SynchronizationInfo sync = null;
			    				    			// The flag raised under the lock makes changes wait
			    				    			// in getSynchronizationObjectForChange while
			    				    			// positions and values are collected, so the delta
			    				    			// reads one consistent state; finally clears it.
			    				    			synchronized (getSynchronizationObject()) {
			    				    				Database.this.bWriteTransientInProgress = true;
			    				    			}
			        							// The time is taken before collecting, so a change
			        							// during or after collection has a change time at or
			        							// after it and lands in the next delta.
			        							int iLastUsedTime = ThreadsPool.currentTimeSeconds();
				        						try {
				        							if (Database.this.lUnsavedSinceTime > 0) {
									        			// Existing changed positions are collected; if they
									        			// exceed a tenth of the size (more than 500 at size
									        			// 5000) no delta is built and the full write
									        			// triggered later by lUnsavedSinceTime covers them.
									        			int[] arSynchronizedPositions = Database.this.getChangedPositions(Database.this.iSavedUntil, true);
								        				if (arSynchronizedPositions.length <= Database.this.getMaxSize()/10) {
			    						        			sync = new DatabaseSynchronizer.SynchronizationInfo();
								        					if (arSynchronizedPositions.length > 0) {
									        					sync.arExistingPos = arSynchronizedPositions;
									        					sync.arExistingTimeStamps = Database.this.getTimeStampsInternal(arSynchronizedPositions);
									        					sync.htColumnNameWithExistingValues = Database.this.getColumnNamesWithValues(arSynchronizedPositions, false);
								        					}
						        							// Deleted positions changed since iSavedUntil go
						        							// into arDeletedPos; an empty result is stored as
						        							// null.
						        							sync.arDeletedPos = Database.this.getChangedPositions(Database.this.iSavedUntil, false);
							        						if (sync.arDeletedPos.length == 0) sync.arDeletedPos = null;
								        				}
				        							}
				        						} finally {
			    				    				Database.this.bWriteTransientInProgress = false;
			    				    			}
		    					        		// A file is written only when the delta holds
		    					        		// changed or deleted positions; otherwise
		    					        		// iSavedUntil stays where it was.
		    					        		if (sync != null && (Compiler.isSet(sync.arExistingPos) || Compiler.isSet(sync.arDeletedPos))) {
				    						        String sFileName = Database.this.sBaseFileName + TRANSIENT_ENDING;
								        			File fileTransientFolder = new File(sFileName);
						        					// On the first delta since start or since a full
						        					// write, the folder is scanned so the new number is
						        					// one above the highest existing file number.
						        					if (iChangeNumber == 0 && fileTransientFolder.exists() == true && fileTransientFolder.isDirectory()) {
						        						String[] arFiles = fileTransientFolder.list();
			        									for (int iFile = 0; iFile < arFiles.length; iFile++) {
						        							try {
						        								int iNumber = Integer.parseInt(arFiles[iFile]);
						        								if (iNumber >= iChangeNumber) {
						        									iChangeNumber = iNumber+1;
						        								}
						        							} catch (NumberFormatException ex) {
						        							}
						        						}
			        								}
						        					// The delta is the zipped SynchronizationInfo, the
						        					// format the constructor reads when merging.
						        					// iSavedUntil advances only after the file was
						        					// written, so a failed write is retried next run
						        					// with the same start time.
						        					Compiler.writeFile(sFileName + File.separator + iChangeNumber, new ObjectSerializer().getZipped(sync));
						        					iChangeNumber++;
			        					    		iSavedUntil = iLastUsedTime;
							        			}
											} catch (Throwable ex) {
												HandledException.onException(ex);
											}
		                    			}
									}
								}
                			}
					}, 5000L);
	        }
        } else {
            throw new HandledException("Database-class not valid: " + oClassOfObject);
        }
    }
    

    /**
     * Grows the timestamps to the highest passed position plus one; example positions {3, 9} give
     * size 10 when smaller. It never shrinks the database.
     */
    private void ensureMaxSize(int[] arPositions) throws Exception {
    	int iMaxSize = VectorOfIntegers.getMax(arPositions)+1;
		if (this.vecTimeStamps.size() < iMaxSize) {
        	setMaxSize(iMaxSize);
		}
	}
    /**
     * Returns {underlying stream, object stream} for the file, or null when it doesn't exist. The
     * underlying stream is returned as well because readFile opens a new ObjectInputStream on it
     * for every entry. On failure the stream opened so far is closed and the exception rethrown.
     */
    private InputStream[] getInputStreams(String sBaseFileName) throws Exception {
	    File fileToLoad = new File(sBaseFileName);
        if (fileToLoad.exists() == true) {
        	InputStream is = null;
        	try {
        		ObjectInputStream ois;
            	try {
    	            // The whole file is read into memory; if this or every decoding attempt below
    	            // throws, the outer catch reads the file through a buffered FileInputStream
    	            // instead.
    	            byte[] baFileBytes = Compiler.readFile(fileToLoad.getPath());
    	            ByteArrayInputStream bais = new ByteArrayInputStream(baFileBytes);
    	            // read normal
    	            ZipInputStream zis = null; 
        			try {
        	            // First attempt: the bytes read as a zip whose first entry holds the
        	            // object stream.
        	            zis = new ZipInputStream(bais);
    	            	zis.getNextEntry();
        	            is = zis;
        	            ois = new ObjectInputStream(is);
        			} catch (Exception ex) {
        				if (zis != null) {
	        	            zis.close();
        				}
        	           	// Second attempt: the bytes are passed to ConnectionToServer.ende with the
        	           	// Database class name, the counterpart of the call in writeToFile, and
        	           	// read as a zip again.
        	           	ConnectionToServer.ende(baFileBytes, this.getClass().getName().getBytes("ASCII")); // get original data
        	           	try {
        	           		// bais wraps baFileBytes itself, so reset returns to position 0 and
        	           		// rereads the array as left by the ende call.
        	           		bais.reset(); // set at position 0
        	           		zis = new ZipInputStream(bais);
        	           		zis.getNextEntry();
        	           		is = zis;
            	            ois = new ObjectInputStream(is);
        	           	} catch (Exception ex2) {
        	           		if (zis != null) {
		        	            zis.close();
        	           		}
        	           		// Last attempt: the same buffer is read as a plain object stream
        	           		// without zip.
        	           		bais.reset(); // set at position 0
        	           		is = bais;
            	            ois = new ObjectInputStream(is);
        	           	}
        			}
            	} catch (Exception ex) {
            		is = new BufferedInputStream(new FileInputStream(fileToLoad));
        			// Fallback when reading the file into memory or every decoding attempt failed:
        			// the file is read directly.
        			ois = new ObjectInputStream(is);
            	}
    			return new InputStream[]{is, ois};
        	} catch (Exception ex) {
        		if (is != null) {
        			is.close();
        		}
        		throw ex;
        	}
        }
		return null;        	
	}
    /**
     * Loads the entries of one file into this database. A missing file returns without changes,
     * leaving vecTimeStamps untouched. Read errors are printed and rethrown, which makes the
     * constructor try the backups.
     */
    private void readFile(Hashtable htFields, String sFileName) throws Exception {
		try {
			InputStream[] arStreams = getInputStreams(sFileName);
			if (arStreams != null) {
				InputStream is = arStreams[0];
                ObjectInputStream ois = (ObjectInputStream)arStreams[1];
                // The entry count comes from the header stream; every entry then has its own
                // stream header, as written by writeToFile.
                int iEntries = ois.readInt();
                for (int iEntry = 0; iEntry < iEntries; iEntry++) {
                	ois = new ObjectInputStream(is);
                    Object oEntry = ois.readObject();
                    if (oEntry != null) {
                        // Entries stored as byte arrays are zipped and are unzipped before use.
                        if (oEntry instanceof byte[]) {
                        	oEntry = new ObjectSerializer().getUnzipped((byte[])oEntry);
                        }
                        Object[] arEntry = (Object[]) oEntry;
                        String sNameEntry = (String) arEntry[0];
                        Object oValueEntry = arEntry[1];
                        // "sys info" replaces the timestamps, which is what the constructor's
                        // sentinel check detects; "sys reserved" replaces the reservation stack.
                        if (sNameEntry.equals("sys info")) {
                            this.vecTimeStamps = (VectorOfIntegers) oValueEntry;
                        } else if (sNameEntry.equals("sys reserved")) {
        		        	this.stReservedFromRemotePos = (StackOfIntegers) oValueEntry;
                        } else if (htFields.containsKey(sNameEntry)) {
                            // Saved columns are kept only for fields that are still saveable, so
                            // columns of removed fields are dropped on load.
                            this.htColumnNamesWithColumn.put(sNameEntry, (IColumn) oValueEntry);
                        }
                    }
                }
                ois.close();
			}
        } catch (Exception ex) {
            System.out.println("Error reading " + sFileName + ": " + ex);
            throw ex;
        }
    }
    /**
     * Keeps arChangeTime as long as vecTimeStamps, checked again under the lock. Copied entries
     * keep their values; new ones come from the timestamps: a stored object gets its timestamp, a
     * deleted position its deletion time, a reserved position 0. Example: stamp -1700 gives 1700,
     * stamp RESERVED_LIMIT - 3 gives 0.
     */
    private void checkChangeTimeArray() {
        if (this.arChangeTime.length!=this.vecTimeStamps.size()) {
            synchronized(this.getSynchronizationObject()) {
		        if (arChangeTime.length!=vecTimeStamps.size()) {
		            int[] arTmp = arChangeTime;
		            arChangeTime = new int[vecTimeStamps.size()];
		            System.arraycopy(arTmp, 0, arChangeTime, 0, Math.min(arChangeTime.length, arTmp.length));
		        	for (int iTmpLen = arTmp.length; iTmpLen < arChangeTime.length; iTmpLen++) {
		        		int iTimeStamp = vecTimeStamps.elementAt(iTmpLen);
		        		this.arChangeTime[iTmpLen] = (iTimeStamp > 0) 
		        				? iTimeStamp : (! isReserved(iTmpLen)) ? -iTimeStamp : 0;
		        	}
		        }
	    	}
        }
    }
    
    /**
     * returns the temporary array, which has the size of the database.
     */
    int[] getTempArray() {
        // The array is rebuilt when the database size changed or the id is about to overflow; the
        // id restarts at 0, and the new array holds only zeros, so old marks can't match the ids
        // handed out next, which start at 1.
        if (this.temporaryArray.length!=vecTimeStamps.size() || iNextTempId > Integer.MAX_VALUE-4) {
        	this.temporaryArray = new int[this.vecTimeStamps.size()];
        	this.iNextTempId = 0;
        }
        return this.temporaryArray;
    }
    /**
     * returns a new temporary id to mark positions in the temporary array.
     * @return
     */
    int getTempId() {
    	// getTempArray runs first so a pending reallocation happens before the id is taken; a
    	// caller marks positions with the returned id and treats any other value as unmarked, so
    	// no clearing is needed.
    	getTempArray();
        return ++this.iNextTempId;
    }

    /**
     * returns the positions (start at 1), where objects are stored
     * the array should only be read!
     */
    protected int[] getCachedExistingPositions() {
    	// Builds the sorted list of positions holding objects once and caches it; addIntern,
    	// deleteSilent, rollbackTransaction and the synchronizer set the cache to null when
    	// positions change. Callers share the cached array and must not change it.
    	if (this.tempExistingPositions==null) {
    		synchronized (this.getSynchronizationObject()) {
    			if (this.tempExistingPositions==null) {
		            this.checkTempSize(this.vecTimeStamps.size());
		            for (int iTimeStamp = 1; iTimeStamp < this.vecTimeStamps.size(); iTimeStamp++) {
		                if (this.vecTimeStamps.elementAt(iTimeStamp)>0) {
		                    this.farTemp.add(iTimeStamp);
		                }
		            }
		            this.tempExistingPositions = this.farTemp.getArray();
    			}
    		}
    	}
        return this.tempExistingPositions;
    }
    
	/**
	 * @see sellefen.db.client.IDatabase#getExistingPositions();
	 */
	public int[] getExistingPositions() {
    	// Public callers get a copy, so changing the result can't corrupt the cache.
    	int[] arTempExistingPositions = this.getCachedExistingPositions();
    	int[] arExistingPositions = new int[arTempExistingPositions.length];
    	System.arraycopy(arTempExistingPositions, 0, arExistingPositions, 0, arExistingPositions.length);
    	return arExistingPositions;
	}
	/**
	 * Queues the objects and returns at once; the periodic task adds them within about 5 seconds,
	 * so no positions are returned and errors reach only HandledException.onException.
	 */
	public void addAsynchron(Object[] arObjectsToAdd) {
		synchronized (this.vecToAdd) {
			this.vecToAdd.addElements(arObjectsToAdd);
		}
	}
	/**
	 * adds the object at a free position, return the position of adding
	 * @return position
	 * @throws Exception
	 */
	public int addObject(Object objectToAdd) throws Exception {
		// Adds one object and returns its position, which is 0 when nothing was added, as in
		// backup mode.
		int[] arPositions = this.add(new Object[] {objectToAdd});
		return arPositions[0];
	}
	/**
	 * adds the objects at free positions and returns the used positions
	 * @param arObjectsToAdd
	 * @return int[]
	 * @throws Exception
	 */
	public int[] add(Object[] arObjectsToAdd) throws Exception {
		return this.add(arObjectsToAdd, (IDatabaseListener)null);
	}
	/**
	 * adds the objects at free positions and returns the used positions
	 * @param arObjectsToAdd
	 * @return int[]
	 * @throws Exception
	 */
	public int[] add(Object[] arObjectsToAdd, IDatabaseListener listener) throws Exception {
		// Chooses the positions and adds under the same lock, so no other change can take the
		// chosen positions in between. An empty array or backup mode returns an array of zeros of
		// the same length without adding.
		int[] arPositions;
		if (arObjectsToAdd.length > 0 && DatabaseSynchronizer.isBackup() == false) {
			synchronized (this.getSynchronizationObjectForChange()) {
				arPositions = reservePositionsForAdd(arObjectsToAdd.length, 0);
				add(arObjectsToAdd, arPositions, listener);
			}
		} else {
			// In backup mode local changes are refused; the zeros tell the caller that no position
			// was assigned.
			arPositions = new int[arObjectsToAdd.length];
		}
		return arPositions;
	}
	/**
	 * adds the objects to the given positions
	 * @param arObjectsToAdd
	 * @param arPositionsToUse
	 * @throws Exception
	 */
	public void add(Object[] arObjectsToAdd, int[] arPositionsToUse) throws Exception {
		this.add(arObjectsToAdd, arPositionsToUse, null);
	}
	/**
	 * Stores the objects at the given positions, which must be as many as the objects. The order
	 * is: start a transaction if linked databases exist, notify the listeners, add the inherited
	 * fields in the parent at the same positions, fill this database's columns in chunks, stamp
	 * the positions, notify again, commit, and set the ids of objects that carry one. An exception
	 * rolls the transaction back and is rethrown; arTempReservedPos is cleared in finally in both
	 * cases.
	 */
	private void add(Object[] arObjectsToAdd, int[] arPositionsToUse, IDatabaseListener listener) throws Exception {
		if (arObjectsToAdd.length > 0 && DatabaseSynchronizer.isBackup() == false) {
	        this.addLog("a " +(arPositionsToUse.length==1?"" +arPositionsToUse[0]:"[" +arPositionsToUse.length+"]"));
	        synchronized (this.getSynchronizationObjectForChange()) {
	        	try {
		        	// A transaction is started here only when none runs yet and linked databases
		        	// exist; the flag remembers who must commit, so nested changes within the
		        	// transaction don't commit early.
		        	boolean bStartTransactionHere = this.isInTransaction() == false 
		    											&& this.htTransactionDatabases.size() > 0;
		        	if (bStartTransactionHere) {
		        		startTransaction();
		        	}
		        	// tell the listener, that objects will be added
		        	if (this.listener != null) this.listener.addingObjects(arPositionsToUse, arObjectsToAdd);
		        	if (listener != null) listener.addingObjects(arPositionsToUse, arObjectsToAdd);
	    	        // The parent receives the same positions through its public add, without this
	    	        // call's listener.
	    	        if (this.parentDb != null) {
	    	            // add parent's objects
	    	            this.parentDb.add(arObjectsToAdd, arPositionsToUse);
	    	        }
	    	        Object[] arTmpObjectsToAdd;
	    	        int[] arTmpPositionsToUse;
					// Objects are handled in chunks of at most 100000; for 250000 objects the
					// chunks start at 0, 100000 and 200000 and hold 100000, 100000 and 50000
					// objects.
					for (int iStartAt = 0; iStartAt < arObjectsToAdd.length; iStartAt += arTmpObjectsToAdd.length) {
						int iInserts = Math.min(100000, arObjectsToAdd.length-iStartAt);
						// add in chunks of at most 100000 objects
						arTmpObjectsToAdd = new Object[iInserts];
						arTmpPositionsToUse = new int[arTmpObjectsToAdd.length];
						System.arraycopy(arObjectsToAdd, iStartAt, arTmpObjectsToAdd, 0, arTmpObjectsToAdd.length);
						System.arraycopy(arPositionsToUse, iStartAt, arTmpPositionsToUse, 0, arTmpPositionsToUse.length);
		    	        // read the values of every column from the objects
		    	        Hashtable htColumnWithAddObjectArray = new Hashtable();
		    	        Enumeration enumColumns = this.htColumnNamesWithColumn.elements();
		    	        while (enumColumns.hasMoreElements() == true) {
		    	        	IColumn column = (IColumn)enumColumns.nextElement();
		    	        	// Each column extracts its field's values from the chunk as one array,
		    	        	// keyed by the column object.
		    	        	Object values = column.readArrayFromObjects(arTmpObjectsToAdd);
		    	            htColumnWithAddObjectArray.put(column, values);
		    	        }
		    	        // Timestamps are not set in addIntern; updateTimestamps does it once for
		    	        // all positions after every chunk is stored.
		    	        this.addIntern(arTmpPositionsToUse, htColumnWithAddObjectArray);
		    	        if (iStartAt > 0 && Compiler.byDebugDepth > 1) {
		        	    	System.out.println("added " + (iStartAt+iInserts) + " ("
		        	    			+ Compiler.getSimpleClassName(this.classOfObjects)+")");
		    	        }
					}
    	        this.updateTimestamps(arPositionsToUse);
    	        this.setDbChanged();
	        	{ // scope off
	    	        // inform listener of the performed action
    		        if (this.listener != null) this.listener.addedObjects(arPositionsToUse);
    		        if (listener != null) listener.addedObjects(arPositionsToUse);
	        	}
	        	if (bStartTransactionHere) {
	        		comitTransaction();
	        	}
	        	// Ids are set after the commit, so objects passed in receive their positions only
	        	// when the add succeeded.
	        	if (DatabaseConnection.IObjectWithId.class.isAssignableFrom(this.classOfObjects)) {
	        		for (int iRecords = 0; iRecords < arObjectsToAdd.length; iRecords++) {
	        			((DatabaseConnection.IObjectWithId)arObjectsToAdd[iRecords]).setId(arPositionsToUse[iRecords]);
	        		}
	        	}
	        	} catch (Exception ex) {
	        		// Rolls back only when this database is in a transaction; the exception is
	        		// rethrown unchanged.
	        		this.rollbackTransaction();
	        		throw ex;
	        	} finally {
	        		// Clearing the positions handed out for this add lets the next add check free
	        		// positions without them.
	        		this.arTempReservedPos = null;
	        	}
	        }
		}
    }
    

	/**
	 * A position counts as taken only when it is marked in the array; null or positions beyond its
	 * end count as free.
	 */
	private boolean isFree(int iPosition, boolean[] baPositionChecked) {
		if (baPositionChecked != null && baPositionChecked.length > iPosition && baPositionChecked[iPosition]) {
			return false;
		}
		return true;
	}
	/**
	 * Returns the id of the database a position is reserved for, or 0. Example: stamp -2000000005
	 * gives 5.
	 */
	private int getReserverDatabaseId(int iPosition) {
		if (this.isReserved(iPosition)) {
			return RESERVED_LIMIT - vecTimeStamps.elementAt(iPosition);
		}
		return 0;
	}
	/**
	 * Reserved means the timestamp is below RESERVED_LIMIT; values from RESERVED_LIMIT up to 0 are
	 * plain free positions.
	 */
	private boolean isReserved(int iPosition) {
		if (vecTimeStamps.elementAt(iPosition) < RESERVED_LIMIT) {
			return true;
		}
		return false;
	}
	/**
	 * Chooses free positions for the running add; they stay in arTempReservedPos until that add
	 * clears them, so another call meanwhile gets different positions.
	 */
	public int[] reservePositionsForAdd(int iCount) throws Exception {
		return reservePositionsForAdd(iCount, 0);
	}
    /**
     * finds iCount free positions.
     * With iReserverId 0 the positions are kept for the running add, so an additional call will not return the same positions,
     * else the positions are marked as reserved for the database with this id.
     * @param iCount
     * @param iReserverId
     * @return the reserved positions
     * @throws Exception
     */
    private int[] reservePositionsForAdd(int iCount, int iReserverId) throws Exception {
    	// A child asks its parent, which owns position allocation. Otherwise positions come from
    	// the reservation stack when reservation is required, else from free positions inside the
    	// allowed ranges, then from growing inside a range, then past the end of the table. With
    	// iReserverId > 0 the chosen positions are marked reserved for that database; with 0 they
    	// are recorded for the running add.
    	int[] arReturn = new int[iCount];
    	if (iCount > 0) {
	    	this.checkExited();
		    setDbUsed();
		    synchronized (this.getSynchronizationObjectForChange()) {
			    int iNextPos;
			    if (this.parentDb == null) {
	                // positions already used by the running add
	                boolean[] baPositionChecked = null;
	                // Positions already handed out to the running add are still free in the
	                // timestamps; marking them keeps this call from returning them again.
	                if (this.arTempReservedPos != null) {
	                	baPositionChecked = new boolean[VectorOfIntegers.getMax(this.arTempReservedPos)+1];
	                	for (int iPosition = 0; iPosition < this.arTempReservedPos.length; iPosition++) {
	                		baPositionChecked[arTempReservedPos[iPosition]] = true;
	                	}
	                }
	                // The ranges come from DatabaseSynchronizer; the default is one range
	                // 1..Integer.MAX_VALUE.
	                int[][] arRanges = DatabaseSynchronizer.getAllowedRanges();
	                int iCountReserved = 0;

	                // With reservation required, positions come only from the stack filled by the
	                // main server. The stack must hold at least iCount entries; popped positions
	                // that already hold an object are skipped, and if the stack runs empty before
	                // iCount positions are found an exception is thrown.
	                if (this.bReserveRequired == true) {
	                	if (this.stReservedFromRemotePos != null 
	                			&& this.stReservedFromRemotePos.getFilledSize() >= iCount) {
	                		while (iCountReserved < iCount) {
	                			if (this.stReservedFromRemotePos.getFilledSize() > 0) {
			        				int iPos = this.stReservedFromRemotePos.pop();
	                				if (this.isPositionExisting(iPos) == false) {
	                					arReturn[iCountReserved++] = iPos;
	                				}
	                			} else {
						    		throwException("Reservation failed, please connect to main server.");
	                			}
	                		}
			    			// The table grows to fit the popped positions, which may lie beyond
			    			// its current end.
			    			ensureMaxSize(arReturn);
	                	} else {
						    throwException("Reservation failed, please connect to main server.");
	                	}
	                } else {
	                    // check for free positions in the allowed ranges before increasing the table
		                for (int iRange = 0; iRange < arRanges.length && iCountReserved < arReturn.length; iRange++) {
		                	int iMinSize = arRanges[iRange][0];
		                	int iMaxSize = arRanges[iRange][1];
		                	int iMissing = arReturn.length-iCountReserved;
		                	// Freed positions in a range are reused only when a size limit would
		                	// be exceeded by growing, or, without a limit, when the table is
		                	// larger than 100000 or the range ends at or below 3000. Example: no
		                	// limit, size 500, range 1..MAX_VALUE: nothing is reused and the table
		                	// grows instead.
		                	if ((iMaxAllowedSize > 0 && iMaxAllowedSize < getMaxSize()+iMissing)
		                		|| iMaxAllowedSize == 0 
		                		&& (getMaxSize() > 100000 || iMaxSize <= 3000)) {
		                    	int iSeconds = ThreadsPool.currentTimeSeconds();
			                    // A candidate must be free, not reserved, not handed out in this
			                    // add, and deleted more than iMinOverwriteSec ago; the stamp is
			                    // minus the deletion time, so iSeconds + stamp is the age.
			                    // Example: now 10000, stamp -6000 gives 4000 > 3600, reusable; a
			                    // never used stamp 0 gives 10000.
			                    for (int iIndex = iMinSize; iIndex < vecTimeStamps.size() && iCountReserved < arReturn.length && iIndex < iMaxSize; iIndex++) {
				            		// free, not reserved, deleted long enough ago and not used by the running add
			                    	if (vecTimeStamps.elementAt(iIndex) < 1 
			                    	&& (isReserved(iIndex) == false)
			                    			&& Math.abs(iSeconds+vecTimeStamps.elementAt(iIndex))>iMinOverwriteSec
			                               && isFree(iIndex, baPositionChecked)
			                              ) {
			                    		arReturn[iCountReserved++] = iIndex;
			                        }
			                    }
		                    }
		                    // not enough free positions found, then increase the table within the range
		                    int iMissingPositions = arReturn.length-iCountReserved;
		                    // Positions still missing are taken by growing inside the range.
		                    if (iMissingPositions > 0) {
	                            // A table that ends at or before the range start first grows to
	                            // the range start, so new positions begin there; range 1000..2000
	                            // with size 200 gives positions 1000, 1001 and onwards.
	                            if (vecTimeStamps.size()<=iMinSize) {
	                                this.setMaxSize(iMinSize);
	                            }
	                            while (iCountReserved < arReturn.length) {
                                    // The formula gives the current size for the first missing
                                    // position and one more for each position taken, because
                                    // iMissingPositions equals the count still missing when the
                                    // loop starts. Example: size 10, 3 wanted, 1 found: positions
                                    // 10 and 11. The loop stops at the range end or at a position
                                    // handed out in this add.
                                    iNextPos = vecTimeStamps.size()+iCountReserved-arReturn.length+iMissingPositions;
                                    if (iNextPos >= iMaxSize || isFree(iNextPos, baPositionChecked) == false) {
                                    	break;
                                    }
		                    		arReturn[iCountReserved++] = iNextPos;
		                        }
		                        // The table grows by the number that was missing before this loop.
		                        this.setMaxSize(this.vecTimeStamps.size()+iMissingPositions);
		                    }
		                }
		                // Whatever is still missing is appended past the end of the table; a
		                // position handed out in this add is skipped by raising iMissingPositions.
		                // Example: size 10, 2 wanted, position 10 taken: 10 is skipped, 11 and 12
		                // are used, and the size becomes 13.
		                int iMissingPositions = arReturn.length-iCountReserved;
		                if (iMissingPositions > 0) {
	                        while (iCountReserved < arReturn.length) {
                                iNextPos = vecTimeStamps.size()+iCountReserved-arReturn.length+iMissingPositions;
	                            if (isFree(iNextPos, baPositionChecked) == true) {
	                            	arReturn[iCountReserved++] = iNextPos;
	                            } else {
	                                iMissingPositions++;
	                            }
	                        }
	               		    setMaxSize(this.getMaxSize()+iMissingPositions);
		                }
		                // The limit is checked against the last returned position, which is the
		                // highest when positions were appended.
		                if (iMaxAllowedSize != 0 && arReturn[arReturn.length-1] > iMaxAllowedSize) {
		                	this.throwException("Max allowed size reached");
		                }
	                }
	        		// Reserving for another database writes RESERVED_LIMIT - id into the
	        		// timestamps, so the positions count as non-existing, are skipped by reuse
	        		// here, and are saved with the next write.
	        		if (iReserverId > 0 && arReturn.length > 0) {
	        			for (int iPos = 0; iPos < arReturn.length; iPos++) {
	        				// protect from overwriting
	        				vecTimeStamps.setElementAt(RESERVED_LIMIT - iReserverId, arReturn[iPos]);
	        			}
		            	this.setDbChanged();
    				}
		        } else {
		        	// The child takes the positions chosen by the parent and matches the parent's
		        	// size.
		        	arReturn = this.parentDb.reservePositionsForAdd(iCount, iReserverId);
				    setMaxSize(this.parentDb.getMaxSize());
		        }
		    }
		    // Positions for a local add are appended to those already handed out in the same add;
		    // add clears the list when it ends.
		    if (iReserverId == 0) {
		    	// register temp
		        if (arTempReservedPos != null) {
		        	int[] arTmpNew = new int[arTempReservedPos.length+arReturn.length];
		        	System.arraycopy(arTempReservedPos, 0, arTmpNew, 0, arTempReservedPos.length);
		        	System.arraycopy(arReturn, 0, arTmpNew, arTempReservedPos.length, arReturn.length);
		        	arTempReservedPos = arTmpNew;
		        } else {
		        	arTempReservedPos = arReturn;
		        }
		    }
		}
    	return arReturn;
    }
    /**
     * prevent growing-up of the database above this size. 0 means the size is unlimited
     * if the current size is larger then the new size, the database is reduced automatically
	 * @see sellefen.db.client.IDatabase#setMaxAllowedSize(int)
     * @param iMaxSize
     */
    public void setMaxAllowedSize(int iMaxSize) throws Exception {
    	// A positive limit smaller than the current size shrinks the table at once, deleting the
    	// objects beyond it with listeners; 0 removes the limit.
    	this.iMaxAllowedSize = iMaxSize;
    	if (iMaxSize > 0 && this.getMaxSize() > iMaxSize) {
    		this.setMaxSize(iMaxSize);
    	}
    }
    public static void setMaxSaveSec(int iDbSaveSeconds) {
    	// Applies to every database; values below 1 become 1.
    	iMaxSaveSec = Math.max(1, iDbSaveSeconds);
    }
    /**
     * sets the number of positions. Existing objects at positions >= <code>iMaxTimeStamp</code> are deleted.
     * @param iMaxTimeStamp
     * @throws Exception
     */
    public void setMaxSize(int iMaxTimeStamp) throws Exception {
        // Resizes the position table of this database and, when present, of its parent. Shrinking
        // first deletes the stored objects at positions at or above the new size through delete,
        // so listeners and the parent see them. Columns are sized to the next multiple of 1000
        // above the table size, for example 2500 gives 3000 and 3000 gives 4000.
        synchronized (this.getSynchronizationObjectForChange()) {
            this.setDbUsed();
            if (vecTimeStamps.size()!=iMaxTimeStamp) {
                // Only existing objects are deleted; free or reserved positions beyond the new
                // size are simply cut off.
                if (iMaxTimeStamp < vecTimeStamps.size()) {
                    // delete the objects outside of the new size
                    VectorOfIntegers vecDeleting = new VectorOfIntegers();
                    for (int iTimeStamp = iMaxTimeStamp; iTimeStamp < vecTimeStamps.size(); iTimeStamp++) {
                        if (this.isPositionExisting(iTimeStamp)) {
                        	vecDeleting.add(iTimeStamp);
                        }
                    }
                    this.delete(vecDeleting.getArray());
                }
                vecTimeStamps.setSize(iMaxTimeStamp);
                Enumeration enumColumns = this.htColumnNamesWithColumn.elements();
                while (enumColumns.hasMoreElements() == true) {
                	((IColumn)enumColumns.nextElement()).setArraySize((this.vecTimeStamps.size()/1000+1)*1000);
                }
                // The change time array follows the new size so later indexing by position stays
                // in bounds.
                this.checkChangeTimeArray();
                this.setDbChanged();
            }
            // The parent is resized even when this database already had the size; it returns early
            // when its own size already matches.
            if (this.parentDb != null) {
	            this.parentDb.setMaxSize(iMaxTimeStamp);
            }
        }
    }

    /**
     * delete the object on the given positions
     * @param arPositionsToFree
     * @throws Exception
     */
    public void delete(int[] arPositionsToFree) throws Exception {
    	this.delete(arPositionsToFree, (IDatabaseListener)null);
    }
    
    /**
     * Deletes with listeners and the parent. bIsRoot marks the outermost call: a listener that
     * deletes again enters a nested call, which skips the positions already being deleted, and
     * only the outermost call clears that list in finally. Non-existing and duplicate positions
     * are dropped first; nothing happens when none remain or in backup mode.
     */
    public void delete(int[] arPositionsToFree, IDatabaseListener listener) throws Exception {
    	if (arPositionsToFree.length > 0 && DatabaseSynchronizer.isBackup() == false) {
	        synchronized(this.getSynchronizationObjectForChange()) {
				boolean bIsRoot = this.bIsInDelete == false;
				this.bIsInDelete = true;
				try {
					// Duplicates and free positions are removed, so listeners and deleteSilent see
					// each stored position once.
					int[] arValidDeletingPositions = this.getUniqueExistingPositions(arPositionsToFree);
					// Positions already handed to this database's listener by an outer delete are
					// removed here, so a nested delete doesn't report them a second time.
					if (vecDeletingPositions.size() > 0) {
						arValidDeletingPositions = this.filterPositions(this.vecDeletingPositions.getArray(), arValidDeletingPositions);
					}
					if (arValidDeletingPositions.length > 0) {
			        	boolean bStartTransactionHere = this.isInTransaction() == false 
		    											&& this.htTransactionDatabases.size() > 0;
			        	if (bStartTransactionHere) {
			        		startTransaction();
			        	}
			            // The parent deletes the inherited fields at the same positions first,
			            // without this call's listener.
			            if (this.parentDb!=null) {
			                // delete parent's objects
			                this.parentDb.delete(arValidDeletingPositions);
			            }
			            // Only positions announced to this database's own listener are recorded,
			            // since nested deletes come from that listener.
			            if (this.listener != null) {
				            this.vecDeletingPositions.add(arValidDeletingPositions);
			            	this.listener.deletingObjects(arValidDeletingPositions);
			            }
			            if (listener != null) {
			            	listener.deletingObjects(arValidDeletingPositions);
			            }
			            // One time for the whole call, so every position deleted here gets the
			            // same deletion time.
			            int iSeconds = ThreadsPool.currentTimeSeconds();
		            	this.deleteSilent(arValidDeletingPositions, iSeconds);
			            if (this.listener != null) {
			            	this.listener.deletedObjects(arValidDeletingPositions);
			            }
			            if (listener != null) {
			            	listener.deletedObjects(arValidDeletingPositions);
			            }
			        	if (bStartTransactionHere) {
			        		comitTransaction();
			        	}
					}
				} catch (Exception ex) {
					this.rollbackTransaction();
					throw ex;
				} finally {
					// Only the outermost delete resets the state, so nested deletes keep seeing
					// the positions of the outer one.
					if (bIsRoot) {
						this.bIsInDelete = false;
						this.vecDeletingPositions.clear();
					}
				}
			}
    	}
    }
    /**
     * Frees positions of this database only, without listeners or transaction start; callers pass
     * existing positions. The timestamp becomes minus the deletion second and the change time that
     * second, for example -5000 and 5000 at time 5000.
     */
    private void deleteSilent(int[] arPositionsToFree, int iSeconds) throws Exception {
    	if (arPositionsToFree.length > 0) {
	    	this.checkExited();
	        synchronized (this.getSynchronizationObjectForChange()) {
				long lMillisBeforeDelete = ThreadsPool.currentTimeMillis();
		        this.addLog("d " +(arPositionsToFree.length==1?"" +arPositionsToFree[0]:"[" +arPositionsToFree.length+"]"));
	        	// Within a transaction the old timestamps are recorded so rollbackTransaction can
	        	// make the objects exist again.
	        	if (this.isInTransaction()) {
	        		this.vecRollbackTimestampPositions.add(arPositionsToFree);
	        		for (int iPosition = 0; iPosition < arPositionsToFree.length; iPosition++) {
	        			vecRollbackTimestampValues.add(this.vecTimeStamps.elementAt(arPositionsToFree[iPosition]));
	        		}
	        	}
		        this.checkChangeTimeArray();
	            // checkChangeTimeArray ran before, so indexing arChangeTime by these positions
	            // stays in bounds.
	            for (int iPosition = 0; iPosition < arPositionsToFree.length; iPosition++) {
			        // the negated time of deletion marks the position as free
			        this.vecTimeStamps.setElementAt(-iSeconds,arPositionsToFree[iPosition]);
			        this.arChangeTime[arPositionsToFree[iPosition]] = iSeconds;
	            }
		        // The columns drop their values at these positions; the cached existing positions
		        // become invalid next.
		        this.deleteFromColumnsIntern(arPositionsToFree, this.htColumnNamesWithColumn);
		        this.tempExistingPositions = null;
		        this.setDbChanged();
		        this.checkDebug(lMillisBeforeDelete);
			}
    	}
    }
	/**
	 * The key set of the passed table decides which columns are cleared, but the columns
	 * themselves are looked up in htColumnNamesWithColumn; callers pass that same table.
	 */
	private void deleteFromColumnsIntern(int[] arPositionsToFree, Hashtable htColumnsDeleting) {
		if (arPositionsToFree.length > 0) {
			Enumeration enumColumns = htColumnsDeleting.keys();
		    while (enumColumns.hasMoreElements()==true) {
		    	((IColumn) this.htColumnNamesWithColumn.get(enumColumns.nextElement())).delete(arPositionsToFree);
		    }
		}
	}
    /**
     * sets the timestamps and change times of the positions to the current time,
     * also of the parent database and the column iLastChangedDate if it exists.
     */
    public void updateTimestamps(int[] arChangedPositions) {
    	// Also stamps the parent first, so both carry the same time for the positions. The new
    	// stamp is the current second, unless the old one lies between now and now+9, in which
    	// case it becomes old+1, so repeated changes within one second still give distinct stamps.
    	// Example at 1000: old 1000 gives 1001, old 1001 gives 1002, old 1012 gives 1000.
    	if (arChangedPositions.length > 0) {
		    synchronized (this.getSynchronizationObjectForChange()) {
		    	if (this.parentDb!=null) {
			        this.parentDb.updateTimestamps(arChangedPositions);
		    	}
	    		// Within a transaction the old stamps are recorded before they are overwritten.
	    		if (this.isInTransaction()) {
	        		this.vecRollbackTimestampPositions.add(arChangedPositions);
	        		for (int iPosition = 0; iPosition < arChangedPositions.length; iPosition++) {
	        			vecRollbackTimestampValues.add(this.vecTimeStamps.elementAt(arChangedPositions[iPosition]));
	        		}
	        	}
		      this.checkChangeTimeArray();
		      int iSeconds = ThreadsPool.currentTimeSeconds();
	          for (int iPosition = 0; iPosition < arChangedPositions.length; iPosition++) {
	        	  int iValue = iSeconds;
    			  int iOldValue = this.vecTimeStamps.elementAt(arChangedPositions[iPosition]);
    			  if (iOldValue >= iSeconds && iOldValue - iSeconds < 10) {
    				  // the timestamp must change even on several changes in the same second
    				  iValue = iOldValue+1;
    			  }
	              this.vecTimeStamps.setElementAt(iValue, arChangedPositions[iPosition]);
		          this.arChangeTime[arChangedPositions[iPosition]] = iSeconds;
	          }
	          // An int column named iLastChangedDate receives the current second through a
	          // one-element value array for the existing ones among these positions.
	          IColumn columnChangeDate = this.getColumn("iLastChangedDate");
	          if (columnChangeDate != null && columnChangeDate instanceof ColumnInt) {
	        	  columnChangeDate.updateValues(new int[]{iSeconds}, this.getUniqueExistingPositions(arChangedPositions));
	          }
	          this.setDbChanged();
		    }
        }
    }
    
	/**
	 * returns the existing positions of the passed positions without duplicates.
	 * 
	 * @param arPositionsToUse
	 * @return int[]
	 */
    public int[] getUniqueExistingPositions(int[] arPositionsToUse) {
    	// An empty array is returned as passed. One position is returned as the same array when it
    	// holds an object, otherwise as an empty array. Several positions are filtered with temp
    	// marks, keeping the first occurrence in input order; example [5, 3, 5, 0, 99] with 3 and
    	// 5 stored and size 50 gives [5, 3].
    	if (arPositionsToUse.length==0) {
    		return arPositionsToUse;
    	}
        this.setDbUsed();
        int[] arValidPositions;
        synchronized (this.getSynchronizationObject()) {
        	if (arPositionsToUse.length < 2) {
        		arValidPositions = arPositionsToUse;
		        if (!(arValidPositions[0] > 0 && arValidPositions[0] < vecTimeStamps.size() && (this.vecTimeStamps.elementAt(arValidPositions[0]) > 0))) {
		        	arValidPositions = new int[0];
		        }
        	} else {
	            // farTemp is sized for the input and reset before collecting.
	            this.checkTempSize(arPositionsToUse.length);
	            int iTempId = getTempId();
	            int[] arTempArray = getTempArray();
	            for (int iPosition = 0; iPosition < arPositionsToUse.length; iPosition++) {
	                if (this.isPositionExisting(arPositionsToUse[iPosition])
	                && arTempArray[arPositionsToUse[iPosition]]!=iTempId) {
	                    this.farTemp.add(arPositionsToUse[iPosition]);
	                    arTempArray[arPositionsToUse[iPosition]]=iTempId;
	                }
	            }
		        arValidPositions = this.farTemp.getArray();
        	}
		}
		return arValidPositions;
	}

    
    /**
     * returns all positions changed at or after iTimeStamp, the existing ones if bIsAdd, else the deleted ones
     * @param iTimeStamp
     */
    public int[] getChangedPositions(int iTimeStamp, boolean bIsAdd) {
		// Returns the positions whose change time is at or after iTimeStamp; with bIsAdd the ones
		// holding objects, otherwise the others, which are deleted, reserved or never used
		// positions. Example: change time 1005 and stamp -1005 at position 7, called with (1000,
		// false), returns 7. The scan itself runs without the lock.
		long lMillisAtStart = ThreadsPool.currentTimeMillis();
        this.setDbUsed();
        synchronized (this.getSynchronizationObject()) {
            checkChangeTimeArray();
        }
        VectorOfIntegers vecReturn = new VectorOfIntegers();
        // Change times later than one second from now are clamped to that value while scanning, so
        // they are found by the next call with a later time as well.
        int iMaxTime = ThreadsPool.currentTimeSeconds()+1;
        for (int iChangeTime = 0; iChangeTime < this.arChangeTime.length; iChangeTime++) {
        	if (this.arChangeTime[iChangeTime] >= iTimeStamp
        	&& (this.vecTimeStamps.elementAt(iChangeTime) > 0) == bIsAdd) {
        		vecReturn.add(iChangeTime);
                if (this.arChangeTime[iChangeTime] > iMaxTime) {
                	// change times in the future are limited to the current time
                	this.arChangeTime[iChangeTime] = iMaxTime;
                }
        	}
        }
        this.checkDebug(lMillisAtStart);
        return vecReturn.getArray();
	}
    
    /**
     * returns true if an object is stored at the position
     * @param iPosition
     */
    public boolean isPositionExisting(int iPosition) {
        // Position 0, negative positions and positions past the table are treated as non-existing.
        if (iPosition > 0 && iPosition<this.vecTimeStamps.size() && (this.vecTimeStamps.elementAt(iPosition)>0)) {
        	return true;
        }
        return false;
    }
    
    
    /**
     * update the object on the given positions
     * @param oObject
     * @param arObjectsPosition
     * @throws Exception
     */
    public void update(Object oObject, int[] arObjectsPosition, String sFieldsToUpdate) throws Exception {
    	this.update(oObject, arObjectsPosition, sFieldsToUpdate, null);
    }
    public void update(Object oObject, int[] arObjectsPosition, String sFieldsToUpdate, IDatabaseListener listener) throws Exception {
    	Object[] arObjectsToUpdate;
        // oObject may be one object used for every position or an Object[] with one object per
        // position.
        if (oObject instanceof Object[] == false) {
            arObjectsToUpdate = new Object[]{oObject};
        } else {
        	arObjectsToUpdate = (Object[]) oObject;
        }
    	this.updateArray(arObjectsToUpdate, arObjectsPosition, sFieldsToUpdate, listener);
    }
    /**
     * update the objects on the given positions
     * @param arObjectsToUpdate
     * @param arObjectsPosition
     * @throws Exception
     */
    public void updateArray(Object[] arObjectsToUpdate, int[] arObjectsPosition, String sFieldsToUpdate) throws Exception {
    	this.updateArray(arObjectsToUpdate, arObjectsPosition, sFieldsToUpdate, null);
    }
    private void updateArray(Object[] arObjectsToUpdate, int[] arObjectsPosition, String sFieldsToUpdate, IDatabaseListener listener) throws Exception {
    	// Nothing is done for an empty position list or in backup mode.
    	boolean bIsWriteOperation = arObjectsPosition.length > 0 && DatabaseSynchronizer.isBackup() == false;
    	if (bIsWriteOperation) {
	    	// null and "" mean no explicit field list, which selects the columns by their values
	    	// below.
	    	if (sFieldsToUpdate == null) {
	    		sFieldsToUpdate = "";
	    	}
	        this.addLog("u " +(arObjectsPosition.length==1?"" +arObjectsPosition[0]:"[" +arObjectsPosition.length+"]"));
	        synchronized (this.getSynchronizationObjectForChange()) {
		        // Positions without objects and duplicates are dropped; when none remain the
		        // update ends without listeners.
		        int[] arValidPositions = this.getUniqueExistingPositions(arObjectsPosition);
		        if (arValidPositions.length != arObjectsPosition.length ) {
	        		if (arValidPositions.length == 0) {
	        			return; // nothing to update
	        		}
		        	// With one object per position, the objects are kept in step with the
		        	// remaining positions; with a single object it stays and is applied to every
		        	// remaining position.
		        	if (arObjectsToUpdate.length > 1) {
			            // keep only the objects of existing positions
		        		int[] arTempArray = getTempArray();
			            int iTempId = this.getTempId();
		                checkTempSize(arObjectsPosition.length);
		                VectorOfObjects vecValidObjects = new VectorOfObjects();
			            for (int iIndex = 0; iIndex < arObjectsPosition.length; iIndex++) {
			                if ( isPositionExisting(arObjectsPosition[iIndex])
			                && arTempArray[arObjectsPosition[iIndex]]!=iTempId) {
			                    arTempArray[arObjectsPosition[iIndex]]=iTempId;
			                    this.farTemp.add(arObjectsPosition[iIndex]);
			                    vecValidObjects.addElement(arObjectsToUpdate[iIndex]);
			                }
			            }
				        arValidPositions = this.farTemp.getArray();
				        arObjectsToUpdate = (Object[]) vecValidObjects.getArray();
		        	}
		            // From here only stored, unique positions are updated.
		            arObjectsPosition = arValidPositions;
		        }
		        try {
		        	boolean bStartTransactionHere = this.isInTransaction() == false 
		    											&& this.htTransactionDatabases.size() > 0;
		        	if (bStartTransactionHere) {
		        		startTransaction();
		        	}
			        // tell the listener, that objects will be updated
			        if (this.listener != null) this.listener.updatingObjects(arObjectsPosition, arObjectsToUpdate, sFieldsToUpdate);
			        if (listener != null) listener.updatingObjects(arObjectsPosition, arObjectsToUpdate, sFieldsToUpdate);
			        
		        	Hashtable htColumnWithObjectArray = new Hashtable();
			        Enumeration enumColumnNames = this.htColumnNamesWithColumn.keys();
			        while (enumColumnNames.hasMoreElements()){
			            // decide the fields which should be changed
			            String sColumnName = (String) enumColumnNames.nextElement();
			            IColumn column = (IColumn)this.htColumnNamesWithColumn.get(sColumnName);
			            Object oValues = column.readArrayFromObjects(arObjectsToUpdate);
			            // Without a field list a column is written when the first flag returned by
			            // areDefaultValues for the read values is false; with a list, only the
			            // columns DatabaseConnection.fieldIsSet finds in it are written.
			            if ((column.areDefaultValues(oValues)[0] == false && sFieldsToUpdate.length() == 0)
			                    || DatabaseConnection.fieldIsSet(sColumnName, sFieldsToUpdate)) {
				            htColumnWithObjectArray.put(column, oValues);
			            }
			        }
			        // Values are stored only when a column was chosen.
			        if (htColumnWithObjectArray.size() > 0) {
		    	        this.updateIntern(arObjectsPosition, htColumnWithObjectArray);
		    	        this.setDbChanged();
			        }
		    	    // update the parent-columns
		        	if (this.parentDb!=null) {
		                // The parent updates the inherited fields with the same objects, positions
		                // and field list.
		                this.parentDb.updateArray(arObjectsToUpdate, arObjectsPosition, sFieldsToUpdate);
		        	}
		        	// Timestamps and the updated notification follow only when this database
		        	// changed a column or has a parent; otherwise listeners receive only the
		        	// updating call.
		        	if (htColumnWithObjectArray.size() > 0 || this.parentDb != null) {
		        		this.updateTimestamps(arObjectsPosition);
				        // tell the listener, that objects were updated
			        	if (this.listener != null) this.listener.updatedObjects(arObjectsPosition, arObjectsToUpdate, sFieldsToUpdate);
			        	if (listener != null) listener.updatedObjects(arObjectsPosition, arObjectsToUpdate, sFieldsToUpdate);
		        	}
		        	if (bStartTransactionHere) {
		        		comitTransaction();
		        	}
		        } catch (Exception ex) {
		        	this.rollbackTransaction();
		        	throw ex;
		        }
			}
	    }
    }
    /**
     * returns the object stored at the passed position, a new instance if there is none
     * @param iPosition the position used to read the object
     * @return Object
     * @throws Exception
     * */
    public Object getObject(int iPosition) throws Exception {
    	// A position without object returns a fresh instance of the stored class instead of null.
    	if (this.isPositionExisting(iPosition)) {
        	return this.getObjects(new int[]{iPosition})[0];
    	}
    	return classOfObjects.newInstance();
    }
    /**
     * returns the objects stored at the positions, null for not existing positions
     * @param arPositions the positions used to read the objects
     * @return Object[]
     * @throws Exception
     * */
    public Object[] getObjects(int[] arPositions) throws Exception {
    	// Returns an array parallel to the input with null at non-existing positions; a position
    	// given twice produces two separate instances. The parent fills the inherited fields
    	// first, then this database its own columns, all under one lock so the fields come from
    	// one state.
    	if (arPositions.length == 0) {
    		return new Object[0];
    	}
    	if (this.listener != null) {
    		this.listener.gettingObjects(arPositions);
    	}
        this.setDbUsed();
        Object[] oArray = new Object[arPositions.length];
        this.addLog("g " +(arPositions.length==1?"" +arPositions[0]:"[" +arPositions.length+"]"));
        VectorOfObjects vecExistingObjects = new VectorOfObjects();
        // Objects implementing DatabaseConnection.IObjectWithId receive their position as id.
        boolean bHasId = DatabaseConnection.IObjectWithId.class.isAssignableFrom(this.classOfObjects);
        synchronized (this.getSynchronizationObject()) {
	        this.checkTempSize(arPositions.length);
	        for (int iIndex = 0; iIndex < oArray.length; iIndex++) {
				// Only stored positions get an instance; they are collected into farTemp in step
				// with vecExistingObjects so the columns can write field values by index.
				if (this.isPositionExisting(arPositions[iIndex])) {
			       	 oArray[iIndex] = classOfObjects.newInstance();
				     this.farTemp.add(arPositions[iIndex]);
				     vecExistingObjects.addElement(oArray[iIndex]);
				     if (bHasId) {
				    	 ((DatabaseConnection.IObjectWithId)oArray[iIndex]).setId(arPositions[iIndex]);
				     }
				}
	        }
	        if (this.parentDb != null) {
	            this.parentDb.fillObjectFromColumns(this.farTemp.getArray(), vecExistingObjects.getArray());
	        }
	        this.fillObjectFromColumns(this.farTemp.getArray(), vecExistingObjects.getArray());
		}
        if (this.listener != null) {
        	this.listener.gotObjects(arPositions, oArray);
        }
        return oArray;
    }
	/**
	 * writes the values of the columns to the fields of the objects
	 * @param arPositions
	 * @param arExistingObjects
	 * @throws Exception
	 */
	private void fillObjectFromColumns(int[] arPositions, Object[] arExistingObjects) throws Exception {
		if (arPositions.length > 0) {
		    this.setDbUsed();
		    Enumeration enumColumns = this.htColumnNamesWithColumn.elements();
		    while (enumColumns.hasMoreElements() == true) {
		        IColumn column = (IColumn)enumColumns.nextElement();
		        Object valuesInObject = column.getArrayFromPositions(arPositions);
		        column.writeValuesToObjects(valuesInObject, arExistingObjects);
		    }
		}
	}
	/**
	 * Objects and timestamps are read under one lock, so each timestamp belongs to the returned
	 * object state; the result is {Object[] objects, int[] timestamps}.
	 */
	public Object getObjectsWithTimestamps(int[] arPositions) throws Exception {
        Object[] oArray;
		synchronized (this.getSynchronizationObject()) {
			Object[] arObjects = this.getObjects(arPositions);
			int[] arTimestamps = this.getTimeStamps(arPositions);
			oArray = new Object[]{arObjects, arTimestamps};
		}
        return oArray;
	}
    /**
     * Tells whether a criteria string already names a column as a term by text search. Example:
     * with "iAge", "iAge>5 and sName like%" gives true by the start and '>', "(iAge=3)" by the
     * brace form, while "xiAge=3" gives false because no checked prefix or suffix fits.
     */
    private boolean criteriaContains(String s, String sColumnName) {
		int iStartAt = s.indexOf(sColumnName);
		if (iStartAt == -1) {
			return false;
		} else if (s.trim().equals(sColumnName)) {
			return true;
		}
		s = s.trim();
		// At the start, the name counts only when followed by a space or an operator character, so
		// a longer name beginning with it is not matched.
		if (s.startsWith(sColumnName)) {
			char chNext = s.charAt(sColumnName.length());
			if (chNext == ' ' || chNext == '=' || chNext == '<'
				|| chNext == '>' || chNext == '%' || chNext == '!') {
				return true;
			}
		}
		// Inside the string, the name must follow a space and be followed by a space, an operator,
		// a closing brace or the end of the string.
		sColumnName = " " + sColumnName;
		if ((s.indexOf(sColumnName) > -1 && s.indexOf(sColumnName+" ") > -1)
			|| s.indexOf(sColumnName+"=") > -1
			|| s.indexOf(sColumnName+">") > -1
			|| s.indexOf(sColumnName+"<") > -1
			|| s.indexOf(sColumnName+"%") > -1
			|| s.indexOf(sColumnName+"!") > -1
			|| s.indexOf(sColumnName+")") > -1
			|| s.endsWith(sColumnName)) {
			return true;
		}
		// The same checks are repeated for the name right after an opening brace, and below after
		// '!'.
		String sBrace = "(" + sColumnName.substring(1);
		if ((s.indexOf(sBrace) > -1 && s.indexOf(sBrace+" ") > -1)
			|| s.indexOf(sBrace+"=") > -1
			|| s.indexOf(sBrace+">") > -1
			|| s.indexOf(sBrace+"<") > -1
			|| s.indexOf(sBrace+"%") > -1
			|| s.indexOf(sBrace+"!") > -1
			|| s.indexOf(sBrace+")") > -1
			|| s.endsWith(sBrace)) {
			return true;
		}
		sColumnName = "!" + sColumnName.substring(1);
		if ((s.indexOf(sColumnName) > -1 && s.indexOf(sColumnName+" ") > -1)
			|| s.indexOf(sColumnName+"=") > -1
			|| s.indexOf(sColumnName+">") > -1
			|| s.indexOf(sColumnName+"<") > -1
			|| s.indexOf(sColumnName+"%") > -1
			|| s.indexOf(sColumnName+"!") > -1
			|| s.indexOf(sColumnName+")") > -1
			|| s.endsWith(sColumnName)) {
			return true;
		}
		return false;
	}
    
    /**
     * searches the positions of the objects matching the passed object
     * @return arPositions including the searched object
     */
    public int[] search(Object o) throws Exception {
    	return this.search(o, null, null);
    }
    /**
     * Packs the search into the key table: "" holds the template object, "sys c" the criteria and
     * "sys s" the order; empty strings are left out.
     */
    public int[] search(Object o, String sCriteria, String sOrderBy) throws Exception {
    	Hashtable htSearchedObjects = new Hashtable();
    	htSearchedObjects.put("", o);
    	if (sCriteria != null && sCriteria.length() > 0) {
	    	htSearchedObjects.put("sys c", sCriteria);
    	}
    	if (sOrderBy != null && sOrderBy.length() > 0) {
	    	htSearchedObjects.put("sys s", sOrderBy);
    	}
        return this.search(htSearchedObjects);
    }
    public int[] search(Hashtable htSearchedObjects) throws Exception {
    	return (int[]) this.searchAsObject(htSearchedObjects);
    }
    /**
     * Search entry point. Keys "sys c", "sys s" and "sys f" carry criteria, order and a field to
     * return; "" carries the template; other keys are column names mapped to values used by the
     * criteria. The criteria are completed from these values, normalised, evaluated, then sorted;
     * with "sys f" the values of that column at the sorted positions are returned instead of the
     * positions.
     */
    public Object searchAsObject(Hashtable htSearchedObjects) throws Exception {
        long startTime = ThreadsPool.currentTimeMillis();
        this.addLog("s");
        this.setDbUsed();
        String sCriteria = (String)htSearchedObjects.get("sys c");
        if (sCriteria == null) {
        	sCriteria = "";
        }
        // When set, the result becomes that column's values instead of positions.
        String sSelectedFieldName = (String)htSearchedObjects.get("sys f");
        Enumeration enumColumnNames = htSearchedObjects.keys();
        while (enumColumnNames.hasMoreElements() == true) {
        	String sColumnName = enumColumnNames.nextElement().toString();
        	if (sColumnName.equals("sys c") == false
	            && sColumnName.equals("sys s") == false
	            && sColumnName.equals("sys f") == false) {
	        	Object oSearch = htSearchedObjects.get(sColumnName);
	        	// A value of exactly the stored class adds a criterion for each of its non-default
	        	// fields not yet named.
	        	if (oSearch.getClass().equals(this.classOfObjects)) {
					sCriteria = fillCriteriaFromObject(sCriteria, oSearch);
	        		continue;
	        	} else if (criteriaContains(sCriteria, sColumnName)) {
	        		// Columns already named in the criteria keep the expression the caller wrote.
	        		continue;
	        	} else if (oSearch.getClass().isArray() == true
	        				|| oSearch.getClass() == String.class 
	        				|| oSearch instanceof Hashtable 
		        			|| getDatabase(oSearch.getClass()).fillCriteriaFromObject("", oSearch).length() > 0) {
		    		// Other columns are added when their value is an array, a String, a nested
		    		// search table, or an object with non-default fields in its own database; that
		    		// last test loads the database of the value's class if needed.
		    		sCriteria = DatabaseConnection.addCriteria(sCriteria, sColumnName, false);
	        	}
        	}
		}
		// Double spaces are collapsed so the " and " and " or " searches in searchPositionsIntern
		// find their operators.
		int iDoubleSpaceAt = sCriteria.indexOf("  ");
        while (iDoubleSpaceAt > -1) {
        	sCriteria = sCriteria.substring(0, iDoubleSpaceAt)+sCriteria.substring(iDoubleSpaceAt+1);
        	iDoubleSpaceAt = sCriteria.indexOf("  ");
        }
	    // Criteria starting with "or " are discarded entirely, and empty criteria select every
	    // stored object.
	    if (sCriteria.trim().startsWith("or ")) {
	    	sCriteria="";
	    }
	    int[] arReturn = searchPositionsIntern(htSearchedObjects, sCriteria);
        arReturn = getSortedPositions(arReturn, htSearchedObjects);
        this.checkDebug(startTime);
    	if (sSelectedFieldName == null || sSelectedFieldName.length() == 0) {
	        return arReturn;
    	} else {
    		IColumn column = this.getColumn(sSelectedFieldName); 
    		return column.getArrayFromPositions(arReturn);
    	}
    }
	/**
	 * Appends a criterion for each column, the parent's first, whose value in oSearch is not
	 * default and that is not named yet: "name like%" for string columns, "name =" for others.
	 * Example: sName "Al" and iAge 0 add only "sName like%". The values are not put in the text;
	 * searchPositionsIntern takes them from the template under "".
	 */
	private String fillCriteriaFromObject(String sCriteria, Object oSearch) throws Exception {
		if (this.parentDb != null) {
			sCriteria = this.parentDb.fillCriteriaFromObject(sCriteria, oSearch);
		}
		Object[] arValues = new Object[]{oSearch};
		for (Enumeration enumColumns = this.htColumnNamesWithColumn.keys(); enumColumns.hasMoreElements();) {
			String sColumnName = (String) enumColumns.nextElement();
    		if (this.criteriaContains(sCriteria, sColumnName) == false) {
	    		IColumn column = (IColumn) this.htColumnNamesWithColumn.get(sColumnName);
	    		if (column.areDefaultValues(column.readArrayFromObjects(arValues))[0] == false) {
		    		sCriteria = DatabaseConnection.addCriteria(sCriteria, sColumnName+" "+ (column instanceof ColumnString 
		    		  ? "like%"	: "="), false);
	    		}
    		}
		}
		return sCriteria;
	}
    /**
     * Returns for each input index its rank in the sorted order. A dotted name like "a.b" follows
     * column a, which holds positions in the database of the value's class, and sorts by b there.
     * Ranks come from the column's getSortedIndexes for plain names.
     */
    private int[] getSortedIndexes(int[] arPositions, Hashtable htValues, String sOrderBy, String sFullOrderByColumnName) throws Exception {
        int[] arReturn = null;
        int iSubTable = sOrderBy.indexOf(".");
		if (iSubTable > -1) {
			String sColumnName = sOrderBy.substring(0, iSubTable);
			String sNextColumnNames = sOrderBy.substring(iSubTable+1);
			// The value that names the other database is looked up by the full path first, then by
			// the plain column name; a nested search table supplies its template under "".
			Object oValue = htValues.get(sFullOrderByColumnName+sColumnName);
			if (oValue == null) {
				oValue = htValues.get(sColumnName);
			}
			if (oValue instanceof Hashtable) {
				oValue = ((Hashtable)oValue).get("");
			}
			Database db = getDatabase(oValue.getClass());
			int[] arDatabasePositions = (int[]) this.getColumn(sColumnName).getArrayFromPositions(arPositions);
			VectorOfIntegers vecValuePositions = new VectorOfIntegers();
			VectorOfIntegers vecDatabasePositions = new VectorOfIntegers();
			// Input indexes are split into those whose column value points to a stored object in
			// the other database and those that don't.
			for (int iDbPositionIndex = 0; iDbPositionIndex < arDatabasePositions.length; iDbPositionIndex++) {
				if (arDatabasePositions[iDbPositionIndex] > 0 
					&& arDatabasePositions[iDbPositionIndex] < db.vecTimeStamps.size() 
					&& db.vecTimeStamps.elementAt(arDatabasePositions[iDbPositionIndex]) > 0) {
					vecDatabasePositions.add(iDbPositionIndex);
				} else {
					vecValuePositions.add(iDbPositionIndex);
				}
			}
			// When every value points to a stored object, the ranks come entirely from the other
			// database's sort. When none does, arReturn stays null and the caller keeps the order.
			if (vecValuePositions.size() == 0) {
				synchronized (db.getSynchronizationObject()) {
					arReturn = db.getSortedIndexes(arDatabasePositions, htValues, sNextColumnNames, sFullOrderByColumnName+sColumnName+".");
				}
			} else if (vecDatabasePositions.size() > 0) {
				// Mixed case: unresolved indexes rank first in input order, resolved ones follow
				// offset by their count. Example: values [0, 7, 3] with 7 and 3 stored: index 0
				// gets rank 0, and if 3 sorts before 7, index 2 gets 1 and index 1 gets 2.
				arReturn = new int[arPositions.length];
				for (int iIndex = 0; iIndex < vecValuePositions.size(); iIndex++) {
					arReturn[vecValuePositions.elementAt(iIndex)] = iIndex;
				}
				int[] arOrigialDbPositions = new int[vecDatabasePositions.size()]; 
				for (int iIndex = 0; iIndex < arOrigialDbPositions.length; iIndex++) {
					arOrigialDbPositions[iIndex] = arPositions[vecDatabasePositions.elementAt(iIndex)];
				}
				int[] arSortedValuePositions;
				synchronized (db.getSynchronizationObject()) {
					arSortedValuePositions = db.getSortedIndexes((int[]) this.getColumn(sColumnName).getArrayFromPositions(arOrigialDbPositions), htValues, sNextColumnNames, sFullOrderByColumnName+sColumnName+".");
				}
				for (int iIndex = 0; iIndex < arSortedValuePositions.length; iIndex++) {
					arReturn[vecDatabasePositions.elementAt(iIndex)] = arSortedValuePositions[iIndex]+vecValuePositions.size();
				}
			}
		} else {
			// An unknown column name throws instead of leaving the order unchanged.
			IColumn column = this.getColumn(sOrderBy);
	        if (column == null) {
	        	throwException("Column not found: " + sOrderBy);
	        }
	        arReturn = column.getSortedIndexes(arPositions);
		}
        return arReturn;
	}
    public int[] getSortedPositions(int[] arPositions, Hashtable htValues) throws Exception {
        if (arPositions.length > 1) {
        	// A null table sorts by position through the id column; a table without "sys s" leaves
        	// the positions as they are, as does an array of fewer than two positions.
        	String sOrderBy = htValues == null ? "." : ((String)htValues.get("sys s"));
            if (sOrderBy != null) {
		        this.setDbUsed();
			    return getSortedPositionsIntern(arPositions, htValues, sOrderBy);
            }
        }
        return arPositions;
    }
	private int[] getSortedPositionsIntern(int[] arPositions, Hashtable htValues, String sOrderBy) throws Exception {
		// Terms separated by commas are applied one after another, each re-sorting the result of
		// the one before; blank terms are skipped.
		for (int iLastFound = -1; iLastFound+1 < sOrderBy.length(); ) {
		    int iFirstIndexOf = sOrderBy.indexOf(',', iLastFound+1);
		    if (iFirstIndexOf == -1) {
		    	iFirstIndexOf = sOrderBy.length();
		    }
		    String sSingleCriteria = sOrderBy.substring(iLastFound+1, iFirstIndexOf).trim();
		    iLastFound = iFirstIndexOf;
		    if (sSingleCriteria.length() > 0) {
		    	boolean bIsDescending = false;
				// Each '!' in a term toggles descending and is removed, so "!iAge" sorts
				// descending and "!!iAge" ascending.
				int iEvenOdd = sSingleCriteria.indexOf('!');
				if (iEvenOdd > -1) {
					bIsDescending = true;
					sSingleCriteria = sSingleCriteria.substring(0, iEvenOdd)+sSingleCriteria.substring(iEvenOdd+1);
				}
				iEvenOdd = sSingleCriteria.indexOf('!');
				while (iEvenOdd > -1) {
					bIsDescending = ! bIsDescending;
					sSingleCriteria = sSingleCriteria.substring(0, iEvenOdd)+sSingleCriteria.substring(iEvenOdd+1);
				    iEvenOdd = sSingleCriteria.indexOf('!');
				}
			    // A term ending in "." sorts by position through the id column; others go through
			    // the column lookup, which may follow dotted paths.
			    int[] arSortedIndexes = sSingleCriteria.endsWith(".") 
			    	? this.colId.getSortedIndexes(arPositions) : getSortedIndexes(arPositions, htValues, sSingleCriteria, "");
			    if (arSortedIndexes != null) {
					int[] arSortedPositions = new int[arSortedIndexes.length];
					int iIndex;
					// Ranks place each position at its sorted index; descending mirrors the index.
					// Example: ranks [2, 0, 1] for [a, b, c] give [b, c, a] ascending and [a, c,
					// b] descending.
					if (bIsDescending) {
						for (iIndex = 0; iIndex < arSortedIndexes.length; iIndex++) {
						    arSortedPositions[arSortedPositions.length-1 - arSortedIndexes[iIndex]] = arPositions[iIndex];
						}
					} else {
						for (iIndex = 0; iIndex < arSortedIndexes.length; iIndex++) {
						    arSortedPositions[arSortedIndexes[iIndex]] = arPositions[iIndex];
						}
					}
					arPositions = arSortedPositions;
			    }
		    }
		}
		return arPositions;
	}
    public IColumn getColumn(String sColumnName) {
        this.setDbUsed();
        IColumn column = null;
        // "." and the id field name select the id column; other names are searched here and then
        // up the parent chain, so a child finds inherited columns. Unknown names return null.
        if (sColumnName.equals(".") || sColumnName.equals(ColumnId.ID_FIELD_NAME)) {
        	column = this.colId;
        } else {
	        column = (IColumn) this.htColumnNamesWithColumn.get(sColumnName);
	        if (column == null && this.parentDb != null) {
	        	column = this.parentDb.getColumn(sColumnName);
	        }
        }
        return column;
    }

    /**
     * returns the timestamps of the positions, a not existing position will return timestamp 0
	 * @see sellefen.db.client.IDatabase#getTimeStamps(int[])
     * @param arPositions
     * @return int[]
     */
    public int[] getTimeStamps(int[] arPositions) {
		// The result is parallel to the input, with 0 for positions that don't hold an object.
		if (arPositions.length == 0) {
			return new int[0];
		}
		int[] arTimeStamps = new int[arPositions.length];
		synchronized (this.getSynchronizationObject()) {
	    	for (int iIndexOfPositions = 0; iIndexOfPositions < arPositions.length; iIndexOfPositions++) {
	    		if (this.isPositionExisting(arPositions[iIndexOfPositions])) {
			    	arTimeStamps[iIndexOfPositions] = this.getTimeStamp(arPositions[iIndexOfPositions]);
	    		}
	    	}
		}
		return arTimeStamps;
	}
    /**
     * Unlike getTimeStamps it doesn't check for objects: deleted positions keep their negative
     * stamps, reserved ones give 0 and positions past the end 0. Delta writing and
     * getSynchronizationInfos rely on this sign.
     */
    private int[] getTimeStampsInternal(int[] arPositions) {
    	int[] arReturn = new int[arPositions.length];
    	for (int iReturn = 0; iReturn < arReturn.length; iReturn++) {
    		if (arPositions[iReturn] < this.vecTimeStamps.size()) {
    			arReturn[iReturn] = this.getTimeStamp(arPositions[iReturn]);
    		}
    	}
    	return arReturn;
    }
	/**
	 * A child reads the parent's stamp because the parent stamps shared positions; a reserved
	 * position reads as 0.
	 */
	int getTimeStamp(int iPosition) {
	    return this.parentDb == null ? isReserved(iPosition) ? 0 : this.vecTimeStamps.elementAt(iPosition)
	    		: this.parentDb.getTimeStamp(iPosition);
	}
    /**
     * returns all positions matching the criteria
     * @return
     * @throws Exception
     */
	private int[] searchPositionsIntern(Hashtable htSearchedObjects, String sConcrCriteria) throws Exception {
        // Evaluates the criteria string left to right. A part preceded by "and " is intersected
        // with the result so far, otherwise united with it; leading '!' characters invert a part
        // within the stored positions; parentheses are evaluated recursively. Example: "iAge>5 and
        // (sName like% or sCity=)" unites the iAge result into the empty set, then intersects it
        // with the union of the two inner terms.
        if (htSearchedObjects.containsKey("") == false) {
            htSearchedObjects.put("", this.classOfObjects.newInstance());
        }
        int[] arFoundPositions = new int[]{};
		sConcrCriteria = sConcrCriteria.trim();
		
		// Without criteria every stored position is found.
		if (sConcrCriteria.length() == 0) {
        	// without criteria all existing positions are found
			arFoundPositions = this.getExistingPositions();
		} else {
			while (sConcrCriteria.trim().length() > 0) {
		    	int[] arFoundPositionsInternal = {};
	    		boolean bAddPositions = true;
		    	// "and " makes this part intersect; "or " only removes the keyword because union
		    	// is the default.
		    	if (sConcrCriteria.toLowerCase().startsWith("and ")) {
		        	bAddPositions = false;
		        	sConcrCriteria = sConcrCriteria.substring(3).trim();
		    	} else if (sConcrCriteria.toLowerCase().startsWith("or ")) {
		        	sConcrCriteria = sConcrCriteria.substring(2).trim();
		    	}
		    	boolean bInvertResult = false;
		    	// An even number of leading '!' cancels out.
		    	while (sConcrCriteria.startsWith("!")) {
		        	bInvertResult = ! bInvertResult;
		        	sConcrCriteria = sConcrCriteria.substring(1);
		    	}
		    	int iOrIndex = sConcrCriteria.toLowerCase().indexOf(" or ");
		    	int iAndIndex = sConcrCriteria.toLowerCase().indexOf(" and ");
		    	int iFirstBrace = sConcrCriteria.indexOf("(");
		    	String sPart = null;
		    	boolean bCheckImmediatly = false;
		    	int iNextIndex = 0;
		    	// A single term without operators or braces is evaluated at once and ends the
		    	// loop.
		    	if ((iOrIndex == -1 && iAndIndex == -1 && iFirstBrace == -1)) {
		    		bCheckImmediatly = true;
		    	} else if (iFirstBrace > -1 && (iOrIndex > -1 && iOrIndex > iFirstBrace || iOrIndex == -1) 
			    							 && (iAndIndex > -1 && iAndIndex > iFirstBrace || iAndIndex == -1)) {
		    		// search for the closing brace
		    		int iOpenBraces = 0;
		    		// A brace that comes before any " or " or " and " is matched with its closing
		    		// brace by counting nesting; the inner text is evaluated recursively and the
		    		// loop continues after it.
		    		int iEndBrace = 0;
		    		for (int iCharIndex = iFirstBrace; iCharIndex < sConcrCriteria.length() && iEndBrace == 0; iCharIndex++) {
		    			if (sConcrCriteria.charAt(iCharIndex) == '(') iOpenBraces++;
		    			else if (sConcrCriteria.charAt(iCharIndex) == ')' && --iOpenBraces == 0) iEndBrace = iCharIndex;
		    		}
		    		if (iOpenBraces != 0) {
		    			this.throwException("Wrong number of braces in criteria '" + sConcrCriteria + "'");
		    		}
		    		sPart = sConcrCriteria.substring(iFirstBrace+1, iEndBrace);
			    	iNextIndex = iEndBrace+1;
		    	} else if (iOrIndex > -1 && iAndIndex > -1) {
		    		// Otherwise the part runs up to the first operator and the loop continues from
		    		// that operator.
		    		iNextIndex = Math.min(iOrIndex, iAndIndex);
		    		sPart = sConcrCriteria.substring(0, iNextIndex);
		    	} else if (iOrIndex > -1 && iAndIndex == -1) {
			    	iNextIndex = iOrIndex;
		    		sPart = sConcrCriteria.substring(0, iNextIndex);
		    	} else if (iOrIndex == -1 && iAndIndex > -1) {
			    	iNextIndex = iAndIndex;
		    		sPart = sConcrCriteria.substring(0, iNextIndex);
		    	}
		    	if (bCheckImmediatly) {
                    String sCriteria = sConcrCriteria;
	                try {
		                // A '!' inside a term is removed and inverts the term's result at the end.
		                int iInvertIndex = sCriteria.indexOf("!");
		                if (iInvertIndex > -1) {
		                	sCriteria = sCriteria.substring(0, iInvertIndex)+sCriteria.substring(iInvertIndex+1);
		                }
		                
		                // The operator position is the first '=', else '>', else '<', else "like";
		                // the column name is the text before it.
		                int iValueStart = sCriteria.indexOf("=");
		                if (iValueStart == -1) {
			                iValueStart = sCriteria.indexOf(">");
		                }
		                if (iValueStart == -1) {
			                iValueStart = sCriteria.indexOf("<");
		                }
		                if (iValueStart == -1) {
			                iValueStart = sCriteria.toLowerCase().indexOf("like");
		                }
		                // A term without operator becomes "name=", comparing the column with the
		                // value from the table.
		                if (iValueStart == -1) {
			                iValueStart = sCriteria.length();
			                sCriteria += "=";
		                }
		                Object oObject;
		                String sColumnName = sCriteria.substring(0, iValueStart).trim();
		                oObject = htSearchedObjects.get(sColumnName);
		                // No value under the column name falls back to the template object under
		                // "".
		                if (oObject == null) {
		                	oObject = htSearchedObjects.get("");
		                } else if (oObject instanceof Hashtable) {
		                	// A nested search table is evaluated in its own database; the result
		                	// is its positions, or a column's values with "sys f".
		                	Hashtable htCriteriaValues = (Hashtable) oObject;
		                	Database db = getDatabase(htCriteriaValues.get("").getClass());
		                	oObject = db.searchAsObject(htCriteriaValues);
		                } else if (oObject.getClass().isArray() == false
		                			&& this.classOfObjects.equals(oObject.getClass()) == false
		                			&& oObject.getClass().equals(String.class) == false) {
			                // replace the object by the positions found with it in its database
	                		Hashtable htCriteriaFields = new Hashtable();
			           		// An object of another class is replaced by the positions of matching
			           		// objects in its own database.
			           		htCriteriaFields.put("", oObject);
		                	Database db = getDatabase(oObject.getClass());
			                oObject = db.search(htCriteriaFields);
		                }
		                // Leading and trailing dots are stripped, so "." becomes empty and selects
		                // position filtering.
		                while (sColumnName.startsWith(".")) {
		                	sColumnName = sColumnName.substring(1); 
		                }
		                while (sColumnName.endsWith(".")) {
		                	sColumnName = sColumnName.substring(0, sColumnName.length()-1); 
		                }
	        	    	// An empty name requires the value to be int[] positions, which are taken
	        	    	// as found; a single position is further filtered through the id column
	        	    	// with the operator text.
	        	    	if (sColumnName.length() == 0) {
	        	    		if (oObject instanceof int[] == false) {
				                throwException("Criteria not valid: " + sCriteria);
	        	    		}
	        	    		arFoundPositionsInternal = (int[]) oObject;
	        	    		if (arFoundPositionsInternal.length == 1) {
	        	    			String sValue = sCriteria.substring(iValueStart).trim(); 
	        	    			synchronized (this.getSynchronizationObject()) {
			        	        	arFoundPositionsInternal = this.colId.searchPositions(arFoundPositionsInternal, sValue);
	        	    			}
	        	    		}
	        	    	} else {
			                // A name not found here or in a parent is read as a column of the
			                // value's database at the positions given by the value.
			                IColumn column = this.getColumn(sColumnName);
				            // if the column is not found, it's in another database, search in the pointed database
			                if (column == null) {
			                	IDatabase db = getDatabase(htSearchedObjects.get(sColumnName).getClass());
				                synchronized (db.getSynchronizationObject()) {
		                        arFoundPositionsInternal = (int[]) db.getColumn(sColumnName).getArrayFromPositions((int[])oObject);
				                }
			                } else {
				                String sValue = sCriteria.substring(iValueStart).trim(); 
			                	if (oObject.getClass().isArray() == false) {
		                			// A String may list several values separated by "|", which the
		                			// column converts into its value type; a "!!" at the start or
		                			// end adds the empty string as a candidate.
		                			if (oObject instanceof String) {
		    		                	String sObject = (String) oObject;
		    		                	// one value or several separated by |
			    		                	VectorOfObjects vecStrings = new VectorOfObjects();
		    		                		Compiler.split(sObject, "|", vecStrings);
		    		                		if (sObject.startsWith("!!") || sObject.endsWith("!!")) {
			    		                		vecStrings.addElement("");
		    		                		}
		    		                		String[] arStrings = new String[vecStrings.size()];
		    		                		System.arraycopy(vecStrings.getArray(), 0, arStrings, 0, arStrings.length);
		    		                		oObject = column.getValuesFromString(arStrings);
		                			} else {
		                				oObject = column.readArrayFromObjects(new Object[]{oObject});
		                        	}
			                	}
				                synchronized (this.getSynchronizationObject()) {
					        		this.checkTempSize(this.vecTimeStamps.size());
					                // When intersecting, the positions found so far are passed so
					                // the column can restrict its search to them; a union searches
					                // without restriction.
					                arFoundPositionsInternal = column.searchPositions(oObject, sValue, bAddPositions ? null : arFoundPositions, this.farTemp);
				                }
			                }
	        	    	}
	                	// Array values may list positions twice or point at freed ones, so the
	                	// result is reduced to unique stored positions.
	                	if (oObject.getClass().isArray()) {
	                		arFoundPositionsInternal = this.getUniqueExistingPositions(arFoundPositionsInternal);
	                	}
	                	if (iInvertIndex > -1) {
							arFoundPositionsInternal = this.filterPositions(arFoundPositionsInternal, this.getExistingPositions());
	                	}
	                	sConcrCriteria = "";
	                } catch (Exception ex) {
	                    // The term and the class name are added to the exception so a failing
	                    // criterion can be located.
	                    throw new HandledException(ex, sCriteria + " " + Compiler.getSimpleClassName(this.getClassOfObjects()));
	                }
		    	} else {
		    		arFoundPositionsInternal = searchPositionsIntern(htSearchedObjects, sPart);
			       	sConcrCriteria = sConcrCriteria.substring(iNextIndex).trim();
		    	}
		        // Inversion is the complement within the stored positions.
		        if (bInvertResult) {
		        	arFoundPositionsInternal = this.filterPositions(arFoundPositionsInternal, this.getExistingPositions());
		        }
	            // The part's result joins the accumulated result as union or intersection.
	            arFoundPositions = this.mergePositions(arFoundPositions, arFoundPositionsInternal, bAddPositions);
		    }
		}
        return arFoundPositions;
	}
/**
 * merges two position-arrays: with bAddPositions the union, else the intersection
 * @param arPositions
 * @param arNewPositions
 * @param bAddPositions
 */
    public int[] mergePositions(int[] arPositions, int[] arNewPositions, boolean bAddPositions) {
    	// With an empty side the union returns the other array and the intersection is empty.
    	// Otherwise the smaller array is marked in the temp array: a union returns it first
    	// followed by unmarked positions of the larger, an intersection the larger's marked
    	// positions in its order. Example: [1,2,3] and [3,4] unite to [3,4,1,2] and intersect to
    	// [3]. Positions must be below the table size.
    	if (arPositions.length==0 
    		|| arNewPositions.length==0) {
    		if (bAddPositions == false) return new int[0];
    		else if (arPositions.length == 0) return arNewPositions;
    		else return arPositions;
    	}
        synchronized (this.getSynchronizationObject()) {
        	// farTemp is sized for the largest possible result: both lengths for a union, the
        	// smaller one for an intersection.
        	this.checkTempSize(bAddPositions ? arPositions.length+arNewPositions.length : Math.min(arPositions.length, arNewPositions.length));
        	if (arPositions.length < arNewPositions.length) {
        		// swap to mark the smaller part
        		int[] arTemp = arPositions;
        		arPositions = arNewPositions;
        		arNewPositions = arTemp;
        	}
	        int[] arTempArray=this.getTempArray();
	        int iTempId=getTempId();
	        for (int iIndex = 0; iIndex < arNewPositions.length; iIndex++) {
	            arTempArray[arNewPositions[iIndex]]=iTempId;
	        }
	        if(bAddPositions == true){
	        	this.farTemp.addFromArray(arNewPositions);
	        	for (int iIndex = 0; iIndex < arPositions.length; iIndex++) {
	                if (arTempArray[arPositions[iIndex]] != iTempId ) this.farTemp.add(arPositions[iIndex]);
	            }
	        } else {
	        	for (int iIndex = 0; iIndex < arPositions.length; iIndex++) {
	                if (arTempArray[arPositions[iIndex]] == iTempId) this.farTemp.add(arPositions[iIndex]);
	            }
	        }
	        arPositions = this.farTemp.getArray();
        }
        return arPositions;
    }
	/**
	 * @see sellefen.db.client.IDatabase#setListener(sellefen.db.client.IDatabaseListener)
	 */
	public void setListener(IDatabaseListener listener) {
		// One listener per database; setting another replaces the previous one.
		this.listener = listener;
	}
	/**
	 * @see sellefen.db.client.IDatabase#getListener()
	 */
	public IDatabaseListener getListener() {
		return listener;
	}
    /**
     * @see sellefen.db.client.IDatabase#filterPositions(int[], int[]) removes all
     *      arUsedPositions from arAllPositions
     */
    public int[] filterPositions(int[] arUsedPositions, int[] arAllPositions) {
        // Returns the positions of arAllPositions not listed in arUsedPositions, in their order.
        // Positions at or past the table size are skipped in both arrays. Example: used [2], all
        // [1, 2, 3, 999], size 100 gives [1, 3]. An empty side returns arAllPositions unchanged.
        if (arUsedPositions.length==0 || arAllPositions.length==0) {
            return arAllPositions;
        }
        this.setDbUsed();
        synchronized (this.getSynchronizationObject()) {
        	int[] arTempArray = getTempArray();
            int iTempId = getTempId();
            // Marking the positions to remove lets the second loop test each candidate in constant
            // time.
            for (int iIndex = 0; iIndex < arUsedPositions.length; iIndex++) {
            	// mark the positions to remove
	        	if (arUsedPositions[iIndex] < arTempArray.length) {
	        		arTempArray[arUsedPositions[iIndex]] = iTempId;
	        	}
	        }
            this.checkTempSize(arAllPositions.length);
            for (int iIndex = 0; iIndex < arAllPositions.length; iIndex++) {
                if (arAllPositions[iIndex] < arTempArray.length && arTempArray[arAllPositions[iIndex]] != iTempId) {
                    this.farTemp.add(arAllPositions[iIndex]);
                }
            }
            arAllPositions = this.farTemp.getArray();
        }
        return arAllPositions;
    }
    private void throwException(String sError) throws HandledException {
    	throw new HandledException(sError+" ("+Compiler.getSimpleClassName(this.getClassOfObjects())+")");
    }
	/**
	 *	logs only if Compiler.byDebugDepth is greater than 3
	 */   
    private void addLog(String sMessage) {
        if (Compiler.byDebugDepth > 3) {
            System.out.println(sMessage+" "+Compiler.getSimpleClassName(this.classOfObjects));
        }
    }
    /**
	 * @see sellefen.db.client.IDatabase#getMaxSize()
     * returns the current array's size
     * @return
     */
    public int getMaxSize() {
        // Includes position 0, so object positions run from 1 to getMaxSize()-1.
        return this.vecTimeStamps.size();
    }

    /**
     * Stores column values at the given positions without timestamps, listeners or the parent;
     * callers set the timestamps afterwards. The table grows to fit, duplicates throw before
     * anything is written, and a position that still holds an object has its old values removed
     * first, so adding replaces it.
     */
    private void addIntern(int[] arPositionsToUse, Hashtable htColumnsToAdd)
            throws Exception {
    	if (arPositionsToUse.length > 0) {
	        long startTime = ThreadsPool.currentTimeMillis();
	        this.ensureMaxSize(arPositionsToUse);
	        // check for duplicate positions
	        int[] arTempArray = getTempArray();
	        // A position given twice throws before any column is touched.
	        int iTempId = getTempId();
	        for (int iIndex = 0; iIndex < arPositionsToUse.length; iIndex++) {
	        	if (arTempArray[arPositionsToUse[iIndex]] == iTempId) {
	        		this.throwException("Duplicate position: "+arPositionsToUse[iIndex]);
	        	} else {
		        	arTempArray[arPositionsToUse[iIndex]] = iTempId;
	        	}
	        }
	        // Old values at positions that still hold objects are removed from every column before
	        // the new ones are added.
	        this.deleteFromColumnsIntern(this.getUniqueExistingPositions(arPositionsToUse), this.htColumnNamesWithColumn);
	        Enumeration enumColumns = htColumnsToAdd.keys();
	        while (enumColumns.hasMoreElements()) {
	        	IColumn column = (IColumn)enumColumns.nextElement();
	        	column.addValuesFromArray(htColumnsToAdd.get(column), arPositionsToUse);
	        }
	        String sColumnName;
	        // fill the columns without passed values with default values
	        enumColumns = this.htColumnNamesWithColumn.keys();
	        // Columns without passed values receive default arrays built from the public field's
	        // type, so every column has a value at each new position.
	        while (enumColumns.hasMoreElements()) {
	            sColumnName = (String) enumColumns.nextElement();
		        IColumn column = this.getColumn(sColumnName);
	            if (htColumnsToAdd.containsKey(column) == false) {
	                Field field = classOfObjects.getField(sColumnName);
	                column.addValuesFromArray(Array.newInstance(field.getType(), arPositionsToUse.length), arPositionsToUse);
	            }
	        }
	        // An int column named iCreationDate keeps passed values but gets the current second
	        // where the value is 0.
	        IColumn columnChangeDate = this.getColumn("iCreationDate");
	        if (columnChangeDate != null && columnChangeDate instanceof ColumnInt) {
	        	int[] arCurrentValues = (int[]) columnChangeDate.getArrayFromPositions(arPositionsToUse);
	        	for (int iValue = 0; iValue < arCurrentValues.length; iValue++) {
	        		if (arCurrentValues[iValue] == 0) {
			        	arCurrentValues[iValue] = ThreadsPool.currentTimeSeconds();
	        		}
	        	}
				columnChangeDate.updateValues(arCurrentValues, arPositionsToUse);
	        }
	        // The positions may have changed from free to stored, so the cached list is rebuilt on
	        // next use.
	        this.tempExistingPositions = null;
	        checkDebug(startTime);
    	}
    }
	/**
	 * Writes the values of the given columns at the given positions without checks of existence,
	 * timestamps or listeners.
	 */
	private void updateIntern(int[] arPositionsToUse, Hashtable htColumnsToUpdate) throws Exception {
    	this.checkExited();
    	long startTime = ThreadsPool.currentTimeMillis();
        Enumeration enumColumns = htColumnsToUpdate.keys();
        while (enumColumns.hasMoreElements()) {
        	IColumn column = (IColumn)enumColumns.nextElement();
        	column.updateValues(htColumnsToUpdate.get(column), arPositionsToUse);
        }
        this.checkDebug(startTime);
	}
	/**
	 * Adds rows given as column name to value array without listeners, parent or transaction, and
	 * returns the chosen positions. The count comes from the first array the enumeration yields,
	 * so every array should have the same length; nothing is added in backup mode or for an empty
	 * table.
	 */
	public int[] addSilent(Hashtable htColumnsValueToAdd) throws Exception {
		int[] arReturn = new int[0];
		if (DatabaseSynchronizer.isBackup() == false && htColumnsValueToAdd.size() > 0) {
			synchronized (this.getSynchronizationObjectForChange()) {
			    Hashtable htColumns = new Hashtable();
			    Enumeration enumColumns = htColumnsValueToAdd.keys();
			    int iPositions = 0;
			    while (enumColumns.hasMoreElements()) {
		        	String sColumnName = (String)enumColumns.nextElement();
		        	IColumn column = this.getColumn(sColumnName);
		        	Object oValues = htColumnsValueToAdd.get(sColumnName);
		        	htColumns.put(column, oValues);
		        	if (iPositions == 0) {
		        		iPositions = Array.getLength(oValues);
		        	}
			    }
				// The public reservePositionsForAdd records the positions for the running add,
				// which stays recorded until a later add clears it.
				int[] arPositionsToUse = reservePositionsForAdd(iPositions);
			    arReturn = arPositionsToUse;
			    this.addIntern(arPositionsToUse, htColumns);
		        this.updateTimestamps(arPositionsToUse);
		        this.setDbChanged();
			}
		}
		return arReturn;
	}
	/**
	 * @see #updateIntern
	 * @param array
	 * @param htColumnsValueToUpdate
	 * @throws Exception
	 */
    public void addOrUpdateSilentInternal(int[] array, int[] arTimestamps, Hashtable htColumnsValueToUpdate) throws Exception {
    	this.addOrUpdateSilentInternal(array, arTimestamps, htColumnsValueToUpdate, false, ThreadsPool.currentTimeSeconds());
    }
    /**
     * Applies received rows keeping their timestamps. Positions that all hold the same objects are
     * updated; otherwise every given position is added, replacing stored values. Change times
     * become iCurrentTimeSec. With bIsSync, columns flagged as out of synchronization are not
     * taken from the input and keep their local values on re-added positions.
     */
    private void addOrUpdateSilentInternal(int[] array, int[] arTimestamps, Hashtable htColumnsValueToUpdate, boolean bIsSync, int iCurrentTimeSec) throws Exception {
    	if (array.length > 0) {
		    this.addLog("au " +(array.length==1?"" +array[0]:"[" +array.length+"]"));
        	Hashtable htColumns = new Hashtable();
    	    Enumeration enumColumns = htColumnsValueToUpdate.keys();
		    while (enumColumns.hasMoreElements()) {
	        	String sColumnName = (String) enumColumns.nextElement();
	        	IColumn column = this.getColumn(sColumnName);
	        	// Unknown column names are ignored, so a sender with extra fields doesn't break
	        	// the update.
	        	if (column != null && (bIsSync == false || column.getOutOfSynchronization() == false)) {
	            	htColumns.put(column, htColumnsValueToUpdate.get(sColumnName));
	        	}
			}
		    synchronized (this.getSynchronizationObjectForChange()) {
	        	int[] arExistingPositions = this.getUniqueExistingPositions(array);
		    	if (arExistingPositions.length > 0) {
	                // existing positions with a different creation date hold another object, they are added instead of updated
			        IColumn columnChangeDate = this.getColumn("iCreationDate");
			        // An int iCreationDate column detects a different object at a stored position:
			        // when both sides are above 0 and differ, the position is treated as new, so
			        // the row is added instead of merged.
			        if (columnChangeDate != null && columnChangeDate instanceof ColumnInt) {
			        	int[] arValues = (int[]) htColumnsValueToUpdate.get(columnChangeDate.getFieldName());
			        	if (arValues != null) {
				        	int[] arCurrentValues = (int[]) columnChangeDate.getArrayFromPositions(array);
				        	VectorOfIntegers vecUnique = new VectorOfIntegers();
				        	for (int iValue = 0; iValue < array.length; iValue++) {
				        		if (this.isPositionExisting(array[iValue])
				        			&& arValues[iValue] > 0
				        			&& arCurrentValues[iValue] > 0 && arCurrentValues[iValue] != arValues[iValue]) {
				        			vecUnique.add(array[iValue]);
				        		}
				        	}
				        	if (vecUnique.size() > 0) {
				        		arExistingPositions = this.filterPositions(vecUnique.getArray(), arExistingPositions);
				        	}
			        	}
			        }
		    	}
				// Only when every given position is stored and unchanged in identity are the
				// values just updated.
				if (arExistingPositions.length == array.length) {
			        this.updateIntern(array, htColumns);
				} else {
				    Hashtable htColumnsConfigurationSpecifiedFields = new Hashtable();
				    // For sync, values of out-of-synchronization columns are saved before adding
				    // and written back after it.
				    if (bIsSync && arExistingPositions.length > 0) {
				    	// keep the values of the columns which are not synchronized
						enumColumns = this.htColumnNamesWithColumn.keys();
				    	while (enumColumns.hasMoreElements()) {
				    		IColumn column = (IColumn)this.htColumnNamesWithColumn.get(enumColumns.nextElement());
					        if (column.getOutOfSynchronization()) {
					        	Object oValues = column.getArrayFromPositions(arExistingPositions);
					        	htColumnsConfigurationSpecifiedFields.put(column, oValues);
					        } 
				    	}
				    }
			        this.addIntern(array, htColumns);
			        if (htColumnsConfigurationSpecifiedFields.size() > 0) {
			            this.updateIntern(arExistingPositions, htColumnsConfigurationSpecifiedFields);
			        }
				}
		    	this.checkChangeTimeArray();
				// keep the passed timestamps
				for (int iIndex = 0; iIndex < array.length; iIndex++) {
					// The stamps sent with the data are kept, so both sides keep comparing equal
					// timestamps for this state.
					this.vecTimeStamps.setElementAt(arTimestamps[iIndex], array[iIndex]);
			        this.arChangeTime[array[iIndex]] = iCurrentTimeSec;
				}
		    }
			this.setDbChanged();
    	}
	}
     
    /**
	 * @see sellefen.db.client.IDatabase#size()
     * returns the number of objects stored in the array
     */
    public int size() {
        // Counts the positions holding objects, using the cached list.
        return this.getCachedExistingPositions().length;
    }
	/**
	 * returns the values of all columns at the passed positions with the column-name as key,
	 * with bWithSubTables also the values of the parent database
	 * @param arPositionsToUse
	 * @return Hashtable
	 * */
	public Hashtable getColumnNamesWithValues(int[] arPositionsToUse, boolean bWithSubTables) {
	    // Each column name maps to an array parallel to the positions. With bWithSubTables the
	    // parent's columns are merged in, and a parent column with the same name replaces the
	    // entry.
	    Hashtable htReturn = new Hashtable();
	    this.setDbUsed();
		synchronized(this.getSynchronizationObject()) {
		    Enumeration enumColumns = this.htColumnNamesWithColumn.keys();
		    while (enumColumns.hasMoreElements() == true) {
		    	String sColumnName = (String) enumColumns.nextElement();
		        htReturn.put(sColumnName, ((IColumn)this.htColumnNamesWithColumn.get(sColumnName))
		                .getArrayFromPositions(arPositionsToUse));
		    }
		    if (bWithSubTables && this.parentDb != null) {
		    	Hashtable htValuesWithParentColumnsNames = this.parentDb.getColumnNamesWithValues(arPositionsToUse, bWithSubTables);
			    enumColumns = htValuesWithParentColumnsNames.keys();
			    while (enumColumns.hasMoreElements() == true) {
			        Object sColumnName = enumColumns.nextElement();
			        htReturn.put(sColumnName, htValuesWithParentColumnsNames.get(sColumnName));
			    }
			}
		}
	    return htReturn;
	}

    public long getLastChanged() {
    	return this.lLastChangedTime;
    }
    void setDbChanged() {
        this.lLastChangedTime = ThreadsPool.currentTimeMillis();
        // lUnsavedSinceTime keeps the first unsaved change, so the iMaxSaveSec limit counts from
        // the oldest change rather than the latest.
        if (this.lUnsavedSinceTime == 0) {
        	this.lUnsavedSinceTime = this.lLastChangedTime;
        }
        this.setDbUsed();
	}
    private void setDbUsed() {
        this.lLastUsedTime = ThreadsPool.currentTimeMillis();
    }

	public IDatabase getParentDatabase() {
		return this.parentDb;
	}
	/**
	 * The other database takes this database's lock, passed on to its parent and linked databases,
	 * and both register each other, so a change in either starts a transaction that covers both.
	 */
	public void addTransactionedClass(Class oClass) throws Exception {
		Database dbResolved = Database.getDatabase(oClass);
		dbResolved.setSynchronizationObject(this.getSynchronizationObject());
		this.htTransactionDatabases.put(oClass, dbResolved);
		dbResolved.htTransactionDatabases.put(this.classOfObjects, this);
	}
	private void setSynchronizationObject( Object synchronisationObject) {
		// Each database passes the new lock to its parent and linked databases; the comparison
		// stops the recursion once a database has it, which ends the cycle between mutually linked
		// databases.
		if (synchronisationObject != this.synchronisationObject) {
			this.setDbUsed();
			synchronized (this.getSynchronizationObject()) {
				this.synchronisationObject = synchronisationObject;
				if (this.parentDb != null) {
					this.parentDb.setSynchronizationObject(synchronisationObject);
				}
				for (Enumeration e = this.htTransactionDatabases.elements(); e.hasMoreElements();) {
					Database dbResolved = (Database) e.nextElement();
					dbResolved.setSynchronizationObject(synchronisationObject);
				}
			}
		}
	}
	private void startTransaction() {
		// The flag check ends the recursion through the mutual links, and rollback data is cleared
		// so only changes of this transaction are recorded.
		if (this.bIsInTransaction == false) {
			this.setDbUsed();
			this.addLog("st");
			this.bIsInTransaction = true;
			this.clearRollbackData();
			if (this.parentDb != null) {
				this.parentDb.startTransaction();
			}
			for (Enumeration e = this.htTransactionDatabases.elements(); e.hasMoreElements();) {
				Database dbResolved = (Database) e.nextElement();
				dbResolved.startTransaction();
			}
		}
	}
	private void clearRollbackData() {
		this.vecRollbackTimestampPositions.clear();
		this.vecRollbackTimestampValues.clear();
	}
	private void comitTransaction() {
		// Columns and linked databases commit as well; rollback data is dropped because the
		// changes stay.
		if (this.bIsInTransaction) {
			this.setDbUsed();
			this.addLog("ct");
			this.bIsInTransaction = false;
			this.clearRollbackData();
			if (this.parentDb != null) {
				this.parentDb.comitTransaction();
			}
			for (Enumeration e = this.htColumnNamesWithColumn.elements(); e.hasMoreElements();) {
				((Column)e.nextElement()).comitTransaction();
			}
			for (Enumeration e = this.htTransactionDatabases.elements(); e.hasMoreElements();) {
				Database dbResolved = (Database) e.nextElement();
				dbResolved.comitTransaction();
			}
		}
	}
	private void rollbackTransaction() throws Exception {
		if (this.bIsInTransaction) {
			this.setDbUsed();
			this.addLog("rt");
			this.bIsInTransaction = false;
			if (this.parentDb != null) {
				this.parentDb.rollbackTransaction();
			}
        	// Stamps are restored in reverse order, so a position changed several times ends with
        	// the value recorded first. Example: position 5 recorded 100 on update, then 101 on
        	// delete: 101 is restored, then 100.
        	for (int iPositionIndex = vecRollbackTimestampPositions.size()-1; iPositionIndex > -1; iPositionIndex--) {
        		this.vecTimeStamps.setElementAt(vecRollbackTimestampValues.elementAt(iPositionIndex), vecRollbackTimestampPositions.elementAt(iPositionIndex));
        	}
			this.clearRollbackData();
			for (Enumeration e = this.htColumnNamesWithColumn.elements(); e.hasMoreElements(); ) {
				((Column)e.nextElement()).rollbackTransaction();
			}
			for (Enumeration e = this.htTransactionDatabases.elements(); e.hasMoreElements();) {
				Database dbResolved = (Database) e.nextElement();
				dbResolved.rollbackTransaction();
			}
			// The restored stamps change which positions exist.
			this.tempExistingPositions = null; // the existing positions depend on the restored timestamps
		}
	}
	boolean isInTransaction() {
		return this.bIsInTransaction;
	}

	public Object getSynchronizationObject() {
		// A child returns its parent's lock, so parent and children share one lock.
		if (this.parentDb != null) {
			return this.parentDb.getSynchronizationObject();
		} else {
			return this.synchronisationObject;
		}
	}
	private Object getSynchronizationObjectForChange() {
		// wait up to 60 sec. until writing the file or the transient file is done
		int iStartAt = ThreadsPool.currentTimeSeconds();
		// Waits up to 60 seconds, polling every 50 ms, while a full write snapshot or delta
		// collection runs, then returns the lock regardless.
		while ((this.bWriteInProgress || this.bWriteTransientInProgress)
				&& Math.abs(ThreadsPool.currentTimeSeconds()-iStartAt) < 60) {
			try {
				Thread.sleep(50);
			} catch (Exception ex) {
			}
		}
		return this.getSynchronizationObject();
	}

	/**
     * all databases are saved in the directory
     * <code>HOME_PATH</code>+<code>sDbDirectory</code> (default "db/base_db").
     * @param sDbDirectory the new sDbDirectory to set
     */
    public static void setDbDirectory(String sDbDirectory) {
        // A name containing the platform separator is kept; otherwise dots become separators, so
        // "db.other" becomes db/other on a system using '/'. The file name is fixed in the
        // constructor, so this applies to databases loaded afterwards.
        Database.sDbDirectory =  sDbDirectory.indexOf(File.separatorChar) > -1 ? sDbDirectory : sDbDirectory.replace('.', File.separatorChar);
    }
    /**
     * @return the sDbDirectory
     */
    public static String getDbDirectory() {
        return Database.sDbDirectory;
    }

    
	/**
	 * sorts the positions by the passed order.
	 * see {@link #getSortedPositions(int[],Hashtable)}.
	 * @param arPositions
	 * @param sOrderBy
	 * @return int[]
	 * @throws Exception
	 */
	public int[] getSortedPositions(int[] arPositions, String sOrderBy) throws Exception {
		// Wraps the order string as "sys s", the only key getSortedPositions reads for sorting.
		Hashtable htCriteria = new Hashtable();
		htCriteria.put("sys s", sOrderBy);
		return this.getSortedPositions(arPositions, htCriteria);
	}
	/**
	 * Moves objects to new positions, index by index: values and timestamps are read, the old
	 * positions freed, and the rows added at the new positions with the same timestamps. Only this
	 * database's columns are read and written.
	 */
	public void reorganizePositions(int[] arUsedPositions, int[] arNewPositions) throws Exception {
		this.setDbUsed();
		synchronized (this.getSynchronizationObjectForChange()) {
			Hashtable htColumnsValue = this.getColumnNamesWithValues(arUsedPositions, false);
			int[] arTimestampsToAdd = this.getTimeStamps(arUsedPositions);
			this.deleteSilent(this.getUniqueExistingPositions(arUsedPositions), ThreadsPool.currentTimeSeconds());
        	this.addOrUpdateSilentInternal(arNewPositions, arTimestampsToAdd, htColumnsValue);
		}
	}
	public String toString() {
		return Compiler.getSimpleClassName(this.classOfObjects);
	}
	/**
	 * @see sellefen.db.client.IDatabase#getArrayFromPositions(String, int[])
	 */
	public Object getArrayFromPositions(String sColumnName, int[] arPositions) {
		return this.getColumn(sColumnName).getArrayFromPositions(arPositions);
	}
	/**
	 * Reallocates farTemp when the needed size exceeds its capacity; otherwise resets it for
	 * reuse.
	 */
	private void checkTempSize(int iNeededSize) {
    	synchronized (this.getSynchronizationObject()) {
    		if (iNeededSize > this.farTemp.getMaxSize()) {
    			this.farTemp = new VectorOfIntegers.FixedArrayOfIntegers(iNeededSize);
    		} else {
    			this.farTemp.reset();
    		}
    	}
	}
	/**
	 * delete all reservations 
	 */
	public void clearReservations() {
		// Reserved stamps become 0, which counts as never used, so those positions are reusable
		// without waiting for iMinOverwriteSec.
		synchronized (this.getSynchronizationObjectForChange()) {
			for (int iIndex = 0; iIndex < this.vecTimeStamps.size(); iIndex++) {
				if (isReserved(iIndex)) {
					this.vecTimeStamps.setElementAt(0, iIndex);
				}
			}
        	this.setDbChanged();
		}
	}
	/**
	 * sets the seconds which must pass after deleting before a position can be reused (at least 1).
	 * @param iMinIntervalSecondsAfterDeleting
	 */
	public void setMinOverwriteSec(int iMinIntervalSecondsAfterDeleting) {
		// Values below 1 become 1; the delay is compared with the seconds since deletion in
		// reservePositionsForAdd.
		this.iMinOverwriteSec = Math.max(1, iMinIntervalSecondsAfterDeleting);
	}
	public void setInternalId(String sFieldName) throws Exception {
        // The named field's column is replaced by a new ColumnId initialised with that field
        // unless it already is one.
        ColumnInt oColumn = (ColumnInt) this.getColumn(sFieldName);
        if (oColumn instanceof ColumnId == false) {
            synchronized (this.getSynchronizationObject()) {
				Column columnId = new ColumnId();
				columnId.init(this.classOfObjects.getField(sFieldName), this);
				this.htColumnNamesWithColumn.put(sFieldName, columnId);
	            this.setDbChanged();
			}
        }
	}
	private void checkExited() throws HandledException {
		if (this.bIsExited) {
			throw new HandledException("Database exited");
		}
	}
	private void checkDebug(long lMillisAtBegin) {
    	// Reports the elapsed time since the start to RMIServlet.checkDebug under this class name.
    	RMIServlet.checkDebug(sClassOfObjects, null, lMillisAtBegin);
	}
    /**
     * Holds the synchronization between installations. The static synchronizeDatabases task runs
     * on the client, sends SynchronizationInfo per class and applies the answers;
     * getSynchronizationInfos and checkReservedPositions run on the server, called by name through
     * RMIClient.callSynchron. Positions and timestamps are exchanged first, values follow for
     * positions the other side asks for.
     */
    public final static class DatabaseSynchronizer {
        /**
         * Id of this installation in reservations; 0 means none and prevents reserving.
         */
        private static transient int         DATABASE_ID                = 0;
        /**
         * Set by makeFullSync; the sync task then restarts from time 1 after its next successful
         * round and clears it.
         */
        private static transient boolean bMakeFullSync = false;
		/**
		 * In backup mode local add, delete and update calls do nothing, received data still
		 * applies, and the task writes daily backups.
		 */
		private static boolean bIsBackupMode = false;
		/**
		 * Day of year of the previous run in backup mode; a daily backup is made when the current
		 * day is exactly one more.
		 */
		private static int iLastSynchronizedDay;

		/**
		 * Per-class hook used on both sides to choose the database class, limit the sent positions
		 * and supply the values sent.
		 */
		public interface ISynchronisationFilter extends Serializable {
			/**
		     * @return the class of the database to use, null for the class of the synchronized name
			 * @throws Exception
			 */
			public Class getManagableClass() throws Exception;
			/**
			 * returns the positions which are synchronized
			 * @param array
			 */
			public int[] filterPositions(int[] array) throws Exception;

			/**
			 * get values for all requested positions.
			 * If <code>null</code> is returned, the values of all columns are sent.
			 * @param array
			 * @return
			 * @throws Exception
			 */
			public Hashtable getValues(int[] array) throws Exception;
		}
		/**
		 * a filter which is also informed about the sent and received requests
		 */
		public interface IExtendedSynchronisationFilter extends ISynchronisationFilter {
			/**
			 * Called with the request before it is sent to the server.
			 */
			public void sendingRequest(SynchronizationInfo sync) throws Exception;
			public void sentRequest(SynchronizationInfo sync) throws Exception;
			public void receivingRequest(SynchronizationInfo sync) throws Exception;
			public void receivedRequest(SynchronizationInfo sync, SynchronizationInfo sync2) throws Exception;
		}
		/**
		 * Filter base with no effect: every position passes, getValues returns null so all columns
		 * are sent, and the database class stays the one named.
		 */
		public static class ExtendedSynchronisationFilterAdapter implements IExtendedSynchronisationFilter {
			public void sendingRequest(SynchronizationInfo sync) throws Exception {
			}

			public void sentRequest(SynchronizationInfo sync) throws Exception {
			}

			public void receivingRequest(SynchronizationInfo sync) throws Exception {
			}
			public void receivedRequest(SynchronizationInfo sync, SynchronizationInfo sync2) throws Exception {
			}
			public Class getManagableClass() throws Exception {
				return null;
			}


			public int[] filterPositions(int[] array) throws Exception {
				return array;
			}
			public Hashtable getValues(int[] array) throws Exception {
				return null;
			}
		}

        /**
         * Per-class settings of one synchronization and the interval between runs.
         */
        public static class SynchronizationCommand {

            /**
             * bSend and bReceive choose the direction; processor gets each response; iReserveCount
             * is the number of positions to keep reserved from the server.
             */
            public static class ClassInfo {
            	/**
            	 * @see sellefen.db.server.Database.DatabaseSynchronizer#getFilter(String, SynchronizationInfo)
            	 */
				public String sFilterClass;
				public boolean bReceive;
				public boolean bSend;
				public IProcessorWithoutReturn processor;
				/**
				 * number of reserved positions
				 */
				public int iReserveCount;
            }
            /**
             * Full class name to ClassInfo; its keys decide which databases are synchronized.
             */
            public Hashtable htClassNameWithClassInfo = new Hashtable();
            /**
             * Interval in milliseconds; synchronizeDatabases uses at least 2000.
             */
            public long lFrequencyMillis = ConnectionToServer.getWaitTime();
        }
		/**
		 * Hosts already synchronized; a second call for the same host is ignored.
		 */
		private static final Hashtable               htSynchronizedHosts                = new Hashtable();
        /**
         * Receives the request table in getSynchronizationInfos before it is handled.
         */
        private transient static IProcessorWithoutReturn synchronisationListener;
        /**
         * Filters registered by class name; a filter named in a request takes precedence.
         */
        private transient static final Hashtable htClassnameWithFilter = new Hashtable();
        /**
         * Priority 0..100 per class name; higher values are handled first by getSortedEnumeration.
         */
        private transient static final Hashtable htClassnameWithPriority = new Hashtable();
        
        /**
         * the key to store the version
         */
        public static String                         VERSION_KEY                = "SYS_VERSION";
        /**
         * Allowed position ranges for new objects; the default allows 1..Integer.MAX_VALUE.
         */
        private static transient int[][] arRanges = new int[][] {{1, Integer.MAX_VALUE}};

        /**
		 * the next synchronization transfers the complete data
		 */
        public static void makeFullSync() {
			bMakeFullSync = true;
		}
        /**
         * the listener gets the received requests before they are handled
         * @param synchronizationProcessorWithoutReturn
         */
        public static void setSynchronisationListener(IProcessorWithoutReturn synchronizationProcessorWithoutReturn) {
        	synchronisationListener = synchronizationProcessorWithoutReturn;
        }
        public static void setSynchronisationFilter(String sClassName, ISynchronisationFilter filter) {
			htClassnameWithFilter.put(sClassName, filter);
		}
		/**
         * classes with a higher priority are synchronized first.
		 * @param sClassName
		 * @param byteHighPriorityPercent the value is between 0 und 100
		 * @throws Exception
		 */
		public static void setSynchronisationPriorityPercent(String sClassName, byte byteHighPriorityPercent) throws Exception {
			// Values outside 0..100 throw a HandledException instead of being clamped.
			if (byteHighPriorityPercent > 100 || byteHighPriorityPercent < 0 ) {
				throw new HandledException("Priority % schould be between 0 and 100");
			} else {
				htClassnameWithPriority.put(sClassName, new Byte(byteHighPriorityPercent));
			}
		}
		private static Enumeration getSortedEnumeration(Hashtable htObjectsWithEntries) {
			// One bucket per priority 0..100, read from highest to lowest. Example: A at 80, B
			// without priority, C at 20 give A, C, B. When no key has a priority above 0, the
			// table's own key order is returned.
			VectorOfObjects[] arEntries = new VectorOfObjects[101];
			boolean bOnlyDefaultProirityPresent = true;
			for (Enumeration e = htObjectsWithEntries.keys(); e.hasMoreElements();) {
				Object oColumnOrName = e.nextElement();
				Byte byPriority = (Byte) htClassnameWithPriority.get(oColumnOrName);
				byte byteIndex = 0;
				if (byPriority != null) {
					byteIndex = byPriority.byteValue();
				}
				if (byteIndex > 0) {
					bOnlyDefaultProirityPresent = false;
				}
				if (arEntries[byteIndex] == null) {
					arEntries[byteIndex] = new VectorOfObjects();
				}
				arEntries[byteIndex].addElement(oColumnOrName);
			}
			if (bOnlyDefaultProirityPresent == false) {
				Vector vecEntries = new Vector();
				for (int iPriority = arEntries.length-1; iPriority > -1; iPriority--) {
					if (arEntries[iPriority] != null) {
						for (int iEntry = 0; iEntry < arEntries[iPriority].size(); iEntry++) {
							vecEntries.add(arEntries[iPriority].elementAt(iEntry));
						}
					}
				}
				return vecEntries.elements();
			} else {
				return htObjectsWithEntries.keys();
			}
		}
        public static void setDatabaseId(int iDbId) {
        	// The modulo keeps RESERVED_LIMIT - id within int range: the largest id 147483646
        	// gives -2147483646, above Integer.MIN_VALUE. Example: 2147483647 becomes 82712589.
        	DATABASE_ID = iDbId % 147483647;
		}
        
        /**
         * restricts the positions used for new objects to the passed ranges {min, max}.
         * The ranges are only used if every range has two values and at least one range has 0 < min < max.
         * @param arRanges
         */
        public static void setAllowedRanges(int[][] arRanges) {
        	// The ranges are replaced only when every range has exactly two values and at least
        	// one has 0 < min < max; otherwise the current ranges stay. Example:
        	// {{1,1000},{5000,9000}} is accepted, {{0,0}} and {{1,10},{3}} are not.
        	if (arRanges != null) {
        		boolean bIsUnlimitedAllowed = false;
        		for (int iRangeIndex = 0; iRangeIndex < arRanges.length; iRangeIndex++) {
        			if (arRanges[iRangeIndex] == null || arRanges[iRangeIndex].length != 2) {
        				bIsUnlimitedAllowed = false;
        				break;
        			}
        			if (arRanges[iRangeIndex][0] > 0 && arRanges[iRangeIndex][0] < arRanges[iRangeIndex][1]) {
        				bIsUnlimitedAllowed = true;
        			}
        		}
        		if (bIsUnlimitedAllowed) {
        			DatabaseSynchronizer.arRanges = arRanges;
        		}
        	}
        }
        /**
         * return the allowed ranges to store elements
         */
        public static int[][] getAllowedRanges() {
        	return arRanges;
        }
        /**
         * call this if this database-instance is only used for backup. In this case no changes are made locally.
         */
        public static void setBackupMode() {
			// Switches every database of this process into backup mode; there is no method to
			// leave it.
			bIsBackupMode = true;
		}

		/**
		 * check if this database is used in backup-mode
		 * @return
		 */
        public static boolean isBackup() {
			return bIsBackupMode;
		}


		/**
         * removes the positions reserved by the main server from all databases
         * @throws Exception
         */
        public static void resetReservations() throws Exception {
        	// Drops the reservation stacks and marks the databases changed so the next write
        	// leaves them out; bReserveRequired is not touched.
        	for (Enumeration e = Database.htClassnameWithLoadedDatabase.elements(); e.hasMoreElements(); ) {
				Database db = (Database) e.nextElement();
				if (db.stReservedFromRemotePos != null) {
					synchronized (db.getSynchronizationObjectForChange()) {
	        			db.stReservedFromRemotePos = null;
	        			db.setDbChanged();
					}
				}
			}
        }
        public static void synchronizeDatabases(String hostAndPort, SynchronizationCommand command, String sPassword, IProcessorWithoutReturn resultProcessor) {
        	// Uses DB_SYNCHRONIZER as the user name.
        	synchronizeDatabases(hostAndPort, command, DB_SYNCHRONIZER, sPassword, resultProcessor);
        }
		/**
         * starts the periodic synchronization with the server at sHostAndPort, every host is synchronized only once.
         * @param sHostAndPort
         * @param command the classes to synchronize
         * @param sUsername
         * @param sPassword
         * @param resultProcessor gets the changed positions for every class or the exception
         */
        public static void synchronizeDatabases(String sHostAndPort, SynchronizationCommand command, String sUsername, String sPassword, IProcessorWithoutReturn resultProcessor) {
        	// Starts one periodic task per host; the state fields of the runnable persist between
        	// runs. Each run refreshes reservation flags or makes the daily backup, checks
        	// reservations once, sends per-class changes and requested values, applies the answer
        	// in priority order and reports the changed positions. On error the failure is stored
        	// and passed to the result processor.
        	if (Compiler.isSet(sHostAndPort) && htSynchronizedHosts.containsKey(sHostAndPort) == false) {
        		htSynchronizedHosts.put(sHostAndPort, sHostAndPort);
        		// The interval is at least 2000 ms.
        		final long lWaitMillis = Math.max(2000, command.lFrequencyMillis);
                ThreadsPool.addPeriodicRunnable(new Runnable() {
							// Local time since which own changes are sent; 1 means everything, as
							// on the first run.
							private int iOwnSynchronizedSince = 1;
                            // Server time returned by the previous answer, sent back so the server
                            // reports only later changes; 1 requests a full update.
                            private int iForeignSynchronizedSince = 1;
                            private int iLastFullUpdateSec = 0;
                            // After a failure the next run first calls isBackup on the server
                            // before the real request; its result is not used.
                            private boolean bLastTimeFailed = false;
                            // The reservation check against the server runs once per task, after
                            // DATABASE_ID is set.
                            private boolean bReservationChecked = false;
                            // Positions the server asked for, sent with their values in the next
                            // request.
                            private final Hashtable htClassNameWithRequestedIds = new Hashtable();

                            public void run() {
                                try {
                                	// Outside backup mode, classes with a reservation count are
                                	// switched to reservation-required before anything else.
                                	if (Database.DatabaseSynchronizer.isBackup() == false) {
			                			for (Enumeration e = command.htClassNameWithClassInfo.keys(); e.hasMoreElements();) {
			                				String sClassName = (String) e.nextElement();
			                				SynchronizationCommand.ClassInfo info = (SynchronizationCommand.ClassInfo) command.htClassNameWithClassInfo.get(sClassName);
			                				if (info.iReserveCount > 0) {
				                				Database db = getDatabase(Class.forName(sClassName));
			                					db.bReserveRequired = true;
			                				}
			                			}
                                    } else {
										int iDay = Compiler.getCalendar().get(Calendar.DAY_OF_YEAR);
										// In backup mode a full write and a copy of the database
										// directory into a dated folder are made when the day
										// advanced by one; errors there don't stop synchronizing.
										if (iDay == iLastSynchronizedDay+1) {
											try {
												// daily backups
												writeDatabasesToFiles();
												String sPath = Compiler.HOME_PATH + Database.sDbDirectory + BACKUP_ENDING + File.separatorChar+"dailyBackups"+File.separatorChar + Compiler.getDateFormat("yyyyMMdd").format(new Date()) + BACKUP_ENDING;			
												Compiler.writeFile(sPath, null);
												Compiler.copyFiles(Compiler.HOME_PATH + Database.sDbDirectory, sPath);
											} catch (Throwable ex) {
												HandledException.onException(ex);
											}
                                        }
                                        iLastSynchronizedDay = iDay;
                                    }
                                    // RMI client for the server, addressed to this class's name.
                                    IRMIClient client = RMIClient.getRmiClient(sHostAndPort, DatabaseSynchronizer.class.getName(), sUsername, sPassword);
                                	if (bLastTimeFailed) {
                                		client.callSynchron("isBackup");
                                    }
                                	// Sends the locally held reservations per class; the server
                                	// answers with those still reserved for this id.
                                	if (bReservationChecked == false && DATABASE_ID != 0) {
										Hashtable htReserved = new Hashtable();
										for (Enumeration e = command.htClassNameWithClassInfo.keys(); e.hasMoreElements();) {
			                				String sClassName = (String) e.nextElement();
			                				SynchronizationCommand.ClassInfo info = (SynchronizationCommand.ClassInfo) command.htClassNameWithClassInfo.get(sClassName);
			                				Database db = getDatabase(Class.forName(sClassName));
			                				if (info.iReserveCount > 0) {
			                					synchronized (db.getSynchronizationObject()) {
			                                    	if (db.stReservedFromRemotePos == null) {
													   	// initialize on first usage
									        			db.stReservedFromRemotePos = new StackOfIntegers(info.iReserveCount);
			                                    	} else if (db.stReservedFromRemotePos.getMaxSize() != info.iReserveCount) {
			                                    		// A stack whose capacity differs from the requested
			                                    		// count is rebuilt with that capacity, keeping its
			                                    		// entries.
			                                    		int[] arTmp = db.stReservedFromRemotePos.getArray();
									        			db.stReservedFromRemotePos = new StackOfIntegers(info.iReserveCount);
									        			for (int iReserve = 0; iReserve < arTmp.length; iReserve++) {
					                                    	db.stReservedFromRemotePos.put(arTmp[iReserve]);
									        			}
			                                    	}
			                                    	htReserved.put(sClassName, db.stReservedFromRemotePos.getArray());
			                					}
			                				}
										}
										if (htReserved.size() > 0) {
			                        		htReserved = (Hashtable) client.callSynchron("checkReservedPositions", htReserved, new Integer(DATABASE_ID));
				                			for (Enumeration e = htReserved.keys(); e.hasMoreElements();) {
												String sClassName = (String) e.nextElement();
												Database db = getDatabase(Class.forName(sClassName));
												int[] arReserved = (int[]) htReserved.get(sClassName);
			                					synchronized (db.getSynchronizationObjectForChange()) {
			                						// When the answer holds a different number of
			                						// positions, the stack is rebuilt with only the
			                						// positions that are both still held locally and
			                						// confirmed by the server.
			                						if (db.stReservedFromRemotePos.getFilledSize() != arReserved.length) {
				                						int[] arTmp = db.stReservedFromRemotePos.getArray();
				                						boolean[] baTmp = new boolean[VectorOfIntegers.getMax(arTmp)+1];
				                                    	for (int iReserve = 0; iReserve < arTmp.length; iReserve++) {
				                                    		baTmp[arTmp[iReserve]] = true;
				                                    	}
				                                    	db.stReservedFromRemotePos.clear();
				                						for (int iReserve = 0; iReserve < arReserved.length; iReserve++) {
				                							if (arReserved[iReserve] < baTmp.length && baTmp[arReserved[iReserve]]) {
				                								db.stReservedFromRemotePos.put(arReserved[iReserve]);
				                							}
				                						}
			                						}
			                					}
											}
										}
			        					bReservationChecked = true;
									}
                                	// send requested ids and timestamps
                                	final Hashtable htRequestsClasses = new Hashtable();
                                    // Time of this round; after a successful answer it becomes the
                                    // new start for sending own changes.
                                    int iSeconds = ThreadsPool.currentTimeSeconds();
		                			for (Enumeration e = command.htClassNameWithClassInfo.keys(); e.hasMoreElements();) {
		                				String sClassName = (String) e.nextElement();
		                				SynchronizationCommand.ClassInfo info = (SynchronizationCommand.ClassInfo) command.htClassNameWithClassInfo.get(sClassName);
		                				Database db = getDatabase(Class.forName(sClassName));
		                				SynchronizationInfo sync = new SynchronizationInfo();
		                                sync.iMaxSize = db.getMaxSize();
		                                sync.bSend = info.bSend;
		                                sync.bReceive = info.bReceive;
						        		sync.iReserverDatabaseId = DatabaseSynchronizer.DATABASE_ID;
						        		sync.filter = info.sFilterClass;
		                				ISynchronisationFilter filter = getFilter(sClassName, sync);
		                				synchronized (db.getSynchronizationObject()) {
											int[] arRequestedPositions = (int[]) htClassNameWithRequestedIds.get(sClassName);
					                		// Changes are listed on the first run for every class
					                		// and afterwards only for classes that send.
					                		if (iOwnSynchronizedSince <= 1 || info.bSend == true) {
					                			// deleted positions are not sent on the first synchronization of a receiving database
							                	if (info.bSend == true && (iOwnSynchronizedSince > 1 || info.bReceive == false)) {
							            				// Deletions are sent when the class sends, except on
							            				// the first run of a class that also receives, so
							            				// local gaps don't delete objects on the server.
							            				sync.arDeletedPos = db.getChangedPositions(iOwnSynchronizedSince, false);
								                }
						                		sync.arExistingPos = db.getChangedPositions(iOwnSynchronizedSince, true);
						                		// Positions the server asked for go in
						                		// arRequestedPos with values, so they are removed
						                		// from the timestamp-only list.
						                		if (arRequestedPositions != null && arRequestedPositions.length > 0) {
										            sync.arExistingPos = db.filterPositions(arRequestedPositions, sync.arExistingPos);
						                		}
						                		// A filter can limit the sent positions; an error is
						                		// reported and the unfiltered list is kept.
						                		if (filter != null && info.bSend == true) {
								                	try {
														sync.arExistingPos = filter.filterPositions(sync.arExistingPos);
													} catch (Exception ex) {
														HandledException.onException(ex);
													}
						                		}
						                		sync.arExistingTimeStamps = db.getTimeStamps(sync.arExistingPos);
					                		}
					                		// Requested positions that still hold objects are sent
					                		// with stamps and all column values; if none remains
					                		// the request is forgotten.
					                		if (arRequestedPositions != null) {
						                		int[] arValidPositions = db.getUniqueExistingPositions(arRequestedPositions);
						                		if (arValidPositions.length > 0) {
									            	sync.arRequestedPos = arValidPositions;
									            	sync.arRequestedTimeStamps = db.getTimeStamps(arValidPositions);
									            	sync.htColumnNameWithExistingValues = db.getColumnNamesWithValues(arValidPositions, false);
									            } else {
									            	htClassNameWithRequestedIds.remove(sClassName);
									            }
		                				    }
								        }
										htRequestsClasses.put(sClassName, sync);
								        // request missing reservations
                                        if (info.iReserveCount > 0) {
                                        	// The missing reservations are requested: the
                                        	// configured count minus the positions still on the
                                        	// stack.
                                        	if (db.stReservedFromRemotePos == null) {
				                    			db.stReservedFromRemotePos = new StackOfIntegers(info.iReserveCount);
						                    }
						                	db.bReserveRequired = true;
			                				sync.iReserveCount = info.iReserveCount - db.stReservedFromRemotePos.getFilledSize();
							                if (info.iReserveCount > 0 && DATABASE_ID == 0) {
							                	db.throwException("Can not make reservation. Please set at first the DATABASE_ID.");
							                }
                                        }
        			                	if (filter != null && filter instanceof IExtendedSynchronisationFilter) {
											((IExtendedSynchronisationFilter)filter).sendingRequest(sync);
										}
									}
									// Class to changed positions, handed to the result processor
									// after the round.
									Hashtable htResult = new Hashtable();
									if (htRequestsClasses.size() > 0) {
										// The version key is added on the first run only; the
										// server removes it before handling the classes.
										if (iOwnSynchronizedSince <= 1) {
											htRequestsClasses.put(VERSION_KEY, "8.8.1.8.1");
			                            }
			                            // The "" entry carries the foreign since-time and the
			                            // current local second, from which the server computes the
			                            // clock difference.
			                            htRequestsClasses.put("", new int[]{iForeignSynchronizedSince, ThreadsPool.currentTimeSeconds()});
			                            Hashtable htResponseClasses = (Hashtable) client.callSynchron("getSynchronizationInfos", htRequestsClasses);
			                            htClassNameWithRequestedIds.clear();
			                            // The response arrived, so the next round sends changes
			                            // since this round's start.
			                            iOwnSynchronizedSince = iSeconds;
			                            int iSynchronizedResponse = ((Integer) htResponseClasses.get("")).intValue();
			                            htResponseClasses.remove("");
			                			if (htResponseClasses.size() > 0) {
			            					// Classes are handled in priority order; each can
			            					// carry positions the server requests for the next
			            					// round.
			            					for (Enumeration e = getSortedEnumeration(htResponseClasses); e.hasMoreElements();) {
			            						String sClassName = (String) e.nextElement();
			            						SynchronizationInfo request = (SynchronizationInfo)htRequestsClasses.get(sClassName);
			            	                	ISynchronisationFilter filter = getFilter(sClassName, request);
												SynchronizationInfo response = (SynchronizationInfo) htResponseClasses.get(sClassName);
												if (filter != null && filter instanceof IExtendedSynchronisationFilter) {
													((IExtendedSynchronisationFilter)filter).sentRequest(response);
												}
			                					// request these positions next time
			                					if (response.arRequestedPos != null && response.arRequestedPos.length > 0) {
			                						this.htClassNameWithRequestedIds.put(sClassName, response.arRequestedPos);
			                					}
			                					// The local direction flags replace those in the
			                					// response before the processors see it.
			                					if (request != null) {
			                						// copy the boolean-values back
			                						response.bReceive = request.bReceive;
			                						response.bSend = request.bSend;
			                					}
			                					SynchronizationCommand.ClassInfo info = (SynchronizationCommand.ClassInfo) command.htClassNameWithClassInfo.get(sClassName);
			                					if (info != null && info.processor != null) {
			                						info.processor.process(response);
			                					}
			                					// Reports positions this answer changes locally:
			                					// stored positions it deletes, and positions that
			                					// are new here or whose stamp differs. They are
			                					// computed before the answer is applied.
			                					if (resultProcessor != null) {
				            	            		Database db = getDatabase(Class.forName(sClassName));
			                						VectorOfIntegers vecResult = new VectorOfIntegers();
			                						if (response.arDeletedPos != null) {
			                							vecResult.add(db.getUniqueExistingPositions(response.arDeletedPos));
			                						}
			                						if (response.arExistingPos != null) {
			                							for (int iPos = 0; iPos < response.arExistingPos.length; iPos++) {
						            	            		if (db.isPositionExisting(response.arExistingPos[iPos]) == false || 
						            	            				db.getTimeStamp(response.arExistingPos[iPos]) != response.arExistingTimeStamps[iPos]) {
						            	            			vecResult.add(response.arExistingPos[iPos]);
						            	            		}
			                							}
			                						}
			                						htResult.put(db.getClassOfObjects(), vecResult.getArray());
			                					}
			                					// Applies deletions, rows and reservations of the
			                					// answer with this round's time as change time.
			                					addOrUpdateSilent(sClassName, response, iSeconds);
			            					}
			            				}
			        					// After a full update the time of that round is
			        					// remembered.
			        					if (iForeignSynchronizedSince == 1) {
			        						this.iLastFullUpdateSec = iSeconds;
			        					}
			        					// When bMakeFullSync is set, or the elapsed-time check
			        					// passes, both counters return to 1 so the next round is a
			        					// full synchronization; otherwise the foreign counter
			        					// takes the time the server sent.
			        					if (Math.abs((iSeconds-this.iLastFullUpdateSec)) > lWaitMillis*1000L || DatabaseSynchronizer.bMakeFullSync == true) {
			        						// start again with a full synchronization
			        						iForeignSynchronizedSince = 1;
			        	                	iOwnSynchronizedSince = 1;
			        	                	DatabaseSynchronizer.bMakeFullSync = false;
			        					} else {
			        						iForeignSynchronizedSince = iSynchronizedResponse;
			        					}
			        				}
									if (resultProcessor != null) {
										resultProcessor.process(htResult);
									}
	                                this.bLastTimeFailed = false;
	                                // If the server asked for positions, a new round runs at once
	                                // instead of waiting for the interval.
	                                if (this.htClassNameWithRequestedIds.size() > 0 && htRequestsClasses.size() > 0) {
	                                	// request the positions asked for by the server immediately
	                                	run();
	                                }
                            } catch (Throwable ex) {
                            	// The flag makes the next run call isBackup first.
                            	this.bLastTimeFailed = true;
                                // Refused connections are logged only above debug depth 2, other
                                // errors above 0.
                                if (Compiler.byDebugDepth > 2 || Compiler.byDebugDepth > 0 && (ex instanceof ConnectException == false)) {
                                	HandledException.onException(ex);
                                }
								if (resultProcessor != null) {
									resultProcessor.process(ex);
								}
                            }
                        }}, lWaitMillis);
        	}
        }
        public static void addOrUpdateSilent(Hashtable htSynchronizationObjectFromMethodSyncrunizeDatabases,
        		int iSynchronisationInstanceId, Hashtable htPositionsSuccessfullySentToServer, boolean bRefreshConnection) throws Exception {
            // Applies each class's SynchronizationInfo from the table with one common current
            // second as change time.
            int iSeconds = ThreadsPool.currentTimeSeconds();
        	final Enumeration enumSyncTables = htSynchronizationObjectFromMethodSyncrunizeDatabases.keys();
        	while (enumSyncTables.hasMoreElements()) {
        		String sClassName = (String) enumSyncTables.nextElement();
        		SynchronizationInfo synchronisationObject = (SynchronizationInfo) htSynchronizationObjectFromMethodSyncrunizeDatabases.get(sClassName);
        		addOrUpdateSilent(sClassName, synchronisationObject, iSeconds);
        	}
        }
        
		/**
		 * applies the received deletions, changes and reservations to the database without listeners.
		 * @param sClassName
		 * @param info
		 * @throws Exception 
		 */
		private static void addOrUpdateSilent(String sClassName, SynchronizationInfo info, int iSeconds) throws Exception {
    		// Applies one received SynchronizationInfo without listeners: deletions first, then
    		// rows keeping their remote timestamps with synchronized columns only, then the size
    		// in backup mode, then reservations. The class name is mapped to a loaded database by
    		// simple name when the exact name isn't loaded.
    		Database db = null;
    		sClassName = getDbClassName(sClassName);
    		db = Database.getDatabase(Class.forName(sClassName));
			int[] arDeletedPositions = null;
    		// Received reservations delete any local object at those positions and push the
    		// positions onto the reservation stack.
    		boolean bHasReservation = info.arReservedPos != null && info.arReservedPos.length > 0;
			synchronized (db.getSynchronizationObjectForChange()) {
	        	if (Compiler.isSet(info.arDeletedPos) == true) {
	               	arDeletedPositions = db.getUniqueExistingPositions(info.arDeletedPos);
	               	if (arDeletedPositions.length > 0) {
		        		db.deleteSilent(arDeletedPositions, iSeconds);
	               	}
	        	}
	        	if (Compiler.isSet(info.arExistingPos) == true) {
		        	db.addOrUpdateSilentInternal(info.arExistingPos, info.arExistingTimeStamps, info.htColumnNameWithExistingValues, true, iSeconds);
	        	}
	        	// A backup shrinks to the sender's size, deleting objects beyond it.
	        	if (db.getMaxSize() > info.iMaxSize && bIsBackupMode) {
	        		// a backup keeps the size of the other database
	        		db.setMaxSize(info.iMaxSize);
	        	}
	            if (bHasReservation) {
	        		db.deleteSilent(db.getUniqueExistingPositions(info.arReservedPos), ThreadsPool.currentTimeSeconds());
		        	for (int iReserved = 0; iReserved < info.arReservedPos.length; iReserved++) {
	                    db.stReservedFromRemotePos.put(info.arReservedPos[iReserved]);
		        	}
		            db.setDbChanged();
	            }
			}
			printSyncInfo(false, arDeletedPositions, info.arExistingPos, info.arRequestedPos, info.arReservedPos, db.classOfObjects, info.iReserverDatabaseId);
		}
		private static void printSyncInfo(boolean bIsSend, int[] arDeletingPositions, int[] arChangedPositions, int[] arRequestedPositions, int[] arReservedPositions, Class classOfObjects, int iReserverId) {
			// Prints a summary at debug depth above 1, only when something was sent or received.
			boolean bHasReceivedChanges = Compiler.isSet(arDeletingPositions);
			boolean bHasReceivedUpdate = Compiler.isSet(arChangedPositions);
			boolean bHasReceivedRequests = Compiler.isSet(arRequestedPositions);
			boolean bHasReceivedReservations = Compiler.isSet(arReservedPositions);
			if (Compiler.byDebugDepth > 1 
					&& (bHasReceivedChanges || bHasReceivedUpdate || bHasReceivedRequests || bHasReceivedReservations)) {
				System.out.println((bIsSend?"sending":"received")+": "
						+ (bHasReceivedChanges ? arDeletingPositions.length + " ids to delete " + getIdsFormated(arDeletingPositions)+". " : "")
						+(bHasReceivedUpdate ? arChangedPositions.length + " objects to add/update " + getIdsFormated(arChangedPositions)+". " : "")
						+(bHasReceivedRequests ? arRequestedPositions.length + " ids requested " + getIdsFormated(arRequestedPositions)+". " : "")
						+(bHasReceivedReservations ? arReservedPositions.length + " ids reserved "+getIdsFormated(arReservedPositions)+". " : "")
						+ Compiler.getSimpleClassName(classOfObjects)+"."
						+ " Partner id "+iReserverId);
			}
		}

		private static String getDbClassName(String sClassNameFromOtherClient) {
			// The exact name wins; otherwise the first loaded class with the same simple name is
			// used. Example: remote x.Item maps to loaded y.Item. Only loaded databases are
			// searched, so an unmatched name is returned unchanged.
			String sClassNameForReceiving = sClassNameFromOtherClient;
			if (Database.htClassnameWithLoadedDatabase.containsKey(sClassNameForReceiving) == false) {
				String sLastName = "."+Compiler.getSimpleClassName(sClassNameForReceiving);
				for (Enumeration e = Database.htClassnameWithLoadedDatabase.keys(); e.hasMoreElements();) {
					String sExistingClassName = (String) e.nextElement();
					if (sExistingClassName.endsWith(sLastName)) {
						sClassNameForReceiving = sExistingClassName;
						break;
					}
				}
			}
			return sClassNameForReceiving;
		}
		/**
		 * handles the requests of a client and returns the changes for it with the class-name as key.
		 * The key "" holds the time of the request.
		 * @param htRequests
		 * @return Hashtable
		 * @throws Exception
		 */
	    public Hashtable getSynchronizationInfos(Hashtable htRequests) throws Exception {
	    	// Server side of a round. For each class in priority order it compares the client's
	    	// positions and stamps with local ones and fills three lists: positions to send,
	    	// positions the client should delete, and positions to request. Client data and
	    	// deletions are applied locally, reservations made, and one answer per class built; ""
	    	// holds the server's current second for the next request.
	    	int iSeconds = ThreadsPool.currentTimeSeconds();
	    	Object oSynchronizedSince = htRequests.remove("");
	    	int iTimeDifference = 0;
	    	int iSynchronizedSince;
	    	// An Integer gives only the since-time; an int[] also gives the client's current
	    	// second.
	    	if (oSynchronizedSince instanceof Integer) {
	    		iSynchronizedSince = ((Integer) oSynchronizedSince).intValue();
	    	} else {
	    		// The time difference is the client's clock minus one minus the local second;
	    		// client 1010 and server 1000 give 9.
	    		int[] arSynchronizedSince = (int[]) oSynchronizedSince;
	    		iSynchronizedSince = arSynchronizedSince[0];
	    		// difference between the clock of the client and the local clock
	    		iTimeDifference = arSynchronizedSince[1] - 1 - iSeconds;
	    	}
			// The listener sees the whole request table before any class is handled.
			if (synchronisationListener != null) {
				synchronisationListener.process(htRequests);
			}
			// The version key is not a class name, so it is removed before iterating.
			htRequests.remove(VERSION_KEY);
			Hashtable htResponses = new Hashtable();
			Enumeration enumClassNames = getSortedEnumeration(htRequests);
			while (enumClassNames.hasMoreElements()) {
				long lMillisAtStart = ThreadsPool.currentTimeMillis();
				String sClassName = (String) enumClassNames.nextElement();
				SynchronizationInfo syncMain = (SynchronizationInfo) htRequests.get(sClassName);
				ISynchronisationFilter filter = getFilter(sClassName, syncMain);
				// A filter can name another database class; otherwise the class name is resolved
				// through getDbClassName.
				Class classOfDatabase = filter != null ? filter.getManagableClass() : null;
				if (classOfDatabase == null) {
					classOfDatabase = Class.forName(getDbClassName(sClassName));
				}
				Database db = getDatabase(classOfDatabase);
        		// The whole comparison and update for a class runs under that database's lock.
        		synchronized (db.getSynchronizationObject()) {
		        	if (filter != null && filter instanceof IExtendedSynchronisationFilter) {
		        		((IExtendedSynchronisationFilter)filter).receivingRequest(syncMain);
		        	}
		        	// positions to send to the client
					VectorOfIntegers vecAdd = new VectorOfIntegers();
					// positions the client should delete
					VectorOfIntegers vecRemove = new VectorOfIntegers();
					// positions requested from the client
					VectorOfIntegers vecRequests = new VectorOfIntegers();
					// Client deletions applied here when the client only sends.
					int[] arDeleteExisting = new int[]{};
					// Local stamps aligned with the client's positions, keeping the sign: positive
					// stored, negative deleted, 0 reserved, unused or beyond the table.
					int[] arLocalTimeStamps = db.getTimeStampsInternal(syncMain.arExistingPos);
					// A sending client can grow the local table to its size.
					if (syncMain.bSend) {
						if (syncMain.iMaxSize > db.getMaxSize()) {
							db.setMaxSize(syncMain.iMaxSize);
						}
						if (syncMain.arDeletedPos != null && syncMain.arDeletedPos.length > 0) {
							// A client that also receives gets back objects it deleted that still
							// exist here; a send-only client's deletions are applied locally.
							if (syncMain.bReceive) {
								// send back the objects still existing here
								for (int iIndex = 0; iIndex < syncMain.arDeletedPos.length; iIndex++) {
									if (db.isPositionExisting(syncMain.arDeletedPos[iIndex])) {
										vecAdd.add(syncMain.arDeletedPos[iIndex]);
									}
								}
							} else {
								arDeleteExisting = db.getUniqueExistingPositions(syncMain.arDeletedPos);
							}
						}
					}
					int iLocalPositionsLength = db.getMaxSize();
					db.checkChangeTimeArray();
			    	// Only positions inside the local table with a differing stamp are compared.
			    	for (int iChangeIndex = 0; iChangeIndex < syncMain.arExistingPos.length; iChangeIndex++) {
			        	int iChangedPosition = syncMain.arExistingPos[iChangeIndex];
			        	if (iChangedPosition < iLocalPositionsLength
			        		&& arLocalTimeStamps[iChangeIndex] != syncMain.arExistingTimeStamps[iChangeIndex]) {
			        		// Stored here: a send-only client's object is requested; for a two-way
			        		// client the client's copy is requested when its stamp, corrected by
			        		// the clock difference, is newer, else the local one is sent; a
			        		// receive-only client gets the local one. Example: local 1000, client
			        		// 1020, difference 9: 1000 < 1011, so it is requested.
			        		if (arLocalTimeStamps[iChangeIndex] > 0) {
			        			if (syncMain.bSend) {
			        				if (syncMain.bReceive == false) {
			        					vecRequests.add(iChangedPosition);
			        				} else if (arLocalTimeStamps[iChangeIndex] < syncMain.arExistingTimeStamps[iChangeIndex] - iTimeDifference) {
			        					// the object of the client is newer
			        					vecRequests.add(iChangedPosition);
			        				} else {
			        					vecAdd.add(iChangedPosition);
			        				}
			        			} else if (syncMain.bReceive) {
			        				vecAdd.add(iChangedPosition);
			        			}
			        		} else if (arLocalTimeStamps[iChangeIndex] < 0) {
			        			// Negative here: a two-way client gets a delete unless the
			        			// position is reserved for it, in which case its object is
			        			// requested; a send-only client's object is requested; a
			        			// receive-only client is told to delete.
			        			if (syncMain.bSend) {
			        				if (syncMain.bReceive) {
			        					if (iChangedPosition < db.getMaxSize() && db.isReserved(iChangedPosition)
			        							&& db.getReserverDatabaseId(iChangedPosition) == syncMain.iReserverDatabaseId) {
			        						vecRequests.add(iChangedPosition);
			        					} else {
			        						vecRemove.add(iChangedPosition);
			        					}
			        				} else {
			        					vecRequests.add(iChangedPosition);
			        				}
			        			} else if (syncMain.bReceive) {
			        				vecRemove.add(iChangedPosition);
			        			}
			        		} else if (syncMain.bSend) {
			        			// Stamp 0: for a two-way client a reserved position is requested
			        			// if reserved for it, else deleted on the client; an unreserved
			        			// one is requested; a send-only client's object is requested; a
			        			// receive-only client gets nothing.
			        			if (syncMain.bReceive) {
			        				if (iChangedPosition < db.getMaxSize() && db.isReserved(iChangedPosition)) {
			        					if (db.getReserverDatabaseId(iChangedPosition) == syncMain.iReserverDatabaseId) {
			        						vecRequests.add(iChangedPosition);
			        					} else {
			        						vecRemove.add(iChangedPosition);
			        					}
			        				} else {
			        					vecRequests.add(iChangedPosition);
			        				}
			        			} else {
			        				vecRequests.add(iChangedPosition);
			        			}
			        		}
			        	}
		    		}
			    	// A receiving client also gets local changes since its last synchronization
			    	// that it did not mention.
			    	if (syncMain.bReceive) {
			    		// send the local changes since the last synchronization
			        	int[] arChangedPositions = db.filterPositions(syncMain.arExistingPos, db.getChangedPositions(iSynchronizedSince, true));
		        		if (arChangedPositions.length > 0) {
			        		vecAdd.add(db.filterPositions(arDeleteExisting, arChangedPositions));
		    			}
			    		// After the first synchronization, local deletions since then are added,
			    		// except positions already being removed or requested.
			    		if (iSynchronizedSince > 1) {
			    			// and the local deletions
			        		int[] arDeletedObjects = db.filterPositions(vecRemove.getArray(), 
			        				db.getChangedPositions(iSynchronizedSince, false));
	    			        vecRemove.add(db.filterPositions(vecRequests.getArray(), arDeletedObjects));
			    		}
			    	}
					// Positions the filter rejects from the send list are told to be deleted on
					// the client.
					if (filter != null && vecAdd.size() > 0) {
						int[] arExistingPositions = vecAdd.getArray();
						int[] arNewPositions = filter.filterPositions(arExistingPositions);
						vecAdd.setArray(arNewPositions);
						vecRemove.add(db.filterPositions(arNewPositions, arExistingPositions));
					}
					// Applies requested client data and send-only deletions locally.
					if (Compiler.isSet(syncMain.arRequestedPos) || Compiler.isSet(arDeleteExisting)) {
						int[] arValidRequestedPositions = new int[]{};
						// For a two-way client, requested positions changed here after its last
						// synchronization are saved first so the local version can be restored
						// below.
						if (syncMain.bReceive && Compiler.isSet(syncMain.arRequestedPos)) {
							// keep the local values of requested positions changed here since the last synchronization
							VectorOfIntegers vecProxyRequests = new VectorOfIntegers();
							for (int iPositionsIndex = 0; iPositionsIndex < syncMain.arRequestedPos.length; iPositionsIndex++) {
								if (db.arChangeTime[syncMain.arRequestedPos[iPositionsIndex]] > iSynchronizedSince) {
									vecProxyRequests.add(syncMain.arRequestedPos[iPositionsIndex]);
								}
							}
							arValidRequestedPositions = vecProxyRequests.getArray();
						}
				        Hashtable htOldLocalData = db.getColumnNamesWithValues(arValidRequestedPositions, false);
						int[] arOldLocalTimes = new int[arValidRequestedPositions.length];
						int[] arCurrentTime = new int[arValidRequestedPositions.length];
						for (int iPos = 0; iPos < arValidRequestedPositions.length; iPos++) {
							arOldLocalTimes[iPos] = db.vecTimeStamps.elementAt(arValidRequestedPositions[iPos]);
							arCurrentTime[iPos] = db.arChangeTime[arValidRequestedPositions[iPos]];
						}
						SynchronizationInfo syncToUpdate = new SynchronizationInfo();
				    	syncToUpdate.arExistingPos = syncMain.arRequestedPos;
				    	syncToUpdate.arExistingTimeStamps = syncMain.arRequestedTimeStamps;
				    	syncToUpdate.htColumnNameWithExistingValues = syncMain.htColumnNameWithExistingValues;
				        syncToUpdate.iReserverDatabaseId = syncMain.iReserverDatabaseId;
					    syncToUpdate.arDeletedPos = arDeleteExisting;
				    	syncToUpdate.iMaxSize = syncMain.iMaxSize;
				        // Applies the client's rows with their stamps, and the deletions.
				        addOrUpdateSilent(sClassName, syncToUpdate, iSeconds);
						// The saved local values of synchronized columns and their stamps and
						// change times are written back, so local changes since the last
						// synchronization win over the client's copy.
						if (arValidRequestedPositions.length > 0) {
	                		Hashtable htNewColumns = new Hashtable();
	                		Enumeration enumExistingCol = htOldLocalData.keys();
	    					while (enumExistingCol.hasMoreElements()) {
	    		            	String sColumnName = (String) enumExistingCol.nextElement();
	    		            	IColumn column = db.getColumn(sColumnName);
	    	    		    	if (column.getOutOfSynchronization() == false) {
	    				        	htNewColumns.put(column, htOldLocalData.get(sColumnName));
	    	    		    	}
	    					}
    						db.updateIntern(arValidRequestedPositions, htNewColumns);
	    					// restore the local timestamps
	    					for (int iPos = 0; iPos < arValidRequestedPositions.length; iPos++) {
	    						db.vecTimeStamps.setElementAt(arOldLocalTimes[iPos], arValidRequestedPositions[iPos]);
	    				        db.arChangeTime[arValidRequestedPositions[iPos]] = arCurrentTime[iPos];
	    					}
	    			        db.tempExistingPositions = null;
						}
				    }
					SynchronizationInfo sync = new SynchronizationInfo();
					// An answer is built only when there is something to send, delete or request,
					// or a reservation was asked.
					if (vecAdd.size() > 0 || vecRemove.size() > 0 || vecRequests.size() > 0 || syncMain.iReserveCount > 0) {
						sync.arExistingPos = vecAdd.getArray();
						sync.arExistingTimeStamps = db.getTimeStamps(sync.arExistingPos);
						if (sync.arExistingPos.length > 0) {
							// A filter may supply the values; null falls back to every column of
							// this database.
							sync.htColumnNameWithExistingValues = filter != null ? filter.getValues(sync.arExistingPos) : null;
							if (sync.htColumnNameWithExistingValues == null) {
								sync.htColumnNameWithExistingValues = db.getColumnNamesWithValues(sync.arExistingPos, false);
							}
						}
						sync.iMaxSize = db.getMaxSize();
						sync.arRequestedPos = vecRequests.getArray();
						sync.bReceive = syncMain.bReceive;
						sync.bSend = syncMain.bSend;
						sync.iReserverDatabaseId = DATABASE_ID;
						if (syncMain.iReserveCount > 0) {
							// Positions are reserved for the client's id and also listed as
							// deletions, so the client drops any object it holds there.
							sync.arReservedPos = db.reservePositionsForAdd(syncMain.iReserveCount, syncMain.iReserverDatabaseId);
							vecRemove.add(sync.arReservedPos);
						}
						sync.arDeletedPos = vecRemove.getArray();
				        printSyncInfo(true, sync.arDeletedPos, sync.arExistingPos, sync.arRequestedPos, sync.arReservedPos, db.classOfObjects, syncMain.iReserverDatabaseId);
						htResponses.put(sClassName, sync);
					}
				    if (filter != null && filter instanceof IExtendedSynchronisationFilter) {
				        ((IExtendedSynchronisationFilter)filter).receivedRequest(sync, syncMain);
					}
		        }
	            db.checkDebug(lMillisAtStart);
    		}
			// The server's current second goes back to the client as its next since-time.
			htResponses.put("", new Integer(iSeconds));
			return htResponses;
		}

		/**
		 * Formats positions for the log, up to 100 of them, or 1000 at debug depth above 2, with
		 * "..." when cut. Example: [1, 2, 3] gives "(1,2,3)".
		 */
		private static String getIdsFormated(int[] arPositions) {
			if (arPositions.length > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append("(");
				int iUsed = Math.min(Compiler.byDebugDepth > 2 ? 1000 : 100, arPositions.length);
				for (int iIndex = 0; iIndex < iUsed; iIndex++) {
					sb.append(arPositions[iIndex]);
					if (iIndex == iUsed-1) {
						if (arPositions.length > iUsed) sb.append("...");
					} else {
						sb.append(",");
					}
				}
				sb.append(")");
				return sb.toString(); 
			}
			return "";
		}
		/**
		 * returns the passed positions which are still reserved for the database with the passed id
		 * and frees its other reservations
		 * @return
		 * @throws Exception
		 */
		public Hashtable checkReservedPositions(Hashtable htReservedPositionsWithClassName, int iReservedDatabaseId) throws Exception {
        	// Server side of the reservation check, done only for a non-zero id. For each class it
        	// keeps the unique passed positions still reserved here for that id and frees, by
        	// setting the stamp to 0, the other positions reserved for that id that the client no
        	// longer holds. With id 0 the table is returned unchanged.
        	if (iReservedDatabaseId != 0) {
				for (Enumeration eC = htReservedPositionsWithClassName.keys(); eC.hasMoreElements();) {
					String sClassName = (String) eC.nextElement();
					int[] arPositions = (int[]) htReservedPositionsWithClassName.get(sClassName);
					Database db = getDatabase(Class.forName(sClassName));
					VectorOfIntegers vecPositions = new VectorOfIntegers();
					synchronized (db.getSynchronizationObject()) {
						int[] tmpArray = db.getTempArray();
			            int iTmpId = db.getTempId();
						for (int iReservedIndex = 0; iReservedIndex < arPositions.length; iReservedIndex++) {
							if (arPositions[iReservedIndex] < db.vecTimeStamps.size()
									&& db.getReserverDatabaseId(arPositions[iReservedIndex]) == iReservedDatabaseId
									&& tmpArray[arPositions[iReservedIndex]] != iTmpId) {
								tmpArray[arPositions[iReservedIndex]] = iTmpId;
								vecPositions.add(arPositions[iReservedIndex]);
							}
						}
						// free the reservations unknown to the reserving database
						for (int iPosition = 1; iPosition < db.vecTimeStamps.size(); iPosition++) {
							if (db.getReserverDatabaseId(iPosition) == iReservedDatabaseId && tmpArray[iPosition] != iTmpId) {
								db.vecTimeStamps.setElementAt(0, iPosition);
								db.setDbChanged();
							}
						}
					}
					htReservedPositionsWithClassName.put(sClassName, vecPositions.getArray());
				}
        	}
			return htReservedPositionsWithClassName;
		}

		private static ISynchronisationFilter getFilter(String sClassName, SynchronizationInfo info) {
			// A filter given as a class name is loaded without initialisation through this class's
			// loader and instantiated when it implements ISynchronisationFilter; the instance
			// replaces the name in the info. Load errors are ignored and the filter registered for
			// the class name is used instead.
			if (info.filter != null) {
				if (info.filter instanceof String) {
					try {
						Class classOfFilter = Class.forName((String) info.filter, false, Database.class.getClassLoader());
						if (ISynchronisationFilter.class.isAssignableFrom(classOfFilter)) {
	            			info.filter = classOfFilter.newInstance();
						}
					} catch (Exception ex) {
					}
				}
				if (info.filter instanceof ISynchronisationFilter) {
					return (ISynchronisationFilter) info.filter;
				}
			}
			return (ISynchronisationFilter) htClassnameWithFilter.get(sClassName);
		}

	    /**
	     * Unit exchanged between synchronizing databases and stored as a delta file. arExistingPos
	     * and arExistingTimeStamps are parallel; column values in htColumnNameWithExistingValues
	     * are parallel to arExistingPos in answers and delta files and to arRequestedPos in client
	     * requests. arRequestedPos carries the positions sent with values in a request and the
	     * positions wanted in an answer.
	     */
	    public final static class SynchronizationInfo implements Serializable {
	        private static final long serialVersionUID = 416782649L;

	        public int[] arExistingPos = new int[]{};
	        public int[] arExistingTimeStamps = new int[]{};
	        public int[] arDeletedPos  = new int[]{};
	        public int   iMaxSize;
	        public Hashtable htColumnNameWithExistingValues;
	        public int[] arRequestedPos;
	        public int[] arRequestedTimeStamps;
	        public boolean bSend;
	        public boolean bReceive;
	        public int iReserveCount;
	        public int[] arReservedPos;
	        public int iReserverDatabaseId;
	        /**
	         * Contains name of filter class as String or the object itself.
	         * @see DatabaseSynchronizer#getFilter(String, SynchronizationInfo)
	         */
	        Object filter;
	    }
    }
}
