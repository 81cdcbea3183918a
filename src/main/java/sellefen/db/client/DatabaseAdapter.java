/*
 * Implements IDatabaseListener with an empty body for every callback, so a subclass overrides only
 * the notifications it needs and gets no-op behaviour for the rest. The adding/added,
 * updating/updated, deleting/deleted and getting/got methods receive member IDs, and several also
 * receive the member objects or a changelog text; none of them throws here.
 */
package sellefen.db.client;

/** 
 * Adapter fuer DB-Interface des Clients 
 */
public class DatabaseAdapter implements IDatabaseListener {
    //========================================================================
    public void addingObjects(int[] iaMemberIDs, Object[] ohaMembers) throws Exception {
    }

    //------------------------------------------------------------------------
    public void addedObjects(int[] iaMemberIDs) throws Exception {
    }
    
    //------------------------------------------------------------------------
    public void updatingObjects(int[] iaMemberIDs, Object[] ohaMembers, String sChangelog) throws Exception {
    }
    
    //------------------------------------------------------------------------
    public void updatedObjects(int[] iaMemberIDs, Object[] ohaMembers, String sChangelog) throws Exception {
    }
    
    //------------------------------------------------------------------------
    public void deletingObjects(int[] iaMemberIDs) throws Exception {
    }
    
    //------------------------------------------------------------------------
    public void deletedObjects(int[] iaMemberIDs) throws Exception {
    }
    
    //------------------------------------------------------------------------
    public Object getFunctionClassInstance(int iClass) throws Exception {
        // Returns null for every iClass, so a caller relying on this default gets no instance
        // unless a subclass supplies one.
        return null;
    }
    
    //------------------------------------------------------------------------
    public void gettingObjects(int[] iaMemberIDs) throws Exception {
    }
    
    //------------------------------------------------------------------------
    public void gotObjects(int[] iaMemberIDs, Object[] ohaMembers) throws Exception {
    }
}
//################################################################################
