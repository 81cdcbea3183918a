package jalrenix.base;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IDatabase;
import sellefen.util.HandledException;

public final class BaseInitialSettings extends BaseObjectWithChilds {

  private static final long   serialVersionUID = 1221750562;

  public String sResult;
  public String sMandantName;
  public int iDatabaseId;
  public long lLastTreeChange;
  public long lServerVersion;
  public String sClientExecutable;
  public String sServerExecutable;
  public String sDbSynchronizer;
  public String sExportDelimiter;
  public boolean bExportWithIds;
  public boolean bIgnoreMigrationErrors;
  public String sTimeZone;
  public String sFont;
  public String sJoinUrl;
  public int iJoinSeconds;
  public int iMaxInactivityTime;
  public int iMaxLogCount;
  public String sLicence;
  public String sServletMapping;
  public byte byDebugDepth;
  public boolean bDebugMode;
  public int iAdminUserPos;
  public long lMaxAttachmentSize;
  public int iMaxPostSize;
  public String sMailServerHost;
  public String sMailServerPort;
  public int iMailServerPort;
  public String sSenderEmailPassword;
  public String sSenderEmailLogin;
  public String sSenderEmailAddress;
  public int iMinimalPosition;
  public int iMaximalPosition;
  public int iMinimalPosition2;
  public int iMaximalPosition2;
  public int iMinimalPosition3;
  public int iMaximalPosition3;
  public int iMaxDbSaveSec;
  public boolean bTranslateShortcut;
  public boolean bIsGeolocationOn;
  public String sProxy;
  public String sLogoBig;
  public String sLogoSmall;
  public int iDebugMillis;
  public String sDebugClass;
  public boolean bSaveLogBackup;
  public String sRsaAuthenticationUrl;

  private static transient int iInitialSettingsId = 0;
  private static transient int iTimeStamp;
  private static transient jalrenix.base.BaseInitialSettings settings;
  private static transient long lLastCheckTime = 0;
  private static transient java.util.Hashtable htClassWithDesc = new java.util.Hashtable();

  /**
   * Returns the initial settings.  On the server the object is reloaded when its
   * timestamp has changed; on a client the timestamps are checked asynchronously.
   */
  public static synchronized jalrenix.base.BaseInitialSettings getInitialSettings() throws Exception {
    try {
      if (isRunningOnServer()) {
        // The id of the first record found is kept in a static field. On the first call search()
        // runs twice.
        if (iInitialSettingsId == 0) {
          if (new BaseInitialSettings().search().length == 0) {
            throw new HandledException("Database not found.");
          }
          iInitialSettingsId = new BaseInitialSettings().search()[0];
        }
        // Reloading, and applying the post size and debug info, happens only when the record's
        // time stamp differs from the last one seen.
        int iStamp = new BaseInitialSettings().getTimeStamps(new int[] { iInitialSettingsId })[0];
        if (iStamp != iTimeStamp) {
          iTimeStamp = iStamp;
          settings = (jalrenix.base.BaseInitialSettings)new BaseInitialSettings().getObject(iInitialSettingsId);
          sellefen.as.server.SocketProcessor.MAX_SIZE = settings.iMaxPostSize;
          // initialize debugging
          sellefen.rmi.server.RMIServlet.setDebugInfo(settings.sDebugClass, settings.iDebugMillis);
        }
      }
      else
      {  // running on a client
        if (iInitialSettingsId == 0) {
          iInitialSettingsId = new BaseInitialSettings().search()[0];
        }
        settings = (jalrenix.base.BaseInitialSettings)
          getDbConn().getObject(BaseInitialSettings.class, iInitialSettingsId);
        // abs() keeps the check working if the clock moves backwards. The asynchronous time stamp
        // check is triggered at most once per wait time.
        if (java.lang.Math.abs(System.currentTimeMillis() - lLastCheckTime) > sellefen.as.client.ConnectionToServer.getWaitTime()) {
          getDbConn().checkTimestampsAsynchron(BaseInitialSettings.class, new int[] {iInitialSettingsId});
          lLastCheckTime = System.currentTimeMillis();
        }
      }
      // adjust debug settings
      sellefen.util.Compiler.byDebugDepth = settings.bDebugMode ? settings.byDebugDepth : (byte)-1;
      sellefen.util.Compiler.bDebugMode = settings.bDebugMode;
      // adjust join interval
      if (settings.iJoinSeconds > 0) {
        // The long factor keeps large second counts from overflowing int; 30 seconds become 30000
        // ms.
        sellefen.as.client.ConnectionToServer.setWaitTime(settings.iJoinSeconds * 1000L);
      }
    } catch (java.lang.Throwable t) {
      // If onException returns, the last cached settings are returned, and these may be null.
      HandledException.onException(t);
    }
    return settings;
  }

  public void save() throws Exception {
    // iInitialSettingsId is set only by getInitialSettings(), so that must have run before saving.
    update(new int[]{ iInitialSettingsId }, DatabaseConnection.UPDATE_ALL_FIELDS);
  }

  /**
   * Returns the delimiter last set for export and import.  If not set tab is returned
   *
   */
  public String getExportImportDelimiter() {
    return sellefen.util.Compiler.isSet(sExportDelimiter) ? sExportDelimiter : "\t";
  }

  /**
   * Returns the initial settings object of aClass.  aClass MUST be
   * a subclass of BaseObjectWithChilds.
   * When requested the first time it will be checked if there is an initial settings
   * object available.
   * If there is no initial settings available an exception will be thrown.
   *
   * @return the initial settings object for the requested aClass
   *
   */
  public static synchronized Object getInitialSettings(Class aClass) throws Exception {
    Object[] objects = (Object[])htClassWithDesc.get(aClass);
    if (objects == null) {
      // Only the first record found is used, and its id is cached per class.
      int[] iSearch = ((BaseObjectWithChilds)aClass.newInstance()).search();
      if (iSearch.length > 0) {
        // id and last known time stamp, cached object
        htClassWithDesc.put(aClass, objects = new Object[] { new int[] {iSearch[0], 0}, null });
      } else {
        throw new HandledException("Initial settings not found: " + sellefen.util.Compiler.getSimpleClassName(aClass));
      }
    }
    int iId = ((int[])objects[0])[0];
    if (isRunningOnServer()) {
      // get actual time stamp and initial settings only if the time stamp has changed
      IDatabase database = IDatabase.Factory.getDatabase(aClass);
      int iTimeStamp = database.getTimeStamps(new int[] { iId })[0];
      if (iTimeStamp != ((int[])objects[0])[1]) {
        ((int[])objects[0])[1] = iTimeStamp;
        objects[1] = database.getObject(iId);
      }
      return objects[1];
    } else {
      // A client fetches through the connection each time and schedules an asynchronous time stamp
      // check on every call, without the wait-time limit used above.
      Object object = getDbConn().getObject(aClass, iId);
      getDbConn().checkTimestampsAsynchron(aClass, new int[] { iId });
      return object;
    }
  }
}
