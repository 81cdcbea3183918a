/*
 * Declares position-keyed hooks in pairs named for before and after (updating/updated,
 * adding/added, deleting/deleted, getting/got), plus getFunctionClassInstance taking an int index;
 * of the adding pair only addingObjects also receives the objects.
 */
package sellefen.db.client;

public interface IDatabaseListener {

	public Object getFunctionClassInstance(int iClass) throws Exception;

	public void updatingObjects(int[] positions, Object[] toCheckData, String updatedFieldName) throws Exception;

	public void updatedObjects(int[] positions, Object[] toCheckData, String updatedFieldName) throws Exception;

	
	public void addingObjects(int[] positions, Object[] addArray) throws Exception;
	public void addedObjects(int[] positions) throws Exception;

	public void deletingObjects(int[] positions) throws Exception;

	public void deletedObjects(int[] positions) throws Exception;

	public void gettingObjects(int[] positions) throws Exception;

	public void gotObjects(int[] positions, Object[] data) throws Exception;

}
