package oracle.jms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.sql.DataSource;
import javax.sql.XADataSource;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.internal.OracleConnection;
import oracle.jdbc.pool.OracleOCIConnectionPool;
import oracle.jdbc.xa.client.OracleXADataSource;

/**
 * Creates and hands out the database connections that back a JMS
 * connection. The source is a host/sid/port triple, a JDBC url, a user
 * supplied connection, a (XA)DataSource or an OCI connection pool.
 */
class AQjmsDBConnMgr
{

  /*===================================================================
   *  FIELDS
   *====================================================================*/

  private String        oracle_sid;
  private String        hostname;
  private int           portno;
  private String        user;
  private String        password     = null;
  private String        driver;

  private String        jdbc_url     = null;
  private Properties    jdbc_info    = null;

  // the one driver instance registered with DriverManager; registering it again adds nothing
  private static final OracleDriver ORACLE_DRIVER = new OracleDriver();

  /**
   * Zero means no connection has been inspected yet; extraInit fills it from the first connection
   * it sees and never overwrites it.
   */
  private short         dbversion     = 0;

  /**
   * The connections created during the authentication. Cached for later use.
   */
  /* reuqired to keep a reference. During shutdown, this connection
   * will be closed.
   */
  private AQjmsGeneralDBConnection firstConn = null;

  /**
   * The external connection. Cached for later use.
   */

  private Connection      externalConn = null;
  /**
   * True only while the user-supplied connection is not handed out. Read and written under this
   * object's lock, in getConnection and releaseExternalConnection.
   */
  private boolean         externalConnFree = false;

  private XADataSource      xaDS         = null;
  private DataSource        data_source  = null;
  private OracleOCIConnectionPool   cpool      = null;


  /*===================================================================
   *  CONSTRUCTOR
   *====================================================================*/

  /**
   * Create a set of connections that will be used to serve
   * the JMS connection
   */
  AQjmsDBConnMgr(String host, String sid, int port, String username,
                 String password, String driver, final boolean isXA)
                 throws JMSException
  {

    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (host,sid,port,user,pass,driver)",
                           "enter: " + "isXA is " + isXA);

    // These fields must be set before getConnection below, because its last branch builds the URL
    // from them.
    hostname = host;
    oracle_sid = sid;
    portno = port;
    this.driver = driver;
    user = username;
    this.password = password;

    boolean pass = false;

    try
    {
      // create the connection. If oci driver requested, then create
      // a pool. Else, just create connection and store it.
      if (isXA)
      {
        // xaDS must be set before getConnection, which picks its source by the first non-null
        // field; firstConn is still null at that point, so the XA branch is taken.
        xaDS = new oracle.jdbc.xa.client.OracleXADataSource();
        ((oracle.jdbc.xa.client.OracleXADataSource)xaDS).setURL(createUrl(host, sid, port, this.driver) );
        ((oracle.jdbc.xa.client.OracleXADataSource)xaDS).setUser(username);
        ((oracle.jdbc.xa.client.OracleXADataSource)xaDS).setPassword(password);
        ((oracle.jdbc.xa.client.OracleXADataSource)xaDS).setNativeXA(AQjmsConstants.useNativeXA());

        firstConn = getConnection(false);
      }
      else
      {
        if (driver.equalsIgnoreCase("oci8") ||
            driver.equalsIgnoreCase("oci"))
        {
          String url = createUrl(host, sid, port, "oci8");
          cpool = createPool(username, password, url, null);
          // Normalizes "oci" or any letter case to "oci8", so getDriver reports one spelling.
          this.driver = "oci8";
        }
        else
        {
          firstConn = getConnection(false);
        }
      }

      pass = true;
    }
    catch (SQLException sql_ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDBConnMgr: "+
                               "ctor (host,sid,port,user,pass,driver)",
                                sql_ex);
      throw new AQjmsException(sql_ex);
    }

    finally
    {
      // Reached on any failure, including unchecked ones, so a half-built firstConn or pool is
      // released. Errors from close are dropped so the original exception propagates.
      if (!pass)
        try
        {
          this.close();
        } catch (Throwable e)
        { }
    }

    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (host,sid,port,user,pass,driver)",
                           "exit");
  } // AQjmsDBConnMgr


  AQjmsDBConnMgr(String url, String username, String password, boolean isXA)
                 throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor"+
                           " (url,username,password)",
                           "enter: " + "isXA is " + isXA);

    jdbc_url = url;
    user = username;
    this.password = password;
    // Used by getConnection as the credentials for DriverManager.getConnection(url, info).
    jdbc_info = new Properties();
    if (username != null) jdbc_info.put("user", username);
    if (password != null) jdbc_info.put("password", password);

    boolean pass = false;


    try
    {
      // create the connection.
      if (isXA)
      {
        xaDS = new oracle.jdbc.xa.client.OracleXADataSource();
        ((oracle.jdbc.xa.client.OracleXADataSource)xaDS).setURL(url);
        ((oracle.jdbc.xa.client.OracleXADataSource)xaDS).setUser(user);
        ((oracle.jdbc.xa.client.OracleXADataSource)xaDS).setPassword(password);
        ((oracle.jdbc.xa.client.OracleXADataSource)xaDS).setNativeXA(AQjmsConstants.useNativeXA());

        firstConn = getConnection(false);
      }
      else
      {
        if (isOci8Url(url))
        {
          this.driver = "oci8";
          cpool = createPool(username, password, url, null);
        }
        else
        {
          this.driver = "thin";
          firstConn = getConnection(false);
        }
      }
      pass = true;
    }
    catch (SQLException sql_ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDBConnMgr: "+
                               "ctor (url,username,password)",
                                sql_ex);
      throw new AQjmsException(sql_ex);
    }

    finally
    {
      if (!pass)
        try
        {
          this.close();
        } catch (Throwable e)
        { }
    }

    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (url,username,password)",
                           "exit");
  } // AQjmsDBConnMgr

  AQjmsDBConnMgr(String url, Properties info, boolean isXA)
      throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (url,info)",
                           "enter: " + "isXA is " + isXA);

    jdbc_url = url;
    jdbc_info = info;

    // Only the user is read here; password stays null, so later XA or pool connections take their
    // credentials from info rather than an explicit user/password pair.
    if (info != null)
      user = info.getProperty("user");

    boolean pass = false;


    try
    {
      // create the connection.
      if (isXA)
      {
        xaDS = new oracle.jdbc.xa.client.OracleXADataSource();
        ((oracle.jdbc.xa.client.OracleXADataSource)xaDS).setURL(url);
        ((oracle.jdbc.xa.client.OracleXADataSource)xaDS).setConnectionProperties(info);
        ((oracle.jdbc.xa.client.OracleXADataSource)xaDS).setNativeXA(AQjmsConstants.useNativeXA());

        firstConn = getConnection(false);
      }
      else
      {
        if (isOci8Url(url))
        {
          this.driver = "oci8";
          // info is passed on and createPool adds its pool defaults to this same Properties
          // object.
          cpool = createPool(url, info);
        }
        else
        {
          this.driver = "thin";
          firstConn = getConnection(false);
        }
      }
      pass = true;
    }
    catch (SQLException sql_ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDBConnMgr: "+
                               "ctor (url, info)",
                                sql_ex);
      throw new AQjmsException(sql_ex);
    }

    finally
    {
      if (!pass)
        try
        {
          this.close();
        } catch (Throwable e)
        { }
    }

    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (url,info)",
                           "exit");
  } // AQjmsDBConnMgr

  /** Constructor for a user supplied JDBC connection.
   */
  AQjmsDBConnMgr(Connection db_connection) throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (user jdbc conn)",
                           "connection: "+db_connection );

    // store away the reference to it
    externalConn = db_connection;
    // No firstConn is created; the first getConnection(false) claims this connection and clears
    // the flag.
    externalConnFree = true;


    // determine the database version and driver-name.  It will be the
    // same as the initial database version and driver-name since the same
    // physical connection is used

    try
    {
      extraInit(db_connection);
    }
    catch (JMSException je)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDBConnMgr: constructor "+
                               "(user jdbc conn) ",
                               je);
      throw je;
    }

    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (user jdbc conn)",
                           "exit");
  } // AQjmsDBConnMgr

  AQjmsDBConnMgr(DataSource d_source, String username, String password)
    throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (datasource)",
    "enter");

    data_source = d_source;

    // obtain a connection from this data source
    user = username;
    this.password = password;

    try
    {
      // getConnection closes a partly created connection itself on failure, so no cleanup is
      // needed here.
      firstConn = getConnection(false);
    }
    catch (JMSException je)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDBConnMgr: constructor "+
                               "(datasource) " + d_source,
                               je);
      throw je;
    }

    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (datasource)",
                             "exit");
  } // AQjmsDBConnMgr


  AQjmsDBConnMgr(XADataSource xads_source, String username, String password)
      throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (XADataSource) "+
                           xads_source,
                           "enter");

    xaDS = xads_source;

    // obtain a connection from this data source
    user = username;
    this.password = password;

    try
    {
      firstConn = getConnection(false);
    }
    catch (JMSException je)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDBConnMgr: constructor "+
                               "(XADataSource) " + xads_source,
                               je);
      throw je;
    }

    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (XADataSource) "
                             + xads_source ,
                             "exit");
  } // AQjmsDBConnMgr


  AQjmsDBConnMgr(OracleOCIConnectionPool cpool) throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (oci connection pool)",
    "enter");

    // Checked before the pool is used, since getUser below would otherwise fail without a JMS
    // error.
    if (cpool == null)
      AQjmsError.throwEx(111);

    this.cpool = cpool;

    // take the user name and driver type from the pool itself
    user = cpool.getUser();
    driver = cpool.getDriverType();

    // obtain a connection from this pool.
    firstConn = getConnection(false);

    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (oci connection pool)",
                           "exit");
  }


  /**
   *  check whether the sql exception occurs because of wrong usrname/password
   */
  private static void checkForSecurityException(SQLException sql_ex)
      throws JMSException
  {
    // 1017: invalid username/password
    if (sql_ex.getErrorCode()==1017 || sql_ex.getErrorCode()==17079)
    {
      throw new JMSSecurityException(AQjmsError.getMessage(232));
    }

    else throw new AQjmsException(sql_ex);
  }

  /**
   * release all
   */
  void close() throws JMSException
  {
    // Both resources are attempted even if the first close fails; only the first error is
    // reported. The fields are cleared regardless, so a second close does nothing. The external
    // connection, data source and XA data source are not closed here.
    Exception se = null;
    try {
      if (firstConn != null) firstConn.close();
    } catch (Exception e)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDBConnMgr: close",
                               e);
      se = e;
    }

    try {
      if (cpool != null) cpool.close();
    } catch (Exception e)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDBConnMgr: close",
                               e);
      if (se == null) se = e;
    }

    firstConn = null;
    cpool = null;

    if (se != null)
      throw new AQjmsException("Error in close", se);
  }



  /**
   * Create a set of connections that will be used to serve the JMS
   * connection
   */
  private static OracleOCIConnectionPool createPool(String username,
                                            String password, String url,
                                            Properties prop) throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr.createPool", "enter");

    OracleOCIConnectionPool pool = null;

    // create the OCI connection pool.

    if (prop == null)
      prop = new Properties();

    // add in pool parameters if not already present
    if (!prop.containsKey(OracleOCIConnectionPool.CONNPOOL_MIN_LIMIT))
      prop.put(OracleOCIConnectionPool.CONNPOOL_MIN_LIMIT, Integer.toString(1));
    if (!prop.containsKey(OracleOCIConnectionPool.CONNPOOL_INCREMENT))
      prop.put(OracleOCIConnectionPool.CONNPOOL_INCREMENT, Integer.toString(1));
    if (!prop.containsKey(OracleOCIConnectionPool.CONNPOOL_MAX_LIMIT))
      prop.put(OracleOCIConnectionPool.CONNPOOL_MAX_LIMIT, Integer.toString(50));

    try
    {

        pool = new OracleOCIConnectionPool(username, password, url, prop);
        if (pool != null)
          pool.setPoolConfig(prop);
    }
    catch(SQLException se)
    {
        // Note, we don't use the AQjmsError thingie, because if the error
        // is caused by the wrong password, the corresponding sql error
        // message isn't the best as security error.

        // 1017: invalid username/password
        if (pool != null)
        {
            // pool is non-null here only if the constructor succeeded and setPoolConfig failed, so
            // the half-configured pool is closed before rethrowing.
            try { pool.close(); } catch (Exception e)  { }
        }
        checkForSecurityException(se);
    }

    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr.createPool", "exit");

    return pool;
  }


  /**
   * Create a set of connections that will be used to serve the JMS
   * connection
   */
  private static OracleOCIConnectionPool createPool(String url, Properties prop)
                                throws JMSException
  {
    // Get username, password if specified in the properties
    String username = null;
    String password = null;

    // Missing "user" or "password" entries are passed on as null.
    if (prop != null)
    {
      username = prop.getProperty("user");
      password = prop.getProperty("password");
    }

    return createPool(username, password, url, prop);
  }


  private static String createUrl(String host, String sid, int port, String driver)
    throws JMSException
  {

    String url;
    // Like the constructor this match ignores case. Example: host "dbhost", port 1521, sid
    // "orcl" gives
    // "jdbc:oracle:oci8:@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(PORT=1521)(HOST=dbhost))(CONNECT_DATA=(SID=orcl)))".
    if (driver.equalsIgnoreCase("oci8")  || driver.equalsIgnoreCase("oci"))
    {
      url = new String( "jdbc:oracle:oci8:");

      // Since we are specifying all the parameters manually (instead
      // of using a TNS entry)
      //      use new URL style of connection
      url = url.concat( "@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(PORT=" );
      url = url.concat( port + ")(HOST=" );
      url = url.concat( host + "))(CONNECT_DATA=(SID=" );
      url = url.concat( sid + ")))");
    }
    else
    {
      if (driver.equalsIgnoreCase("thin"))
      {
        // use thin@host:port:sid style to create connection
        url = new String("jdbc:oracle:thin:");
        // Example: "jdbc:oracle:thin:@dbhost:1521:orcl".
        url = url.concat("@" + host + ":" + port + ":" + sid);
      }
      else
      {
        AQjmsError.throwEx(135, driver);
        // The explicit throw tells the compiler this branch never falls through to use url.
        throw new AQjmsException("unsupported driver", 0);
      }
    }

    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr.createUrl",
                           "The connection URL: " + url);
    return url;
  }

  /**
   *  record the database version, user name and driver name taken from
   *  the connection.
   *
   *  This is also used for user-specified JDBC connections
   */
  private void extraInit(Connection conn) throws JMSException
  {
    AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.extraInit", "enter");

    if (conn == null)
      AQjmsError.throwEx(111);

    try
    {
      AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.extraInit",
                             "The connection class: " +
                             conn.getClass().getName());
      // throw an error if the connection isn't an Oracle-Connection
      if (!(conn instanceof OracleConnection))
        AQjmsError.throwEx(112);

      // Only fields still unset are filled, so values given to a constructor are kept and the
      // first connection fixes the version.
      if (dbversion == 0)
        dbversion = ((OracleConnection)conn).getVersionNumber();

      if (user == null)
        user = ((OracleConnection)conn).getUserName();

      if (driver == null)
        driver = getDriverName(conn);

    } // of try
    catch (SQLException se)
    {
      // Always throws, so the exit trace below is skipped on failure.
      checkForSecurityException(se);
    }
    AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.extraInit", "exit");
  }


  /**
   *  Get a new connection for a session.
   */
  /** Note we would like this method to be synchronized.
   *  This is to ensure that when multiple clients are sharing
   *  this connection, this method should be staggered so that
   *  individual requests are kind of staggered. Otherwise,
   *  different requests may try to obtain the same connection
   *  at the same time.
   */
  synchronized AQjmsGeneralDBConnection getConnection(boolean forceOpt)
  throws JMSException
  {
    // Sources are tried in a fixed order: external connection, cached firstConn, XA data source,
    // OCI pool, data source, JDBC url, then host/sid/port. Synchronization makes the external-flag
    // check-and-clear and the firstConn handoff atomic.
    AQjmsGeneralDBConnection genConn = null;
    try
    {
      // get a connection that will be used for JMS purpose
      // e.g. jdbc operations, jms operations,...

      if (externalConn != null) /* if user provided connection. */
      {
        // With forceOpt the free flag is neither checked nor cleared, so several wrappers may
        // share the external connection at once.
        if (forceOpt) /* and the flag is set */
        {
          /* the performance is a priority. create connection
           * without checking the connection availability.
           */
          AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection",
                                 "use the external connection without usage check");
          return new AQjmsGeneralDBConnection(this, externalConn, true, forceOpt);
        }

        AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection", 
                               "use the external connection with usage check");
        if (externalConnFree)
        {
          AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection", 
                                 "passed usage check, " +
                                 "creating from exteranl connection ");
          // Cleared before returning; releaseExternalConnection sets it back so the next
          // non-forced request can claim it.
          externalConnFree = false;
          return new AQjmsGeneralDBConnection(this, externalConn, true, forceOpt);
        }

        // the external connection is already in use
        AQjmsError.throwEx(106);
      }

      if (firstConn != null)
      {
        AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection",
        "get the firstConn created during the authentication");
        // Returned without extraInit, since the constructor's own call already ran it when the
        // connection was created.
        genConn = firstConn;

        firstConn = null; // hand it out only once

        return genConn;
      }
      else if (xaDS != null)
      {
        AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection",
        "Creating from XADataSource");
        // The credential overload is used only when both values are set; otherwise the source's
        // own configuration supplies them.
        if (user != null && password != null)
          genConn = new AQjmsGeneralDBConnection(this, xaDS.getXAConnection(user, password),
                                                 false, forceOpt);
        else
          genConn = new AQjmsGeneralDBConnection(this, xaDS.getXAConnection(),
                                                 false, forceOpt);
      }
      else if (cpool != null)
      {
        AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection",
        "Creating from connection pool");
        genConn = new AQjmsGeneralDBConnection(this, cpool.getConnection(),
                                               false, forceOpt);
      }
      else if (data_source != null)
      {
        AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection",
        "Creating from datasource");
        if (user != null && password != null)
          genConn = new AQjmsGeneralDBConnection(this, data_source.getConnection(user, password),
                                                 false, forceOpt);
        else
          genConn = new AQjmsGeneralDBConnection(this, data_source.getConnection(),
                                                 false, forceOpt);
      }
      else if (jdbc_url != null)
      {
        AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection",
        "Creating using url");

        // Registers the Oracle driver with DriverManager before getConnection is used.
        DriverManager.registerDriver(ORACLE_DRIVER);
        if (jdbc_info != null)
          genConn = new AQjmsGeneralDBConnection(this, DriverManager.getConnection(jdbc_url, jdbc_info),
                                                  false, forceOpt);
        else
          genConn = new AQjmsGeneralDBConnection(this, DriverManager.getConnection(jdbc_url),
                                                  false, forceOpt);
      }
      else
      {
        AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection",
        "Creating from host:" + hostname + " sid:" + oracle_sid +
                                " port:" + portno + " driver: " + driver );

        DriverManager.registerDriver(ORACLE_DRIVER);
        String url = createUrl(hostname, oracle_sid, portno, driver);
        genConn = new AQjmsGeneralDBConnection(this, DriverManager.getConnection(url, user, password),
                                                false, forceOpt);

      }

      // determine the database version and driver-name.
      extraInit(genConn.getDBConnection());

      AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr.getConnection",
                               "generic->DB connection: " +
                               genConn.getDBConnection() );
      AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr.getConnection",
                               "generic->XA connection: " +
                               genConn.getXAConnection() );

    }
    catch (SQLException se)
    {

      // checkForSecurityException always throws, so the return below is reached only on success.
      if (genConn != null)
        try {genConn.close();} catch (Exception e) {}

      checkForSecurityException(se);
    }
    catch (Exception e)
    {
      // Any other failure is closed and wrapped.
      if (genConn != null)
        try {genConn.close();} catch (Exception e1) {}

      throw new AQjmsException("Error creating the db_connection", e);
    }

    return genConn;
  }



  /**
   * return the DB version
   */
  short getDBVersion()
  {
    return dbversion;
  }



  String getDriver()
  {
    return driver;
  }




  private String getDriverName(Connection conn) throws SQLException
  {
    if (conn instanceof OracleConnection)
    {
      // Example: "jdbc:oracle:thin:@dbhost:1521:orcl" yields "thin". Assumes a colon follows the
      // driver name.
      String url = ((OracleConnection)conn).getURL();
      if (url != null && url.startsWith("jdbc:oracle:"))
      {
        String rest = url.substring("jdbc:oracle:".length());
        return rest.substring(0, rest.indexOf(':'));
      }
    }
    return null;
  }




  public OracleOCIConnectionPool getOCIConnectionPool()
  {
    return cpool;
  }


  /**
   * return the user who owns the db_connections.
   */
  String getUserName()
  {
    return user;
  }




	/**
	 * Case-insensitive prefix test, so both "oci" and "oci8" URLs match.
	 */
	private boolean isOci8Url(String url)
	{
	  if (url != null)
	    return url.toLowerCase().startsWith("jdbc:oracle:oci");
	  else 
	    return false;
	}


  /* clean the externalConnFree flag so that another request would be
   * able to use it
   */
  synchronized void releaseExternalConnection()
  {
    // Synchronized with getConnection so the flag is never seen half-updated.
    externalConnFree = true;

    AQjmsOracleDebug.trace(3, "releaseExternalConnection", "free the external connection");
  }

}
