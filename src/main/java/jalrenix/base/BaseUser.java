package jalrenix.base;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.util.HandledException;

import java.util.Date;
import java.util.Hashtable;

/**
 * Every human-user of our system has a BaseUser related
 * to him.<br>
 *
 * The position of the logged user is kept in a static field,
 * and the positions of user names already looked up are cached.<p>
 *
 * When we are running on the client, we can set the db which we are using
 * for reading the users to another database by using the setCustomDbConn of
 * the BaseObjectWithChilds class.<p>
 */

public final class BaseUser extends BaseObjectWithChilds
{
public String sName;
public String sFullName;
public String sPassword;
public int iLanguagePos;
public boolean bIsFemale;
public String sComputerNameFilter;
public boolean bIsDisabled;
public boolean bPasswordChanged;
public String sIPFilter;
public Date dateExpiresAt;
public Date dateLastConnection;
public static final byte MIN_PASSWORD_LENGTH=6;

private static final long serialVersionUID = 1169726570;
private static Hashtable htUserNameWithPos=new Hashtable();
private static transient int iLoggedUserPos;
private static transient Object colUserNameOnServer;


/**
 * Returns the position of the logged user.
 */
public static int getLoggedUserPos()
{
	return iLoggedUserPos;
}


/**
 * @see #getLoggedUserPos
 */
public static void setLoggedUserPos(int newLoggedUserPos)
{
	iLoggedUserPos = newLoggedUserPos;
}

/**
 * @see jalrenix.base.BaseUser#getUserId(String,DatabaseConnection)
 */
public static int getUserId(String sUserName) throws Exception
{
  return getUserId(sUserName,null);
}

/**
 * This method returns the id to the user which has the
 * name sUserName. Found ids are cached.
 *
 * @exception HandledException if the user could not be found
 *
 * @see #getUserId(String)
 */
public static int getUserId(String sUserName, DatabaseConnection dbCurrentConn) throws Exception
{
  int iUserId=0;

  if(sUserName != null && sUserName.length() > 0 )
  {
    Integer intId=(Integer) htUserNameWithPos.get(sUserName);

    if(intId==null)
    {
      if(dbCurrentConn!=null || getDbConn(BaseUser.class)!=null) // ask through the connection
      {
        dbCurrentConn=(dbCurrentConn==null) ? getDbConn(BaseUser.class) : dbCurrentConn;
        iUserId=((Integer) dbCurrentConn.getRMIClient(BaseUser.class).callSynchron("getUserId",sUserName)).intValue();
      }
      else
      {
        if(colUserNameOnServer==null)
        {
          IDatabase iDb=IDatabase.Factory.getDatabase(BaseUser.class);
          colUserNameOnServer=iDb.getColumn("sName");
        }

        int[] arResultPos=((IColumn) colUserNameOnServer).searchPositions(new String[] {sUserName},"=");

        if(arResultPos.length==0)
        { // fall back to a prefix search and take an entry of the same length
          arResultPos=((IColumn) colUserNameOnServer).searchPositions(new String[] {sUserName},"like%");
          String[] sUserNames=(String[]) ((IColumn) colUserNameOnServer).getArrayFromPositions(arResultPos);
          for(int i=0;i<sUserNames.length;i++)
          {
            if(sUserNames[i].length() == sUserName.length())
            {
              iUserId=arResultPos[i];
              break;
            }
          }
        }
        else
        {
          iUserId=arResultPos[0];
        }
      } // sonst
      if(iUserId > 0)
      {
        htUserNameWithPos.put(sUserName,new Integer(iUserId));
      } // if
    } // if
    else
    {
      iUserId=intId.intValue();
    } // else
  } // if
  if(iUserId==0)
  { // could not find the user
    throw new HandledException("User "+sUserName+" not found");
  } // if
  return iUserId;
} // getUserId

/**
 * Returns the user with the given id.
 * The custom DbConn for BaseUser.class is used if one is defined.
 */
public static BaseUser getUser(int iSearchId) throws Exception
{
	return (BaseUser) new BaseUser().getObject(iSearchId);
}

/**
 * Checks that a password is set and that the user is not disabled.
 *
 * @exception HandledException if the login is not allowed
 */
public void checkUserLogin() throws Exception
{

	if(!sellefen.util.Compiler.isSet(sPassword))
	{
		throw new HandledException("Password incorrect for user "+sName);
	}
	if(bIsDisabled)
	{
		throw new HandledException("Disabled user: "+sName);
	}
}


} // Line BaseUser
