package jalrenix.base;

import sellefen.as.client.ConnectionToServer;
import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.db.client.IDatabaseListener;
import sellefen.rmi.client.IRMIClient;
import sellefen.util.HandledException;
import sellefen.util.ObjectSerializer;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Base class for data objects which need a parent/child
 * structure (which defines a tree over the field iParentPos).<br>
 * Moreover, BaseObjectWithChilds has a built-in access to
 * a database which is either accessed directly (no DatabaseConnection,
 * e.g. on the server) or through a DatabaseConnection (on the client).<p>
 *
 * @see sellefen.db.client.IDatabase
 */

public abstract class BaseObjectWithChilds implements Serializable, DatabaseConnection.IObjectWithId
{
	private static final long serialVersionUID = 680287564;

	public static final String PERSISTENT_FIELD_NAME="iTypeTreeItemPos";
	public static final String PARENT_FIELD_NAME="iParentPos";
	public static final String LAST_CHANGED_USER_FIELD_NAME="iLastChangedUserPos";
	public static final String CREATOR_USER_FIELD_NAME="iCreatorUserPos";
	public static final String LAST_CHANGED_DATE_FIELD_NAME="iLastChangedDate";
	public static final String CREATION_DATE_FIELD_NAME="iCreationDate";

	public int iParentPos;
	public int iLastChangedDate;
	public int iCreationDate;
	public int iLastChangedUserPos;
	public int iCreatorUserPos;
	private transient int iId;

	/**
	 * The default connection; null if the database is accessed
	 * directly.
	 */
	private static transient DatabaseConnection dbConn;

	private static transient boolean bIsRunningOnServer;
	private static final Hashtable htClassToCustomDbConn=new Hashtable();

/**
 * With setCustomDbConn(...), we can define that the database
 * of a special class has not the DatabaseConnection which is the default.
 * @param classOfData the class of the objects which are in the
 * database associated to the DatabaseConnection connection.
 * @param connection the DatabaseConnection we want to use for
 * the database of classOfData.
 */
public static final void setCustomDbConn(Class classOfData, DatabaseConnection connection)
{
	htClassToCustomDbConn.put(classOfData, connection);
}

/**
 *
 * @see jalrenix.base.BaseObjectWithChilds#getRMIClient()
 * @exception Exception Problems with Reflection, connection, ...
 */
public static IRMIClient getRMIClient(Class classOfData) throws Exception
{
	return getDbConn(classOfData).getRMIClient(classOfData);
}

/**
 * Convenience method for getRMIClient(Class).<br><br>
 *
 * Walks up the call stack and returns the IRMIClient for the class of
 * the first caller which is not BaseObjectWithChilds itself, using the
 * DatabaseConnection of that class. If there is no such caller,
 * null will be returned.
 *
 * @see jalrenix.base.BaseObjectWithChilds#setCustomDbConn
 *
 * @exception Exception Problems with Reflection, connection, ...
 */
public static IRMIClient getRMIClient() throws Exception
{
	StackTraceElement[] arStack=Thread.currentThread().getStackTrace();
	Class classDataOfRMIClient;
	String sClassName;

	for(int i=2; i < arStack.length; i++)
	{
		sClassName=arStack[i].getClassName();

		if(!sClassName.equals(BaseObjectWithChilds.class.getName()))
		{
			classDataOfRMIClient=Class.forName(arStack[i].getClassName());

			return getRMIClient(classDataOfRMIClient);
		}
	}
	return null;
}

/**
 * Returns the default DatabaseConnection.
 * If it is null, the IDatabase of a class is accessed
 * directly through IDatabase.Factory.
 */
public static DatabaseConnection getDbConn()
{
	return dbConn;
}


/**
 * @see jalrenix.base.BaseObjectWithChilds#getDbConn
 * @see jalrenix.base.BaseObjectWithChilds#setCustomDbConn
 */
public static DatabaseConnection getDbConn(Class classOfData)
{
	DatabaseConnection dbCurrentConn=(DatabaseConnection) htClassToCustomDbConn.get(classOfData);

	return (dbCurrentConn!=null)
		? dbCurrentConn
		: dbConn;
}


/**
 * Sets the default DatabaseConnection used by all classes
 * without a custom connection.
 */
public static final void setDbConn(DatabaseConnection dbNewConn)
{
	dbConn=dbNewConn;
}

/**
 * @see #isRunningOnServer
 */
public static final void setIsRunningOnServer(boolean bYesNo)
{
	bIsRunningOnServer=bYesNo;
}

/**
 * This method might help us to decide if the jalrenix
 * BaseObjectWithChilds is running on the server or on the
 * client.<br>
 * It may be that we are executing code whose methods are used
 * only on the server. We may then use this method to detect
 * at the method-beginning if the Jalrenix framework is currently
 * executed on the server and act in a different way like on the
 * client.
 *
 * @see #setIsRunningOnServer
 */
public static final boolean isRunningOnServer()
{
	return bIsRunningOnServer;
}


/**
 * Returns the positions of all children (including the children of
 * the children) of the given positions; with or without the
 * given positions themselves.
 *
 * @param arPositions the parent-positions for which we are searching
 * every child.
 * @param bWithCurrentPos false if we do not want to include
 * the parents in the result.
 *
 * @see #getParentPos
 */
public int[] getChildPos(int[] arPositions, boolean bWithCurrentPos) throws Exception
{
	return getChildPos(arPositions, bWithCurrentPos, null);
}


/**
 * Calculates the childs and sorts them with sSortBy.
 * For syntax of sSortBy see IDatabase.<br><br>
 */
public int[] getChildPos(int[] arPositions, boolean bWithCurrentPos, String sSortBy) throws Exception
{
  DatabaseConnection dbConn=getDbConn(getClass());

  if(dbConn==null)
  {
    if(arPositions.length==0)
    {
      return new int[0];
    }
    IDatabase iDb=IDatabase.Factory.getDatabase(getClass());
    VectorOfIntegers arResult=new VectorOfIntegers();
    IColumn colParentPos=iDb.getColumn(PARENT_FIELD_NAME);

    synchronized(iDb)
    {
      arPositions=iDb.getUniqueExistingPositions(arPositions);

      int[] arImPositions=arPositions;

      // collect the children level by level until no more are found
      while(arImPositions.length>0)
      {
        arImPositions=colParentPos.searchPositions(arImPositions,"=");
        arResult.add(arImPositions);
      }
      if(bWithCurrentPos)
      {
        if(arResult.size()>0)
        { // merge the start positions with the found children
          int[] arResultHelper=new int[arPositions.length+arResult.size()];

          System.arraycopy(arPositions,0,arResultHelper,0,arPositions.length);
          System.arraycopy(arResult.getArray(),0,arResultHelper,arPositions.length, arResult.size());
          arPositions=iDb.getUniqueExistingPositions(arResultHelper);
        }
        if(sSortBy!=null)
        {
          arPositions=iDb.getSortedPositions(arPositions, sSortBy);
        }
        return arPositions;
      }
      else
      { // only the found children
        int[] arResultHelper=iDb.getUniqueExistingPositions(arResult.getArray());

        if(sSortBy!=null)
        {
          arResultHelper=iDb.getSortedPositions(arResultHelper, sSortBy);
        }
        return arResultHelper;
      }
    }
  }
  if(arPositions.length==0)
  {
    return new int[0];
  }
  return (int[]) dbConn.getRMIClient(getClass()).callSynchron("getChildPos",arPositions,new Boolean(bWithCurrentPos),sSortBy);
}

/**
 * Similar to getChildPos() but searches the parents and not
 * the childs.
 *
 * @see #getChildPos
 */
public int[] getParentPos(int[] arPositions, boolean bWithCurrentPos)throws Exception
{
  DatabaseConnection dbConn=getDbConn(getClass());

  if(dbConn==null)
  {
    if(arPositions.length==0)
    {
      return new int[0];
    }

    IDatabase iDb=IDatabase.Factory.getDatabase(getClass());
    VectorOfIntegers arResult=new VectorOfIntegers();
    IColumn colParentPos=iDb.getColumn(PARENT_FIELD_NAME);

    synchronized(iDb)
    {
      arPositions=iDb.getUniqueExistingPositions(arPositions);

      int[] arImPositions=arPositions;
      // collect the parents level by level until the root is reached
      while(arImPositions.length>0)
      {
        arImPositions=(int[]) colParentPos.getArrayFromPositions(arImPositions);
        arImPositions=iDb.getUniqueExistingPositions(arImPositions);
        arResult.add(arImPositions);
      }

      // reversed order: the topmost parents first
      arImPositions=new int[arResult.size()];
      for(int i=0;i<arImPositions.length;i++)
      {
        arImPositions[i]=arResult.elementAt(arImPositions.length-1-i);
      }
      if(bWithCurrentPos)
      {
        if(arImPositions.length > 0)
        {
          int[] arResultHelper=new int[arImPositions.length+arPositions.length];
          System.arraycopy(arImPositions,0,arResultHelper,0,arImPositions.length);
          System.arraycopy(arPositions,0,arResultHelper,arImPositions.length, arPositions.length);
          arImPositions=iDb.getUniqueExistingPositions(arResultHelper);
        }
        else
        {
          arImPositions=arPositions;
        }
        return arImPositions;
      }
      return iDb.getUniqueExistingPositions(arImPositions);
    }
  }
  if(arPositions.length==0)
  {
    return new int[0];
  }
  return (int[]) dbConn.getRMIClient(getClass()).callSynchron("getParentPos",arPositions,new Boolean(bWithCurrentPos));
}

/**
 * searchHierarchy routine (gets search conditions and a flag informing if children should also be included in the result).<br>
 * Returns a 2 dim array where every inner array holds the found entries
 * which have the same parent.
 * The first entry of every inner array is always the
 * parent pos of all other entries of that array, or the negative
 * parent pos if the parent was flagged by the additional
 * search relative to the found entries and their parents.
 */

public Object searchHierarchy(Hashtable arSearchKey, boolean bWithChildren) throws Exception 
{
	  DatabaseConnection dbConn=getDbConn(getClass());
	  if(dbConn==null)
	  {
		  boolean bSearchHierarchy=false;
		  String sSortBy=(String) arSearchKey.get(DatabaseConnection.SEARCH_SORT_BY);

		  if(sSortBy!=null)
		  {
			  int iDot=sSortBy.indexOf(".");

			  // a dot followed by a non-blank refers to a linked field
			  while(iDot>-1) 
			  {
				  if (iDot<sSortBy.length()-1 && sSortBy.charAt(iDot+1)!=' ') 
				  {
					  bSearchHierarchy=true;
					  break;
				  }
				  iDot=sSortBy.indexOf(".", iDot+1);
			  }
		  }
		  if(bSearchHierarchy)
		  {
			  IDatabase iDb=IDatabase.Factory.getDatabase(arSearchKey.get("").getClass());
			  IDatabaseListener iMetaModel=iDb.getListener();
			  iMetaModel.getClass().getMethod("fillLinkedFields",new Class[]{Hashtable.class, String.class}).invoke(iMetaModel,new Object[]{arSearchKey, sSortBy});
		  }
		  IDatabase iDb=IDatabase.Factory.getDatabase(getClass());
		  synchronized(iDb)
		  {
		  
			  if(sSortBy!=null)
			  {
				  // sorting is done after the search
				  arSearchKey.remove(DatabaseConnection.SEARCH_SORT_BY);
			  }
			  int[] arSearchPos=iDb.search(arSearchKey);
			  if(arSearchPos.length>0)
			  {
				  if(bWithChildren)
				  {
					  arSearchPos=getChildPos(arSearchPos,true);
				  }
				  int[] arSearchPPos=getParentPos(arSearchPos,false);
				  boolean[] arIsAddedSibling=new boolean[iDb.getMaxSize()];

				  if(arSearchPPos.length>0)
				  { // additional entries found relative to the hits and their parents are flagged and prepended
					  Hashtable htSiblingKey=new Hashtable();
					  htSiblingKey.put(".",arSearchPos);
					  htSiblingKey.put("..",arSearchPPos);
					  htSiblingKey.put(DatabaseConnection.SEARCH_CRITERIA,".!");
					  int[] arSearchCPos=iDb.search(htSiblingKey);
					  if(arSearchCPos.length>0)
					  {
						  for(int j=0;j < arSearchCPos.length;j++)
						  {
							  arIsAddedSibling[arSearchCPos[j]]=true;
						  }
						  int[] arJoinedPos=new int[arSearchCPos.length+arSearchPos.length];
						  System.arraycopy(arSearchCPos,0,arJoinedPos,0,arSearchCPos.length);
						  System.arraycopy(arSearchPos,0,arJoinedPos,arSearchCPos.length,arSearchPos.length);
						  arSearchPos=arJoinedPos;
					  }
				  }
				  if(sSortBy!=null&&sSortBy.length()>0)
				  {
					  arSearchKey.put(DatabaseConnection.SEARCH_SORT_BY,sSortBy);
					  arSearchPos=iDb.getSortedPositions(arSearchPos,arSearchKey);
				  }
				  int[] arParentOfPos=(int[]) iDb.getColumn(PARENT_FIELD_NAME).getArrayFromPositions(arSearchPos);
				  VectorOfIntegers[] arResultResults=new VectorOfIntegers[iDb.getMaxSize()];

				  // group the positions by their parent
				  for (int i=0;i<arSearchPos.length;i++)
				  {
					  VectorOfIntegers v = arResultResults[arParentOfPos[i]];

					  if(v==null)
					  {
						  v=new VectorOfIntegers();
						  arResultResults[arParentOfPos[i]]=v;
						  v.add((arIsAddedSibling[arParentOfPos[i]]) ? -arParentOfPos[i] : arParentOfPos[i]);
					  }
					  v.add(arSearchPos[i]);
				  }
				  VectorOfObjects arResult=new VectorOfObjects();
				  for (int i=0;i<arResultResults.length;i++) {
					  if(arResultResults[i]!=null) {
						  arResult.addElement(arResultResults[i].getArray());
					  }
				  }
				  return arResult.getArray();
			  }
		  } // synchron
          return new int[0][];
	  }
	  else
	  {
		  return dbConn.getRMIClient(getClass()).callSynchron("searchHierarchy",arSearchKey,new Boolean(bWithChildren));
	  }
}

/**
 * Routine for getting an object with an Id (Position in table in our context).
 */
public BaseObjectWithChilds getObject(int id) throws Exception
{
	DatabaseConnection dbConn=getDbConn(getClass());

	if(dbConn==null)
	{
		return (BaseObjectWithChilds) IDatabase.Factory.getDatabase(getClass()).getObject(id);
	}
	return (BaseObjectWithChilds) dbConn.getObject(getClass(), id);
}

/**
 * Routine for getting a set of objects with an Id (Position in table in our context).
 * @see #getObject
 */
public Object[] getObjects(int[] arPos) throws Exception
{
	DatabaseConnection dbConn=getDbConn(getClass());

	if(dbConn==null)
	{
		return IDatabase.Factory.getDatabase(getClass()).getObjects(arPos);
	}
	return dbConn.getObjects(getClass(), arPos);
}

/**
 * @return Times for the postions as ints in an array
 */
public int[] getTimeStamps(int[] arPos) throws Exception
{
	DatabaseConnection dbConn=getDbConn(getClass());

	if(dbConn==null)
	{
		return IDatabase.Factory.getDatabase(getClass()).getTimeStamps(arPos);
	}
	return (int[]) dbConn.getRMIClient(getClass()).callSynchron("getTimeStamps",arPos);
}

public byte[] getAttachmentBytes(String sName) throws Exception
{
	byte[] arData=(byte[]) getClass().getField(getBytesFieldName(sName)).get(this);

	if(arData==null)
	{
		int iNumber=getClass().getField(getNumberFieldName(sName)).getInt(this);

		if(iNumber>0)
		{
			arData=loadAttachmentBytes(iNumber);
		}
	}
	return arData;
}

public byte[] loadAttachmentBytes(int iNumber, DatabaseConnection dbConnectionToUse) throws Exception
{
	return (byte[]) dbConnectionToUse.getRMIClient(getClass()).callSynchron("loadAttachmentBytes",new Integer(iNumber));
}

public byte[] loadAttachmentBytes(int iNumber) throws Exception
{
	DatabaseConnection dbConn=getDbConn(getClass());

	if(dbConn==null)
	{
		byte[] arData=sellefen.util.Compiler.readFile(BaseProperty.getAttachmentPath(getClass().getName())+iNumber);

		if(arData==null) return new byte[0];
		// the file starts with a key (length of the class name) followed by the data
		byte[] arClassName=getClass().getName().getBytes("ASCII");
		byte[] arKey=new byte[arClassName.length];
		System.arraycopy(arData,0,arKey,0,arKey.length);
		byte[] arNewData=new byte[arData.length-arKey.length];
		System.arraycopy(arData,arKey.length,arNewData,0,arNewData.length);
		ConnectionToServer.ende(arKey,arClassName);
		ConnectionToServer.ende(arNewData,arKey);
		return arNewData;
	}
	else
	{
		return (byte[]) dbConn.getRMIClient(getClass()).callSynchron("",new Integer(iNumber));
	}
}


/**
 * Calculate the sum of the column with sColName<br>
 * for the given rows.
 *
 * @see sellefen.db.client.IColumn#getSum
 */
public double getSum(String sColName,int[] arRow) throws Exception
{
  if(arRow.length>0)
  {
    DatabaseConnection dbConn=getDbConn(getClass());

    if(dbConn==null)
    {
      return IDatabase.Factory.getDatabase(getClass()).getColumn(sColName).getSum(arRow);
    }
    else
    {
      return ((Double) dbConn.getRMIClient(getClass()).callSynchron("getSum",sColName,arRow)).doubleValue();
    }
  }
  return 0;
}

/**
 * Searches with this object as search template, without further
 * conditions and without sorting.
 *
 * @see IDatabase#search
 */
public int[] search() throws Exception
{
  return search(null,null);
}
/**
 * @see IDatabase#search
 */
public int[] search(String sSearchKey) throws Exception
{
  return search(sSearchKey,"");
}
/**
 * @see IDatabase#search
 */
public int[] search(String sSearchKey, String sSortBy) throws Exception
{
  Hashtable arSearchKey=new Hashtable();
  arSearchKey.put("",this);
  if(sSearchKey!=null&&sSearchKey.length()>0)
  {
    arSearchKey.put(DatabaseConnection.SEARCH_CRITERIA,sSearchKey);
  }
  if(sSortBy!=null&&sSortBy.length()>0)
  {
    arSearchKey.put(DatabaseConnection.SEARCH_SORT_BY,sSortBy);
  }
  return search(arSearchKey);
}

/**
 * Searches the database of this class.<br>
 * Without a DatabaseConnection the IDatabase is searched directly;
 * otherwise the search is done through the connection, with this
 * object as search template if none is given.
 *
 * @see IDatabase#search
 */
public int[] search(Hashtable arSearchKey) throws Exception
{
  DatabaseConnection dbConn=getDbConn(getClass());

  if(dbConn==null)
  {
    return IDatabase.Factory.getDatabase(getClass()).search(arSearchKey);
  }
  else
  {
    if(!arSearchKey.containsKey(""))
    {
      arSearchKey.put("",this);
    }
    return dbConn.search(arSearchKey);
  }
}

/**
 * Adds this object to the database of its class and
 * returns the new ID.
 *
 * @exception Exception Problems with Reflection, connection, ...
 */
public int add() throws Exception
{
  DatabaseConnection dbConn=getDbConn(getClass());

  if(dbConn==null)
  {
    return IDatabase.Factory.getDatabase(getClass()).addObject(this);
  }
  return dbConn.add(this);
}

/**
 * The same as add, but returns immediatly and therefore
 * does not return the ID of the created data object.
 * Exceptions are handled by HandledException.onException.
 */
public void addAsynchron()
{
  try
  {
    DatabaseConnection dbConn=getDbConn(getClass());

    if(dbConn==null)
    {
      IDatabase.Factory.getDatabase(getClass()).addAsynchron(new Object[] {this});
    }
    else
    {
        dbConn.addAsynchron(new Object[] {this});
    }
  }
  catch (Exception ex)
  {
    HandledException.onException(ex);
  }
}

/** Updates this object under the position which is returned
 * by getId, with the update type "sys u".
 * If the ID is below 1, nothing will be done.
 *
 * @see sellefen.db.client.IDatabase#update
 */
public void update() throws Exception
{
	update(DatabaseConnection.UPDATE_ALL_FIELDS);
}

/**
 * @see #update
 */
public void update(String sUpdateType) throws Exception
{
	if(getId()>0)
	{
		update(getId(),sUpdateType);
	}
}

/**
 * Updates the record at position iUpdatePos with this object.
 *
 * @see IDatabase#update
 */
public void update(int iUpdatePos, String sUpdateType) throws Exception
{
	update(new int[] {iUpdatePos},sUpdateType);
}

/**
 * @see #update(String)
 * @see IDatabase#update
 */
public void update(int[] arUpdatePos, String sUpdateType) throws Exception
{
	DatabaseConnection dbConn=getDbConn(getClass());

	if(dbConn!=null)
	{
		dbConn.update(this, arUpdatePos, sUpdateType);
	}
	else
	{
		IDatabase.Factory.getDatabase(getClass()).update(this, arUpdatePos, sUpdateType);
	}
}

/**
 * Deletes the records at the given positions from the
 * database of this class.
 */
public void delete(int[] arPos) throws Exception
{
	DatabaseConnection dbConn=getDbConn(getClass());

	if(dbConn==null)
	{
		IDatabase.Factory.getDatabase(getClass()).delete(arPos);
	}
	else
	{
		dbConn.delete(getClass(), arPos);
	}
}


/**
 * Returns the position of this object in its database.
 */
public final int getId()
{
	return iId;
}


/**
 * Sets the position of this object in its database.
 */
public final void setId(int newId)
{
	iId=newId;
}


/**
 * Deletes this object from the database if its ID
 * is bigger than 0.
 * @see #delete(int[])
 */
public final void delete() throws Exception
{
	if(getId()>0)
	{
		delete(new int[] {getId()});
	}
}


/**
 * Returns a copy of this object made by the ObjectSerializer.
 */
public BaseObjectWithChilds getCopy() throws Exception
{
	return (BaseObjectWithChilds) new ObjectSerializer().getCopy(this);
}

/**
 * Returns an empty secondary name.
 */
public String getSecondaryName() throws Exception 
{
	return "";
}

public void updateAttachment(String sName) throws Exception
{
	update(sName+","+getNumberFieldName(sName)+","+getBytesFieldName(sName));
}

public static String getNumberFieldName(String sName)
{
	return sName+"Number";
}

public static String getBytesFieldName(String sName)
{
	return sName+"Bytes";
}



} // BaseObjectWithChilds
