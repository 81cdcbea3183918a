/*
 * Pools JDBC connections per connection string. getConnectionPool returns the one pool stored for
 * a string, creating it on the first request. getConnection hands out an idle wrapper or a new
 * one, whose raw connection opens only on the first getRawConnection. releaseConnection closes the
 * wrapper's statements and parks it in the idle table with a time stamp, and a periodic task
 * closes wrappers idle over ten minutes or already closed. All idle tables are guarded by the lock
 * on htConnectionStringWithPool.
 */
package sellefen.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/* Map connection string to connection obj and store unused conn obj in a hash table to be reused later*/

public final class RelationalDbConnectionPool
{

  private static final int MAX_IDLE_SECONDS = 10*60; //ten minutes
  /**
   * Keyed by connection string alone, so a later request with another driver or properties gets
   * the first pool. This table is also the one lock for every pool's idle table.
   */
  private static final Hashtable htConnectionStringWithPool = new Hashtable();

  static
  {
    // Expired wrappers are gathered under the lock and closed after it is released, so slow closes
    // do not hold up getConnection.
    ThreadsPool.addPeriodicRunnable(new Runnable()
    {
      public void run()
      {
        VectorOfObjects vecRelConn = new VectorOfObjects();
        synchronized (htConnectionStringWithPool)
        {
          Enumeration e0 = htConnectionStringWithPool.elements();
          while (e0.hasMoreElements())
          {
            RelationalDbConnectionPool p = (RelationalDbConnectionPool) e0.
                nextElement();
            Enumeration e1 = p.htConnectionWithLastUseTime.keys();
            while (e1.hasMoreElements())
            {
              RelationalDbConnection conn = (RelationalDbConnection) e1.nextElement();
              Date d = (Date) p.htConnectionWithLastUseTime.get(conn);
              try
              {
                // Either direction counts: a wrapper qualifies once its release time and now
                // differ by over 600000 ms.
                if (Math.abs(d.getTime() - ThreadsPool.currentTimeMillis()) > MAX_IDLE_SECONDS * 1000 ||
                    conn.getRawConnection().isClosed())
                {
                  vecRelConn.addElement(conn);
                  p.htConnectionWithLastUseTime.remove(conn);
                }
              }
              catch (Exception ex)
              {
                // A wrapper whose check throws leaves the idle table but is not closed here.
                p.htConnectionWithLastUseTime.remove(conn);
              }
            }
          }
        }

        if (vecRelConn.size() > 0) // close relational db connection
        {
          if (Compiler.byDebugDepth > 1)
          {
            System.out.println("closing " + vecRelConn.size() + " connection(s)");
          }
          for (int j = 0; j < vecRelConn.size(); j++)
          {
            RelationalDbConnection rel = (RelationalDbConnection) vecRelConn.
                elementAt(j);
            try
            {
              rel.releaseStatements();
            }
            catch (Exception e2)
            {
            }
            try
            {
              rel.getRawConnection().close();
            }
            catch (Exception e2)
            {
            }

            // Clearing rawConn makes finalize skip a second close.
            rel.rawConn = null;
          }

        }
      }
    }, 60 * 1000);
  }

  public static RelationalDbConnectionPool getConnectionPool(String sDriverClass, String sConnString) throws Exception
  {
    return RelationalDbConnectionPool.getConnectionPool(sDriverClass, sConnString, null);
  }

  public static RelationalDbConnectionPool getConnectionPool(String sDriverClass, String sConnString,
      java.util.Properties props) throws Exception
  {
    RelationalDbConnectionPool dc = null;

    // Lookup and insert share the lock, so concurrent first requests for one string get the same
    // pool.
    synchronized (htConnectionStringWithPool)
    {
      dc = (RelationalDbConnectionPool) htConnectionStringWithPool.get(sConnString);

      if (dc == null)
      {
        dc = new RelationalDbConnectionPool(sDriverClass, sConnString, props);
        htConnectionStringWithPool.put(sConnString, dc);
      }
    }

    return dc;
  }

  private String sDriverClass;
  private String sConnectionString;
  private java.util.Properties prop;
  private Hashtable htConnectionWithLastUseTime = new Hashtable();

  private RelationalDbConnectionPool(String sDriverClass, String sConnString, java.util.Properties props)
  {
    this.sDriverClass = sDriverClass;
    this.sConnectionString = sConnString;
    // Both branches assign an object, so prop is never null afterwards, and getRawConnection
    // always takes the properties overload. A DB2 driver on UNIX gets empty properties; other
    // drivers parse the string.
    if (props == null)
    {
      this.prop =
          sDriverClass.toLowerCase().indexOf(".db2.") > -1 && Compiler.getOS().equals(Compiler.UNIX)
          ? new Properties(): getProperties(sConnString);
    }
    else
    {
      this.prop = props;
    }
  }

  public IRelationalDbConnection getConnection()
  {
    RelationalDbConnection conn = null;
    synchronized (htConnectionStringWithPool) // the lock of the cleanup and of releaseConnection
    {
      // Takes idle wrappers in table order, drops any that report closed or fail the check, and
      // keeps the first usable one.
      while (htConnectionWithLastUseTime.size() > 0)
      {
        conn = (RelationalDbConnection) htConnectionWithLastUseTime.keys().
            nextElement();
        htConnectionWithLastUseTime.remove(conn);

        try
        {
          if (conn.getRawConnection().isClosed())
          {
            conn = null;
            continue;
          }
        }
        catch (Exception ex)
        {
          HandledException.onException(ex);
          conn = null;
          continue;
        }
        break;
      }
    }

    if (conn == null)
    {
      if (Compiler.byDebugDepth > 2)
      {
        System.out.println("creating new relational db connection");
      }
      // The new wrapper opens nothing until getRawConnection is called.
      conn = new RelationalDbConnection();
    }
    return conn;
  }

  public static interface IRelationalDbConnection
  {
    Connection getRawConnection() throws Exception;

    Statement createStatement() throws Exception;

    void releaseConnection() throws Exception;
  }

  /**
   * Inner class, so each wrapper reads its pool's driver, string, properties and idle table.
   */
  private final class RelationalDbConnection implements IRelationalDbConnection
  {
    private Connection rawConn;
    private VectorOfObjects vecStatements = new VectorOfObjects();

    public Connection getRawConnection() throws Exception
    {
      if (rawConn == null)
      {
        // Runs for each new raw connection, loading the driver class before DriverManager is
        // asked.
        Class.forName(sDriverClass);
        rawConn = prop == null
            ? DriverManager.getConnection(sConnectionString)
            : DriverManager.getConnection(sConnectionString, prop);
      }
      return rawConn;
    }

    public Statement createStatement() throws Exception
    {
      Statement st = getRawConnection().createStatement();
      vecStatements.addElement(st);
      return st;
    }

    /**
     * Close errors are ignored per statement, so one failing close does not stop the rest.
     */
    private void releaseStatements()
    {
      for (int i = 0; i < vecStatements.size(); i++)
      {
        try
        {
          ( (Statement) vecStatements.elementAt(i)).close();
        }
        catch (Exception ex)
        {
        }
      }
      vecStatements.clear();
    }

    /**
     * The raw connection stays open, and after this call getConnection may hand the same wrapper
     * to another caller.
     */
    public void releaseConnection() throws Exception
    {
      releaseStatements();
      synchronized (htConnectionStringWithPool)
      {
        htConnectionWithLastUseTime.put(this, new Date());
      }
    }

    protected void finalize() throws Throwable
    {
      if (rawConn != null)
      {
        releaseStatements();

        rawConn.close();
        rawConn = null;
      }
      super.finalize();
    }

  }

  /**
   * Convert connection string to property obj
   * @jsl.fx
   * @param sConn
   */
  public static Properties getProperties(String sConn)
  {
    // Splits on ';' and keeps tokens with '=' after position 0, trimming around the first '=':
    // "user=a; pwd = x=y" gives user=a and pwd=x=y. The default charSet is added only when that
    // exact, case-sensitive key is absent.
    final Properties props = new Properties();

    final StringTokenizer strTok = new StringTokenizer(sConn, ";");

    while (strTok.hasMoreTokens())
    {
      final String sToken = strTok.nextToken();
      final int i = sToken.indexOf("=");
      if (i > 0)
      {
        props.put(sToken.substring(0, i).trim(), sToken.substring(i + 1).trim());
      }
    }

    if (!props.containsKey(CHARSET)) //set default only if not set.
    {
      props.put(CHARSET, "ISO-8859-1");
    }

    return props;
  }

  public static final String CHARSET = "charSet";

}
