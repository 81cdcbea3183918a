/*
 * Stores log entries holding text, creation time, tree item position and user position. On the
 * server an entry is saved directly and its new position is returned. On a client the call goes
 * through the RMI client, either waiting for the result or asynchronously. The short addLog
 * overloads use tree item 0 and, on a client, the logged-in user.
 */
package jalrenix.base;

import java.util.Date;

public final class BaseClientLog extends BaseObjectWithChilds {

  private static final long serialVersionUID = 1174908267;

  public String sText;
  public Date   date;
  public int    iTreeItemPos;
  public int    iUserPos;

  public static BaseClientLog getBaseClientLog(int iPos) throws Exception {
    return (BaseClientLog)new BaseClientLog().getObject(iPos);
  }

  public static int addLogSynchron(String sText, int iTreeItemPos, int iUserPos) throws Exception {
    if (isRunningOnServer()) {
      BaseClientLog clientLog = new BaseClientLog();
      clientLog.date = new Date();
      clientLog.sText = sText;
      // A negative tree item position is stored as 0; for example, -5 becomes 0.
      clientLog.iTreeItemPos = iTreeItemPos < 0 ? 0 : iTreeItemPos;
      clientLog.iUserPos = iUserPos;
      return clientLog.add();
    } else
      return ((Integer) getRMIClient().call(sText, new Integer(iTreeItemPos), new Integer(iUserPos))).intValue();
  }

  public static void addLog(String sText, int iTreeItemPos, int iUserPos) throws Exception {
    if (isRunningOnServer())
      addLogSynchron(sText, iTreeItemPos, iUserPos);
    else
      getRMIClient().callAsynchron("addLog", sText, new Integer(iTreeItemPos), new Integer(iUserPos));
  }

  public static void addLog(String sText) throws Exception {
    addLog(sText, 0);
  }

  public static void addLog(String sText, int iTreeItemPos) throws Exception {
    int iUserPos = isRunningOnServer() ? 0 : BaseUser.getLoggedUserPos();
    addLog(sText, iTreeItemPos, iUserPos);
  }

}
