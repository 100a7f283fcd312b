package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import javax.jms.JMSException;
import javax.sql.XAConnection;

/**
 * One physical database connection used by a session, taken from an
 * AQjmsDBConnMgr. It is a plain connection, a connection of an XA
 * connection, or the application's own connection (external), which is
 * never closed here.
 */
class AQjmsGeneralDBConnection
{
  private AQjmsDBConnMgr conn_mgr;
  private Connection     db_conn;
  private XAConnection   xa_conn     = null;
  private boolean        is_external;
  private boolean        force_opt;

  AQjmsGeneralDBConnection(AQjmsDBConnMgr mgr, Connection conn,
                           boolean isExternal, boolean forceOpt)
  {
    conn_mgr = mgr;
    db_conn = conn;
    is_external = isExternal;
    force_opt = forceOpt;
  }

  /**
   * The logical connection of the XA connection is taken once, here.
   */
  AQjmsGeneralDBConnection(AQjmsDBConnMgr mgr, XAConnection xaConn,
                           boolean isExternal, boolean forceOpt)
    throws SQLException
  {
    this(mgr, (Connection)null, isExternal, forceOpt);
    xa_conn = xaConn;
    db_conn = xaConn.getConnection();
  }

  Connection getDBConnection()
  {
    return db_conn;
  }

  /**
   * The XA connection, or null if this connection was not made by an
   * XADataSource
   */
  XAConnection getXAConnection()
  {
    return xa_conn;
  }

  boolean isExternal()
  {
    return is_external;
  }

  /**
   * Closes the physical connection. The external connection stays open; it
   * is given back to its manager unless it was taken without the usage
   * check.
   */
  void close() throws JMSException
  {
    try
    {
      if (is_external)
      {
        if (!force_opt)
          conn_mgr.releaseExternalConnection();
      }
      else if (xa_conn != null)
        xa_conn.close();
      else if (db_conn != null)
        db_conn.close();
    }
    catch (SQLException se)
    {
      throw new AQjmsException(se);
    }
  }
}
