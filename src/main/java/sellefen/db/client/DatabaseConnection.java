package sellefen.db.client;

import sellefen.as.client.ConnectionToServer;
import sellefen.rmi.client.IRMIClient;
import sellefen.rmi.client.RMIClient;
import sellefen.util.IExitable;
import sellefen.util.IPersistentParent;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfBooleans;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 The DatabaseConnection contains the API for managing objects in a Database on a remote server.
 It registers itself as periodic Runnable in the ThreadsPool to check the timestamps of cached
 objects and to remove changed ones from the cache.<br><br>
 
 There are some search-related constants: <br>
 <code>DatabaseConnection.SEARCH_CRITERIA</code> which holds the search criteria.<br>
 <code>DatabaseConnection.SEARCH_SORT_BY</code> which specifies the order of the returned objects in the search. <br>
 <code>DatabaseConnection.UPDATE_ALL_FIELDS</code> to update all fields, instead of just those which are set<br><br>
 
 Added objects implementing {@link IObjectWithId} get their id set.
 */
public final class DatabaseConnection implements Runnable, IExitable{
	static final long serialVersionUID = 48168861l; 

	private transient String sHostAndPort,  sUserName, sPassword; 
	/** stores all known connections to the same direction to avoid having always different
	 *  connections to the same object
	 */
	private static final Hashtable htStringWithDatabaseConnections = new Hashtable();

/** cached objects per class */
	private final transient Hashtable htClassesWithLoadedObjects = new Hashtable();
	/** given as the fields to set, all fields are updated instead of just the listed ones */
			public static final String UPDATE_ALL_FIELDS = "sys u";
/** key of the search criteria in the search hashtable, it may combine criteria with and/or */
			public static final String SEARCH_CRITERIA = "sys c";
/** specifies things to be sorted by */
			public static final String SEARCH_SORT_BY = "sys s";
	/** specifies the field to be searched for together with comparators */
			public static final String SEARCH_FIELD_NAME = "sys f";
			public static final String COMPARATOR_SMALLER = "<";
			public static final String COMPARATOR_EQUALS = "=";
			public static final String COMPARATOR_GREATER = ">";
			public static final String COMPARATOR_LIKE="like";
			public static final String COMPARATOR_LIKE_STARTS="like%";


private IDatabaseListener listener;

/**
 * Kept by each connection, so every connection whose run() notices a changed wait time
 * re-registers itself and updates this value.
 */
private long lLastWaitTime = ConnectionToServer.getWaitTime();


private static final Hashtable htClassWithHostAndPort= new Hashtable();
public static void setCustomUrl(Class clazz, String hostAndPort){
	htClassWithHostAndPort.put(clazz.getName(), hostAndPort);
	htClassWithHostAndPort.put(getDatabaseRMIClassName( clazz), hostAndPort);
}
public static String getCustomUrl(String sClassName){
	return (String) htClassWithHostAndPort.get( sClassName );
}
/** in a private constructor to ensure only one Connection to each persistent Socket connection */ 
private DatabaseConnection(String sUrl,  String  sUser, String sPasswordGiven) {
	sUserName = sUser;
	sPassword= sPasswordGiven;
	sHostAndPort = sUrl;
	recreatePeriodicRunnable();
}
private void recreatePeriodicRunnable(){
	// The check period is the server wait time, capped at 5000 ms: a wait time of 8000 gives 5000,
	// and 2000 gives 2000.
	ThreadsPool.addPeriodicRunnable(this,Math.min(5000,ConnectionToServer.getWaitTime()));
}
/** sets the database-event listener, which gets called every time an update is performed */
public void setListener(IDatabaseListener set){
	listener=set;
}
/** factory method with only one instance for each url, user and password */
public static synchronized DatabaseConnection getDbConn(String sUrl, String  sUser, String sPassword) {

	// The url is formatted before building the key, so differently written forms of the same
	// address share one instance.
	sUrl=ConnectionToServer.getFormated(sUrl);

	final String sKey = getKey( sUrl, sUser, sPassword );
		Object res =  htStringWithDatabaseConnections.get( sKey)	;
	if (res==null) {
		res = new DatabaseConnection(sUrl, sUser, sPassword );
		htStringWithDatabaseConnections.put(sKey, res );
	}

	return (DatabaseConnection) res;
}
private static String getKey( String sUrl, String sUser, String sPassword ) {
	// For url "h:1", user "u" and password "p" the key is "h:1&u&p"; exit() rebuilds the same key
	// to remove the instance.
	return sUrl+'&'+sUser+'&'+ sPassword;
}
/** returns a rmi client for the database provider of the given class */
public IRMIClient getDatabaseRMIClient(Class clazz) throws Exception {
	return getRMIClient(getDatabaseRMIClassName(clazz));
}

/** returns a rmi client for the given class */
public IRMIClient getRMIClient(Class clazz) throws Exception{
	return getRMIClient( clazz.getName() );
}
/** returns a rmi client for the given class name, connected to its custom url if one is set */
public IRMIClient getRMIClient(String sClassName) throws Exception{	
	String newHostAndPort = getCustomUrl(sClassName);
	if (!sellefen.util.Compiler.isSet(newHostAndPort)) 	newHostAndPort = sHostAndPort ;
		
	return  RMIClient.getRmiClient(newHostAndPort,sClassName, sUserName, sPassword);
}

private static String getDatabaseRMIClassName(Class clazz){
	// setCustomUrl stores both the plain class name and this provider name, so both kinds of
	// lookup find the custom url.
	return "sellefen.db.server.RMIDatabaseProvider&"+clazz.getName();
}

/** returns the cache of the given class, it is created if needed */
private LoadedObjects getLoadedObjects(Class clazz){
	Object ret = htClassesWithLoadedObjects.get(clazz);
	if (ret==null){
	  ret = new LoadedObjects();
		htClassesWithLoadedObjects.put(clazz, ret);
	}
	return (LoadedObjects) ret;
}

/** flushes the data */
public void flush()throws Exception{
	getRMIClient(getClass()).flush();	
}
/** @see #add(Object[])*/
public int add(Object objectToSave) throws Exception{
	return add( new Object[] { objectToSave } ) [0];
}
public int[] add(final Object[] objectsToSave)throws Exception{
	// The class of the first element selects the server provider and the cache, so all elements
	// are expected to be of that class.
	if (objectsToSave.length ==0)  return new int[0];
	Object parameters[] = new Object[] { objectsToSave };
	if (listener!=null) listener.addingObjects(null, objectsToSave);
	int rets[] = ((int[]) getDatabaseRMIClient(objectsToSave[0].getClass()).
	    callSynchron("add", parameters) );
	if (listener!=null) listener.addedObjects(rets);
	// rets[i] is the position of objectsToSave[i], so ids are assigned by index.
	if (IObjectWithId.class.isAssignableFrom(objectsToSave[0].getClass()))
		for (int i=0;i<objectsToSave.length;i++)
			((IObjectWithId) objectsToSave[i]).setId( rets[i]) ;

	LoadedObjects obs =  getLoadedObjects(objectsToSave[0].getClass());
	// checkSize takes the highest returned position, so every returned position has a slot; its
	// timestamp is set to 0 and no object is cached there.
	obs.checkSize(VectorOfIntegers.getMinMax(rets)[1]);
	for(int i=0;i<rets.length;i++)
		obs.vecTimeStamps.setElementAt(0,rets[i]);
	return rets;
}
public void addAsynchron(Object[] objectsToSave)throws Exception{
	if (objectsToSave.length ==0)  return ;
	if (listener!=null) listener.addingObjects(null, objectsToSave);
	getDatabaseRMIClient(objectsToSave[0].getClass()).callAsynchron("addAsynchron", new Object[]{ objectsToSave });
}
/** @see #delete(Class, int[])*/
public void delete(Class parentDatabaseClass, int positionsToDelete) throws Exception{
	// Negative positions are ignored without a server call.
	if (positionsToDelete>-1)delete(parentDatabaseClass, new int[] { positionsToDelete });
}
/**
Deletes the entries at the places given and automatically removes them from the cache
*/
 public void delete(Class parentDatabaseClass, int[] positions)throws Exception{
	if (positions.length ==0)  return ;
	Object parameters[] = new Object[] { positions };
	if (listener!=null) listener.deletingObjects(positions);
	getDatabaseRMIClient(parentDatabaseClass).callSynchron("delete", parameters);
	if (listener!=null) listener.deletedObjects(positions);
	// The cache is cleared only after the server call returns; if it throws, the cached entries
	// stay.
	clearCache(parentDatabaseClass, positions);
}

/** returns positions<br>
 *  @see #SEARCH_CRITERIA*/
public int[] search(Object objectWithQuery) throws Exception {
	return search(objectWithQuery, null, null);
}
/** 
 * @param objectWithQuery this object defines the searched for pattern, it must not be null
 * @see #SEARCH_CRITERIA
 */
public int[] search(Object objectWithQuery, String addToSearchCriteria, 
	String sortBy) throws Exception {
	Hashtable ht =new Hashtable();
	// The key "" holds the query object; searchAsObject and searchAsynchron take the provider from
	// its class, so it must be present and not null.
	ht.put("",objectWithQuery);
	if (addToSearchCriteria !=null ) 
		if (addToSearchCriteria.length() > 0 )		ht.put (SEARCH_CRITERIA, addToSearchCriteria);
	if (sortBy!=null)
		if (sortBy.length() > 0 )
		  ht.put(SEARCH_SORT_BY, sortBy );
	return search(ht);
}

public int[] search (Hashtable ht) throws Exception{
	return (int[]) searchAsObject(ht);
}
public Object searchAsObject (Hashtable parameters) throws Exception{
	Class clazz = parameters.get("").getClass();
	return  getDatabaseRMIClient(clazz).callSynchron("searchAsObject", parameters);
}
public void searchAsynchron(Hashtable ht, IProcessorWithoutReturn afterSearch) throws Exception{
	Class clazz = ht.get("").getClass();
	 getDatabaseRMIClient(clazz).callAsynchronWithReply("search", new Object[]{ht}, afterSearch);
}

/** 
 * @see	#updateArray(Object[], int[], String, boolean)
 */
public void update (Object dataToUpdate, int[]fillInRows)throws Exception{
	update (dataToUpdate, fillInRows,"");
}
/**
 * @see	#updateArray(Object[], int[], String, boolean)
 * @param setFields the fields to be set
 */
public void update (Object dataToUpdate, int[] fillInRows, String setFields) throws Exception {
	update(dataToUpdate, fillInRows, setFields, false);
}
/**
 * @see	#updateArray(Object[], int[], String, boolean)
 * @param setFields the fields to be set
 */
public void update (Object dataToUpdate, int[] fillInRows, String setFields,
 boolean asynchron) throws Exception {
	updateArray(new Object[] {dataToUpdate}, fillInRows,setFields, asynchron);
}
/**  updates the rows and removes them from the cache
 * @param setFields the fields to be set
 * @param asynchron	if asynchron is true, it doesn't wait for the update to be ready */
public void updateArray (Object[] obj, int[] fillInRows, String setFields,
	boolean asynchron)throws Exception{
	if (fillInRows.length==0)	return;
	Object[] parameters = new Object[] { obj, fillInRows , setFields  };

	try{
		IRMIClient client = getDatabaseRMIClient(obj[0].getClass());
		if (listener!=null) listener.updatingObjects(fillInRows, obj, setFields);
		if (asynchron) client.callAsynchron("updateArray", parameters);
		else client.callSynchron("updateArray", parameters);
		if (listener!=null) listener.updatedObjects(fillInRows, obj, setFields);
	} finally {
		clearCache(obj[0].getClass(), fillInRows);
	}
}
/** returns a new instance for positions below 1, otherwise the object at the position */
public Object getObject(Class clazz,int pos) throws Exception{
  // Positions start at 1; 0 or below gives a fresh instance without a server call.
  if (pos<1) return clazz.newInstance();
	return  getObjects(clazz, new int[] {pos})[0];
}
public Object[] getObjects(Object queryValue, String addToSearchCriteria,
   String orderBy) throws Exception{
		Hashtable ht = new Hashtable();
		ht.put("", queryValue);
		// Unlike search(Object, String, String), both strings must be non-null here.
		if (addToSearchCriteria.length()>0)
			ht.put(SEARCH_CRITERIA, addToSearchCriteria);
		if (orderBy.length()>0)
			ht.put(SEARCH_SORT_BY,orderBy);
		return getObjects(ht);
}
/** combines {@link #search(Hashtable)} and {@link #getObjects(Class, int[])};
	the returned Objects are taken from the cache and are not new instances */
public  Object[] getObjects(Hashtable ht) throws Exception{
	int[] positions =search(ht);
	return getObjects(ht.get("").getClass(), positions);	
}
/** returns the objects at the given positions, loading the missing ones into the cache;
    for positions without an object a new instance is returned */
public  Object[] getObjects(Class clazz,int[] positions) throws Exception{
	if (positions.length==0) return new Object[]{};
	if (listener!=null) listener.gettingObjects(positions);

	Object res[] = new Object[positions.length];
	// Only positions missing from the cache are fetched; cached ones are just marked for the next
	// timestamp check.
	final int [] positionsToLoad = loadObjectsSynchron(clazz, positions );
	LoadedObjects lo1 = getLoadedObjects(clazz);
	if (positionsToLoad.length>0){

		// When the superclass is a persistent parent, the freshly loaded objects and their
		// timestamps are copied into the superclass cache as well, replacing what was cached
		// there.
		if (IPersistentParent.class.isAssignableFrom(clazz.getSuperclass())){
			
			
			int max=0;
			int []timestamps =  new int[positionsToLoad.length];
			for (int i=0;i<timestamps.length;i++) {
				max  = Math.max(max,positionsToLoad[i]);
				// Positions past the timestamp vector keep 0.
				if (positionsToLoad[i] <lo1.vecTimeStamps.size())
					timestamps[i]=lo1.vecTimeStamps.elementAt(  positionsToLoad[i]);
			}
			LoadedObjects lo = getLoadedObjects(clazz.getSuperclass());
			clearCache(clazz.getSuperclass(), positionsToLoad);
			
			lo.checkSize(max);
			for(int i=0;i<positionsToLoad.length;i++){
				lo.vecObjects.setElementAt(lo1.vecObjects.elementAt(positionsToLoad[i]),
					positionsToLoad[i]);
				lo.vecTimeStamps.setElementAt(timestamps[i],positionsToLoad[i]);
			}
		}
	}
	boolean doSet = IObjectWithId.class.isAssignableFrom(clazz);
	// A position below 1 or an empty cache slot yields a new instance; cached objects are returned
	// as they are, not copied.
	for (int i=0;i<positions.length;i++)
		if (positions[i]<1 || lo1.vecObjects.elementAt(positions[i])==null)
			res[i] = clazz.newInstance();
		else{
			res[i] = lo1.vecObjects.elementAt(positions[i]);
			if (doSet)	  ((IObjectWithId) res[i]).setId( positions[i] );
		}

	if (listener!=null) listener.gotObjects(positions, res);
	return res;
}
/**
 * Only cached positions above 0 are marked; run() sends the marked ones to the server.
 */
public void checkTimestampsAsynchron( Class clazz, int[] positions){
	if (positions.length==0) return ;
	LoadedObjects lo=getLoadedObjects(clazz);
	for(int i=0;i<positions.length;i++)
	    if (positions[i] > 0 )
			if (positions[i] <lo.vecObjects.size() && lo.vecObjects.elementAt(positions[i])!=null)
				lo.vecMustBeChecked.setElementAt(true, positions[i]);
}
/**
 * loads the positions not yet in the cache without waiting for the result
 * @param clazz database class
 * @return the positions which are loaded
 */
public int[] loadObjectsAsynchron(Class clazz, int[] positions)throws Exception{
	if (positions.length==0) return new int[]{};
	LoadedObjects lo=getLoadedObjects(clazz);
	positions = getPosToLoad(lo, positions, clazz);
	if (positions.length>0){
		getDatabaseRMIClient(clazz).callAsynchronWithReply ("getObjectsWithTimestamps", 
			new Object[]{positions}, new AsynchronProcessor(lo,positions));
		return positions;
    }
	return new int[0];
}

/**
 * @param lo cached positions get marked to have their timestamps checked
 * @return which positions should be really loaded from the server, without duplicates
 */
private int[] getPosToLoad(LoadedObjects lo, int[] positions, final Class clazz){
	VectorOfIntegers vecPos=new VectorOfIntegers();
	VectorOfIntegers vecPosCheck=new VectorOfIntegers();
	for(int i=0;i<positions.length;i++)
		if (positions[i] >0){
			if (positions[i] <lo.vecObjects.size() && lo.vecObjects.elementAt(positions[i])!=null)
				vecPosCheck.add(positions[i]);
			else
				vecPos.add(positions[i]);
		}

		if(vecPosCheck.size()>0)
			checkTimestampsAsynchron(clazz, vecPosCheck.getArray());
	    if(vecPos.size()>0){
				int [] getPos=vecPos.getArray();

				final int[] minmax = vecPos.getMinMax(getPos);
				final int min=minmax[0];
				final int max = minmax[1];

				// marks the positions already added, so duplicates are dropped
				final boolean arIsAdded[] = new boolean[(max-min)+1];
		    vecPos.clear();
				for (int i=0;i<getPos.length;i++)
					if (!arIsAdded[getPos[i]-min]){
						arIsAdded[getPos[i]-min]=true; vecPos.add(getPos[i]);
					}
				// Grows the cache to the highest position so AsynchronProcessor can set every
				// returned slot.
				lo.checkSize(max);
			}else return new int[0];
	return vecPos.getArray();
}


/**
 * loads the positions not yet in the cache and waits for the result
 * @return the positions which were loaded */
private int[] loadObjectsSynchron(Class clazz, int[] positions)throws Exception{
	if (positions.length==0) return new int[]{};
	LoadedObjects lo=getLoadedObjects(clazz);
	positions = getPosToLoad(lo, positions,clazz);
	if (positions.length >0){
		// The synchronous reply goes through the same processor, so it must have the same {values,
		// timestamps} shape.
		new AsynchronProcessor(lo,positions).process(getDatabaseRMIClient(clazz).callSynchron("getObjectsWithTimestamps",positions));
		return positions;
	} else
		return new int[0];
}
/** combines two search criteria with "and" or "or", braces are added where needed */
public static String addCriteria( final String firstCriteria, final String addToBeCriteria,final boolean isOrCriteria) {
	String firstCriteria1,addToBeCriteria1;
	if (firstCriteria==null) firstCriteria1="";
	else  firstCriteria1=applyBraces(firstCriteria);
	addToBeCriteria1 = applyBraces(addToBeCriteria);
	// With or, both parts are joined and braced: "a=1" and "b=2" give "(a=1 or b=2)"; with a null
	// first criteria the result is "or b=2".
	if (isOrCriteria) return applyBraces( firstCriteria1+" or "+addToBeCriteria1);

	// With and, the new criteria comes first: "a=1" then "b=2" gives "b=2 and a=1"; a first
	// criteria starting with "or " keeps its own connector, so "or b=2" then "c=3" gives "c=3 or
	// b=2".
	if (firstCriteria1.length()!=0) 
		firstCriteria1 = " "+(firstCriteria1.trim().startsWith("or ")?
			firstCriteria1: "and "+firstCriteria1);
	return addToBeCriteria1+firstCriteria1;

}
/** adds the criteria to the search criteria of the hashtable */
public static void addCriteria (Hashtable ht, String criteria,boolean isOrCriteria){
	ht.put(SEARCH_CRITERIA, 
		addCriteria( (String) ht.get(SEARCH_CRITERIA), criteria,isOrCriteria));
}
private static String applyBraces(String criteria){
	// Braces are added only when the criteria does not start with '(' and has " or " or " and "
	// after its first character.
	if (criteria.length() > 0){
		if (criteria.charAt(0)!='(')
			if (criteria.indexOf(" or ")>0||criteria.indexOf( " and ")> 0)
				criteria = '(' +criteria +')';
	}
	return criteria.trim();
}

public void run() {
	try{
		final Enumeration keys=htClassesWithLoadedObjects.keys();
		while(keys.hasMoreElements()){
		  final Class curCl = (Class) keys.nextElement();
		  final LoadedObjects lo=(LoadedObjects) htClassesWithLoadedObjects.get(curCl);
			final VectorOfIntegers vecPosToCheck=new VectorOfIntegers();
			// Flags are reset while collecting, so a position is sent once per period unless it is
			// marked again.
			for (int i=0;i<lo.vecMustBeChecked.size();i++)
				if (lo.vecMustBeChecked.elementAt(i)){
					vecPosToCheck.add(i);
					lo.vecMustBeChecked.setElementAt(false,i);
				}
			if (vecPosToCheck.size()>0){
				Object[] parameters = new Object[]{vecPosToCheck.getArray()};
				getDatabaseRMIClient(curCl).callAsynchronWithReply("getTimeStamps", parameters, 
					new IProcessorWithoutReturn(){
					// The reply is processed later; the i-th timestamp belongs to the i-th
					// collected position, and only positions whose timestamp differs are cleared.
					public void process(Object timestampsFromServer){
						if (timestampsFromServer instanceof int[]){
							int[]arTimestamps = (int[]) timestampsFromServer;
							VectorOfIntegers clear=new VectorOfIntegers();
							for (int i=0;i<arTimestamps.length;i++)
								if (lo.vecTimeStamps.elementAt( vecPosToCheck.elementAt(i)) 
									!=arTimestamps[i])
									clear.add(vecPosToCheck.elementAt(i));
							clearCache(curCl, clear.getArray());
						}
					}
				});
			}
		}
	}catch(Exception ex){ConnectionToServer.getDefaultProcessor().process(ex);}	
	// Checked after the loop and after any exception has been handled, so a changed wait time
	// takes effect on the next period.
	if (lLastWaitTime!=ConnectionToServer.getWaitTime()){
		lLastWaitTime = ConnectionToServer.getWaitTime();
		recreatePeriodicRunnable();
	}
}
/** returns the cached timestamp of the position, the server is asked if it is not cached */
public int getTimeStamp(Class clazz,int position)throws Exception{
	// Positions of 0 or below give 0; positions without a cached object go to the server.
	if (position>0){
			LoadedObjects lo=getLoadedObjects(clazz);
			if (lo==null || 
			   lo.vecTimeStamps==null || position >=lo.vecTimeStamps.size() || lo.vecObjects.elementAt(position)==null){
					final int[] timestamps= (int[]) getDatabaseRMIClient(clazz).callSynchron("getTimeStamps",new int[]{position});
					return timestamps[0];
			}else{
				return lo.vecTimeStamps.elementAt(position);
			}
	}else{
			return 0;
	}
}

/** gets the values of the given column at the positions in a flat array back */
public Object getArrayFromPos( Class clazz, String dbCol,  int[] positions )  throws Exception{
	// An empty positions array gives null, not an empty array.
	if (positions.length>0)
		return getDatabaseRMIClient(clazz).callSynchron("getArrayFromPositions", dbCol, positions );
	else return null;
}

/**
 * sW is a comma separated list of field names, or UPDATE_ALL_FIELDS; null gives false.
 */
public static boolean fieldIsSet(String name, String sW) {
	boolean doSet =false;
	if (sW!=null){
		doSet = sW.equals(UPDATE_ALL_FIELDS);
		if (!doSet ) {
			int startPosSet=-1;
			if (sW.endsWith(name )) startPosSet = sW.length() -name.length();
			else   startPosSet = sW.indexOf(  name +','  );
			while  (startPosSet >-1 && !doSet)	{
				// The match must start the list or follow ',' or ' ': "name" is set in "id, name"
				// and in "name, surname" but not in "surname".
				doSet = startPosSet ==0
					|| sW.charAt(startPosSet-1)==','
					|| sW.charAt(startPosSet-1)==' '; 
				// else the next "name," in the list, from the start after the end match
				startPosSet = sW.indexOf(  name +',', startPosSet ==sW.length() -name.length() ? 0 : startPosSet +1 );
			}
		}
	}
	return doSet;
}
public String getHostAndPort() {
	return sHostAndPort ;
}
/** @return the positions filtered by the server, or allowedPositions if one of the arrays is empty */
public int[] filterPositions(final Class parentDatabaseClass, 
	final int[] positionsToFilter, final int[] allowedPositions) throws Exception{
	// If either array is empty, allowedPositions is returned without a server call.
	if (allowedPositions.length>0 && positionsToFilter.length >0)
		return (int[]) getDatabaseRMIClient(parentDatabaseClass).callSynchron("filterPositions",
		 new Object[]{ positionsToFilter, allowedPositions});
	else return allowedPositions;
}
/** returns a search hashtable for the date field: greater than in searchObject
 * and smaller than the given date in a nested hashtable under the key "."
 */
public static Hashtable getDateFromToHashtable(Date from, Object searchObject, String create) throws Exception {
	Hashtable ret = new Hashtable();
	ret.put("", searchObject);
	Hashtable retF2 = new Hashtable();
	// The class of searchObject needs a no-argument constructor, and create must be a public
	// field.
	Object o2 = searchObject.getClass().newInstance();
	o2.getClass().getField(create).set(o2,from);
	retF2.put("", o2);
	ret.put(".", retF2);
	ret.put(SEARCH_CRITERIA, create+ COMPARATOR_GREATER);
	retF2.put(SEARCH_CRITERIA, create+COMPARATOR_SMALLER);
	return ret;

}
/** @return a key, which is free in the hashtable and an "extension" of the key */
public final static  String getFreeKey(String key, Hashtable hst){
	while (hst.containsKey(key)) key+=".";
	return key;
	
}

public void exit() {
	ThreadsPool.removePeriodicRunnable(this);
	// Afterwards getDbConn with the same url, user and password creates a new instance.
	htStringWithDatabaseConnections.remove(getKey(sHostAndPort,sUserName,sPassword));
}
public int[] getChangedPositions(Class clazz, int lastModificationCounter,boolean bIsAdd) throws Exception{
	return (int[]) getDatabaseRMIClient(clazz).callSynchron("getChangedPositions",
		new Integer(lastModificationCounter), new Boolean(bIsAdd));
	
}

/** implemented by POJO's which want to know their id;
   setId is called after adding and when the objects are got from the cache
	 */
public interface IObjectWithId {
  public void setId(int id);
  public int  getId();
}

private static class LoadedObjects{
	VectorOfObjects		 		vecObjects=new VectorOfObjects();
	VectorOfIntegers 		vecTimeStamps = new VectorOfIntegers();
	VectorOfBooleans vecMustBeChecked = new VectorOfBooleans();


	void checkSize(int lastArrayPos) {
		// lastArrayPos is an index, so checkSize(7) gives size 8; the three vectors always keep
		// the same length and never shrink.
		lastArrayPos++;
		
		if (lastArrayPos>vecObjects.size()){
			vecObjects.setSize(lastArrayPos);
			vecTimeStamps.setSize(lastArrayPos);
			vecMustBeChecked.setSize(lastArrayPos);
		}
	}
}
static class AsynchronProcessor implements IProcessorWithoutReturn{
	static final long serialVersionUID = 453825924l; 
	LoadedObjects lo;
	int[] positions;
	AsynchronProcessor(LoadedObjects lo,int[] positions){
			this.lo=lo;
			this.positions=positions;
	}
	public void process(Object msg){
		// msg is {values, timestamps}; values[i] and timestamps[i] belong to positions[i], whose
		// slots must already exist in the cache.
		final Object oResult[] = (Object[]) msg;
		Object[] values = (Object[]) oResult[0];
		int[] timestamps=(int[]) oResult[1];
		for (int i=0; i<values.length;i++){ 
			lo.vecTimeStamps.setElementAt(timestamps[i],positions[i]);
			lo.vecObjects.setElementAt(values[i],positions[i]);
		}					
	}
}
/** removes the positions from the cache of the class and of its persistent parent classes */
public void clearCache(Class clazz, int[] positions){
	if (positions.length ==0) return;
	while (clazz !=null){
		final LoadedObjects lo=getLoadedObjects(clazz);
		for (int i=0;i<positions.length;i++)
			if ((positions[i]>0)&& positions[i]<lo.vecObjects.size()
			  && lo.vecObjects.elementAt(positions[i])!=null){
				lo.vecObjects.setElementAt(null, positions[i]);
				lo.vecTimeStamps.setElementAt(0,positions[i]);
				lo.vecMustBeChecked.setElementAt(false,positions[i]);
			}
			// Walks up the superclass chain for as long as the superclass is a persistent parent,
			// clearing the same positions in each cache.
			clazz = IPersistentParent.class.isAssignableFrom(clazz.getSuperclass()) ? clazz.getSuperclass() : null;
	}
}
}
