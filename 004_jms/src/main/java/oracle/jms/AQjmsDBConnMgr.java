/*
 * Supplies JDBC connections, wrapped as AQjmsGeneralDBConnection, to JMS code for one configured
 * database source. Each constructor records one source: a host/sid/port triple, a URL with
 * credentials or properties, a caller's Connection, a DataSource, an XADataSource or an OCI pool.
 * Most constructors also open a first connection at once, so a failure shows up during
 * construction. getConnection is the single hand-out point and checks the sources in a fixed
 * order. Each new connection passes through extraInit, which records the database version, user
 * and driver the first time they are seen. close releases the cached first connection and the
 * pool; the caller's connection is only tracked through a free flag.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.internal.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.pool.OracleOCIConnectionPool;
import oracle.jdbc.xa.client.OracleXADataSource;

/**
 * Holds configuration for exactly one connection source; the fields that do not belong to it stay
 * null, and getConnection relies on that to pick its branch.
 */
class AQjmsDBConnMgr
{
  /**
   * Used only by the host constructor and by the last branch of getConnection, which rebuilds the
   * URL from them.
   */
  private String oracle_sid = null;
  private String hostname  = null;
  private int portno;

  /**
   * Set by the constructors, or filled in by extraInit from the first Oracle connection when still
   * null.
   */
  private String user = null; 
  /**
   * When user or password is null, the XA and DataSource branches call the no-argument getters and
   * rely on the source's own credentials.
   */
  private String password = null;
  /**
   * Holds a value such as "thin" or "oci8", or one taken from the connection URL by getDriverName
   * when no constructor set it.
   */
  private String driver = null;
  /**
   * Non-null only for the two URL constructors; it selects the DriverManager branch of
   * getConnection.
   */
  private String jdbc_url = null;
  /**
   * Passed to DriverManager.getConnection; the url/username constructor builds it from the user
   * and password.
   */
  private Properties jdbc_info = null;
  /**
   * Zero means no Oracle connection has been inspected yet; extraInit reads the version only once.
   */
  private short dbversion = 0;

  // the one driver instance registered with DriverManager; registering it again adds nothing
  private static final OracleDriver ORACLE_DRIVER = new OracleDriver();

  /**
   * Opened during construction and handed out by the next getConnection call, which then clears
   * it; close closes it only if nobody took it.
   */
  private AQjmsGeneralDBConnection firstConn = null;

  /**
   * Supplied by the caller and never closed by close().
   */
  private Connection externalConn = null;
  // is the external connection being free
  private boolean externalConnFree = false;

  /**
   * The three sources are mutually exclusive in practice, and getConnection checks them in this
   * order.
   */
  private XADataSource xaDS = null;
  private DataSource data_source = null;
  private OracleOCIConnectionPool cpool = null;

  /**
   * Constructor for creating direct JDBC connections with host, 
   * oracle_sid, user, password and driver info
   *
   * @param host the hostname
   * @param oracle_sid the name of the database
   * @param portno the port number
   * @param user the user name
   * @param password the password
   * @param driver the driver can be "thin", "oci8" or "oci"
   * @param isXA specify if xa connections are needed
   * @exception throws AQjmsException
   */
  AQjmsDBConnMgr(String host, String oracle_sid, int portno, 
		       String user, String password, String driver,
                 boolean isXA) throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (host,sid,port,user,pass,driver)", 
                     "enter: isXA is "+isXA);

    this.hostname = host;
    this.oracle_sid = oracle_sid;
    this.portno = portno;
    this.driver = driver;
    this.user = user;
    this.password = password;

    // The flag lets the finally block call close() on any failure, including a JMSException the
    // catch below does not handle, so a half-built pool or first connection is released.
    boolean ok = false;
    try
    {
      // determine if it is xa connection
      if (isXA)
      {
        // Even with driver "oci" the URL is built by createUrl, which accepts both "oci" and
        // "oci8" and produces the same oci8 form.
        xaDS = new OracleXADataSource();
        ((OracleXADataSource)xaDS).setURL(createUrl(host, oracle_sid, portno, driver));
        ((OracleXADataSource)xaDS).setUser(user);
        ((OracleXADataSource)xaDS).setPassword(password);
        ((OracleXADataSource)xaDS).setNativeXA(AQjmsConstants.useNativeXA());
 
        // get the first connection
        firstConn = getConnection(false);
      }
      else if ((driver.equalsIgnoreCase("oci8"))||(driver.equalsIgnoreCase("oci")))
      {
        // The OCI path builds a pool instead of a first connection and normalises the driver, so
        // "OCI" becomes "oci8" for getDriver.
        cpool = createPool(user, password, createUrl(host, oracle_sid, portno, "oci8"), null);
        this.driver = "oci8";
      }
      else
      {
        // No XA source, pool, DataSource or URL is set here, so getConnection falls through to its
        // last branch; an unsupported driver name fails there inside createUrl.
        firstConn = getConnection(false);
      }
      ok = true;
    }
    catch (SQLException e)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDBConnMgr: ctor (host,sid,port,user,pass,driver)", e); 
      throw new AQjmsException(e);
    }
    finally
    {
      if (!ok)
      {
        try { close(); } catch (Throwable t) { }
      }
    }

    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (host,sid,port,user,pass,driver)", 
                     "exit");
  }

  /**
   * Constructor for creating direct JDBC connections with a url,
   * username and password
   *
   * @param url the JDBC url to use
   * @param username the user name
   * @param password the password
   * @param isXA specify if xa connections are needed
   * @exception throws AQjmsException
   */
  AQjmsDBConnMgr(String url, String username, 
		       String password, boolean isXA) throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (url,username,password)", 
                     "enter: isXA is "+isXA);

    this.jdbc_url = url;
    this.user     = username;
    this.password = password;

    // Credentials go into properties so getConnection can use the DriverManager overload that
    // takes a URL and a Properties object.
    this.jdbc_info = new Properties();
    jdbc_info.put ("user", this.user);
    jdbc_info.put ("password", password);

    boolean ok = false;
    try
    {
      // determine if it is xa connection
      if (isXA)
      {
        xaDS = new OracleXADataSource();
        ((OracleXADataSource)xaDS).setURL(url);
        ((OracleXADataSource)xaDS).setUser(user);
        ((OracleXADataSource)xaDS).setPassword(password);
        ((OracleXADataSource)xaDS).setNativeXA(AQjmsConstants.useNativeXA());
 
        // get the first connection
        firstConn = getConnection(false);
      }
      else if (isOci8Url(url))
      {
        // The driver is set before the pool is created so getDriver reports "oci8" for any URL
        // beginning "jdbc:oracle:oci".
        driver = "oci8";
        cpool = createPool(username, password, url, null);
      }
      else
      {
        // Any URL that is not OCI is recorded as "thin"; because driver is then non-null,
        // extraInit never replaces it from the connection URL.
        driver = "thin";
        firstConn = getConnection(false);
      }
      ok = true;
    }
    catch (SQLException e)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDBConnMgr: ctor (url,username,password)", e); 
      throw new AQjmsException(e);
    }
    finally
    {
      if (!ok)
      {
        try { close(); } catch (Throwable t) { }
      }
    }

    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (url,username,password)", 
                     "exit");
  }

  /**
   * Constructort for creating direct JDBC connections using a
   * url and the connection settings in the info properties
   * object
   *
   * @param url the JDBC url to use
   * @param info the properties to set in the connection
   * @param isXA indicate if it is an xa connection
   * @exception throws AQjmsException
   */
  AQjmsDBConnMgr(String url,  Properties info, boolean isXA) throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (url,info)", 
                     "enter: isXA is "+isXA);
    this.jdbc_url = url;
    this.jdbc_info = info;
    // Only the user is read back from the properties; the password field stays null.
    if(info != null)
      user  = info.getProperty("user");

    boolean ok = false;
    try
    {
      // determine if it is xa connection
      if (isXA)
      {
        xaDS = new OracleXADataSource();
        ((OracleXADataSource)xaDS).setURL(url);
        ((OracleXADataSource)xaDS).setConnectionProperties(info);
        ((OracleXADataSource)xaDS).setNativeXA(AQjmsConstants.useNativeXA());
 
        // get the first connection
        firstConn = getConnection(false);
      }
      else if(isOci8Url(url))
      {
        driver = "oci8";
        // createPool writes its default pool limits into this same Properties object, which is
        // also held in jdbc_info.
        cpool = createPool(url, info);
      }
      else
      {
        driver = "thin";
        firstConn = getConnection(false);
      }
      ok = true;
    }
    catch (SQLException e)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDBConnMgr: ctor (url, info)", e); 
      throw new AQjmsException(e);
    }
    finally
    {
      if (!ok)
      {
        try { close(); } catch (Throwable t) { }
      }
    }

    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (url,info)", 
                     "exit");
  }

  /**
   * Constructor for creating JMS session from JDBC connection provided
   * by the user
   *
   * @param conn the jdbc connection
   * @exception throws AQjmsException
   */
  AQjmsDBConnMgr(Connection conn) throws JMSException 
  {
    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (user jdbc conn)", 
                     "connection: "+conn);

    externalConn = conn;

    // set the external connection as free
    externalConnFree = true;

    try
    {
      // No first connection is opened here; extraInit only checks that the connection is non-null
      // and an Oracle connection, and reads its metadata.
      extraInit(conn);
    }
    catch (JMSException je)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDBConnMgr: constructor (user jdbc conn) ", je); 
      throw je;
    }

    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (user jdbc conn)", 
                     "exit");
  }

  /**
   * Constructor for creating JMS session from DataSource
   *
   * @param ds the data source
   * @param username the user name
   * @param password the password
   * @exception throws AQjmsException 
   */
  AQjmsDBConnMgr(DataSource ds, String username, String password) 
                  throws JMSException 
  {
    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (datasource)", "enter");
    data_source = ds;
    user = username;
    this.password = password;

    try
    {
      // If this fails, getConnection has already closed any wrapper it built, so nothing is left
      // to release here.
      firstConn = getConnection(false);
    }
    catch (JMSException je)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDBConnMgr: constructor (datasource) "+ds, je);
      throw je;
    }
    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (datasource)", "exit");
  }

  /**
   * Constructor for creating JMS session from XADataSource
   *
   * @param ds the data source
   * @param username the user name
   * @param password the password
   * @exception throws AQjmsException
   */
  AQjmsDBConnMgr(XADataSource ds, String username, String password) 
                   throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (XADataSource) "+ds, "enter");

    // Stored as the XA source, so getConnection takes its XA branch for every later connection.
    xaDS = ds;
    user = username;
    this.password = password;

    try
    {
      // get the first connection
      firstConn = getConnection(false);
    }
    catch (JMSException je)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDBConnMgr: constructor (XADataSource) "+ds, je); 
      throw je;
    }
    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (XADataSource) "+ds, "exit");
  }

  /**
   * Constructor for creating JMS session from the OCI pool
   * 
   * @param pool the pool to obtain connections from
   * @exception throws AQjmsException
   */
  AQjmsDBConnMgr(OracleOCIConnectionPool pool) throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (oci connection pool)", 
                     "enter");

    // A null pool is rejected before any field is set.
    if (pool == null)
      AQjmsError.throwEx(111);

    cpool = pool;
    // The user and driver type are read from the pool itself, so extraInit leaves them alone.
    user = ((OracleDataSource)pool).getUser();
    driver = ((OracleDataSource)pool).getDriverType();

    // get 1st connection
    firstConn = getConnection(false);

    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr ctor (oci connection pool)", "exit");
  }

  /**
   * Never returns normally: two specific error codes become a JMSSecurityException, and every
   * other SQLException is wrapped in an AQjmsException. Callers rely on this to end their catch
   * blocks.
   */
  private static void checkForSecurityException(SQLException e) throws JMSException
  {
    if ((e.getErrorCode() == 1017) || (e.getErrorCode() == 17079))
      throw new JMSSecurityException(AQjmsError.getMessage(232));
  
    throw new AQjmsException(e);
  }

  /**
   * Tries both resources even if the first fails, and reports only the first exception. The fields
   * are cleared either way, so a second call does nothing. The external connection and the data
   * sources are not touched.
   */
  void close() throws JMSException
  {
    Exception e1 = null;

    try
    {
      if (firstConn != null)
        firstConn.close();
    }
    catch (Exception e)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDBConnMgr: close", e); 
      e1 = e;
    }

    try
    {
      if (cpool != null)
        cpool.close();
    }
    catch (Exception e)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDBConnMgr: close", e); 
      if (e1 == null)
        e1 = e;
    }

    firstConn = null;
    cpool = null;

    if (e1 != null)
      throw new AQjmsException("Error in close", e1);
  }

  /**
   * Adds pool settings only where the caller left them out (minimum 1, increment 1, maximum 50),
   * changing the passed Properties in place. A null info is replaced by a new object.
   */
  private static OracleOCIConnectionPool createPool(String user, String password, 
                                       String url, Properties info) throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr.createPool", "enter");

    OracleOCIConnectionPool p = null;

    // fix any parameters not set
    if (info == null)
      info = new Properties();

    if (!info.containsKey(OracleOCIConnectionPool.CONNPOOL_MIN_LIMIT))
      info.put(OracleOCIConnectionPool.CONNPOOL_MIN_LIMIT, 
               Integer.toString(1));

    if (!info.containsKey(OracleOCIConnectionPool.CONNPOOL_INCREMENT))
      info.put(OracleOCIConnectionPool.CONNPOOL_INCREMENT, 
               Integer.toString(1));

    if (!info.containsKey(OracleOCIConnectionPool.CONNPOOL_MAX_LIMIT))
      info.put(OracleOCIConnectionPool.CONNPOOL_MAX_LIMIT, 
               Integer.toString(50));
            
    try
    {
      p = new OracleOCIConnectionPool(user, password, url, info);
      if (p != null)
        p.setPoolConfig(info); 
    }
    catch (SQLException e)
    {
      // p is still null if the pool constructor itself threw, so only a pool that failed in
      // setPoolConfig is closed.
      if (p != null)
      {
        try { p.close(); } catch (Exception e2) {} 
      }

      checkForSecurityException(e);
    }

    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr.createPool", "exit");
    return p;
  }

  /**
   * With null info both credentials stay null and are passed to the pool that way.
   */
  private static OracleOCIConnectionPool createPool(String url, Properties info) throws JMSException
  {
    String user = null;
    String password = null;
    if (info != null)
    {
      user = info.getProperty("user");
      password = info.getProperty("password");
    }

    return createPool(user, password, url, info);
  }

  private static String createUrl(String host, String sid, int port, String driver) throws JMSException
  {
    String url = null;

    if (driver.equalsIgnoreCase("oci8") || driver.equalsIgnoreCase("oci"))
    {
       url = new String ("jdbc:oracle:oci8:");
       url = url.concat(  "@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(PORT="+port);
       url = url.concat(                               ")(HOST="+host+"))");
       url = url.concat(                              "(CONNECT_DATA=(SID="+sid+")))");
    }
    else if (driver.equalsIgnoreCase("thin"))
    {
       url = new String ("jdbc:oracle:thin:");
       url = url.concat(  "@"+host+":"+port+":"+sid);
    }
    else
    {
      // Unsupported driver names end here; the throw that follows makes sure this branch can never
      // reach the return with url still null.
      AQjmsError.throwEx(135);
      throw new AQjmsException("unsupported driver", 0);
    }

    AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr.createUrl",
                     "The connection URL: "+url);
    return url;
  }

  /**
   * Fills dbversion, user and driver only when they are unset, so values from the first connection
   * stick for the life of the manager. A null connection raises error 111, a non-Oracle one raises
   * error 112, and SQL failures go through checkForSecurityException.
   */
  private void extraInit(Connection conn) throws JMSException
  {
    AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.extraInit", "enter");

    if (conn == null)
      AQjmsError.throwEx(111);

    try
    {
      AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.extraInit", 
    	   	     "The connection class: "+conn.getClass().getName());

      if (conn instanceof OracleConnection)
      {
        if (dbversion == 0)
          dbversion = ((OracleConnection)conn).getVersionNumber();

        if (user == null)
          user = ((OracleConnection)conn).getUserName();

        // check driver type
        if (driver == null)
          driver = getDriverName(conn);
      }
      else
        AQjmsError.throwEx(112);

    } catch (SQLException e)
    {
      checkForSecurityException(e);
    }

    AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.extraInit", "exit");
  }

  /**
   * Synchronized so that the external-connection flag and the one-time hand-off of firstConn
   * cannot be raced by concurrent callers.
   */
  synchronized AQjmsGeneralDBConnection getConnection(boolean prefetchedOnly)
                                    throws JMSException
  {
        
    AQjmsGeneralDBConnection dbConn = null;

    try {

      // External-connection paths return early without running extraInit again, because the
      // constructor already ran it.
      if (externalConn != null)
      { 
        if (prefetchedOnly)
        {
          AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection", 
                           "use the external connection without usage check");
          // prefetchedOnly callers share the external connection without the usage check and
          // without marking it busy.
          dbConn = new AQjmsGeneralDBConnection(this, externalConn, true, prefetchedOnly);
          return dbConn;
        }

        AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection", 
                         "use the external connection with usage check");

        // check if the external connection is free or not
        if (externalConnFree)
        {
          // pass the usage check and create dbConn on the external connection

          AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection", 
                           "passed usage check, creating from exteranl connection ");

          // set this as being in use
          externalConnFree = false;

          // The flag stays false until releaseExternalConnection is called; a second checked
          // request before that raises error 106.
          dbConn = new AQjmsGeneralDBConnection(this, externalConn, true, prefetchedOnly);
          return dbConn;
        }
        else
        {
          // external connection being in use is currently not supported
          AQjmsError.throwEx(106);
        }
      }

      // The cached connection already went through extraInit when it was created. Clearing it
      // makes the next call open a new connection from the configured source.
      if (firstConn != null)
        
      {
         AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection", 
                      	    "get the firstConn created during the authentication");
           

         dbConn = firstConn;
         firstConn = null;
         return dbConn;
      }
      else if (xaDS != null)
      {
        AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection", "Creating from XADataSource");
        // With either credential missing, the no-argument call relies on credentials set on the
        // data source, as in the url/info constructor.
        if ((user == null) || (password == null))
        {
          XAConnection xa_conn = xaDS.getXAConnection();

          dbConn = new AQjmsGeneralDBConnection(this, xa_conn, false, prefetchedOnly);
        }
        else
        {
          XAConnection xa_conn = xaDS.getXAConnection(user, password);

          dbConn = new AQjmsGeneralDBConnection(this, xa_conn, false, prefetchedOnly);
        }
      }
      else if (cpool != null)
      {
        AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection", "Creating from connection pool");
        // The pool supplies credentials from its own configuration.
        Connection conn = cpool.getConnection();
        dbConn = new AQjmsGeneralDBConnection(this, conn, false, prefetchedOnly);
      }
      else if (data_source != null)
      {
        AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection", "Creating from datasource");

        // Same credential rule as the XA branch.
        if ((user == null) || (password == null))
        {
          Connection conn = data_source.getConnection();
          dbConn = new AQjmsGeneralDBConnection(this, conn, false, prefetchedOnly);
        }
        else
        {
          Connection conn = data_source.getConnection(user, password);
          dbConn = new AQjmsGeneralDBConnection(this, conn, false, prefetchedOnly);
        }
      }
      else if (jdbc_url != null)
      {
        AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection", "Creating using url");
        // Register the Oracle driver
        DriverManager.registerDriver (ORACLE_DRIVER);
        // jdbc_info is null only when the url/info constructor was given null properties.
        if(jdbc_info != null)
        {
          Connection conn = DriverManager.getConnection(jdbc_url, jdbc_info);
          dbConn = new AQjmsGeneralDBConnection(this, conn, false, prefetchedOnly);
        }
        else
        {
          Connection conn = DriverManager.getConnection(jdbc_url);
          dbConn = new AQjmsGeneralDBConnection(this, conn, false, prefetchedOnly);
        }
      }
      else
      {
        AQjmsOracleDebug.trace(3, "AQjmsDBConnMgr.getConnection",
                         "Creating from host:"+hostname+" sid:"+oracle_sid+
                         " port:"+portno+" driver: "+driver);
        // Register the Oracle driver
        DriverManager.registerDriver (ORACLE_DRIVER);
        // An unsupported driver makes createUrl throw here; the general catch below wraps that
        // exception.
        String url = createUrl(hostname, oracle_sid, portno, driver);

        Connection conn = DriverManager.getConnection(url, user, password);
        dbConn = new AQjmsGeneralDBConnection(this, conn, false, prefetchedOnly);
      }

      // extra initialization
      extraInit(dbConn.getDBConnection());
      AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr.getConnection", 
                       "generic->DB connection: "+dbConn.getDBConnection());
      AQjmsOracleDebug.trace(5, "AQjmsDBConnMgr.getConnection", 
                       "generic->XA connection: "+dbConn.getXAConnection());
    }
    catch (SQLException e)
    {
      // The wrapper built so far is closed before rethrowing, so a failure in extraInit, such as a
      // non-Oracle connection, does not leak it.
      if (dbConn != null)
      {
        try { dbConn.close(); } catch (Exception e2) { }
      }

      checkForSecurityException(e);
    }
    catch (Exception e)
    {
      if (dbConn != null)
      {
        try { dbConn.close(); } catch (Exception e2) { }
      }

      // Also catches JMSExceptions raised inside the try, such as error 106 or 112 and createUrl
      // failures, and wraps them with this message.
      throw new AQjmsException("Error creating the db_connection", e);
    }

    return dbConn;
  }

  //accessor :
  short getDBVersion()
  {
    // Stays 0 until extraInit has inspected an Oracle connection.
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
      String url = ((OracleConnection)conn).getURL();
      if ((url != null) && url.startsWith("jdbc:oracle:"))
      {
        // find the driver
        url = url.substring(12);
        return url.substring(0, url.indexOf(':'));
      }

      return null;
    }
    else
      return null;
  }

  /**
   * Returns null when the source is not a pool, or after close().
   */
  public OracleOCIConnectionPool getOCIConnectionPool()
  {
    return cpool;
  }

  String getUserName()
  {
    return user;
  }

  private boolean isOci8Url(String url)
  {
    if (url != null)
      return url.toLowerCase().startsWith("jdbc:oracle:oci");
    else
      return false;
  }

  // free the external connection so that it can be re-used as external connection
  synchronized void releaseExternalConnection()
  {
    // Synchronized with getConnection, so the next checked request sees the connection as free.
    externalConnFree = true;
    AQjmsOracleDebug.trace(3, "releaseExternalConnection", "free the external connection");
  }
}
