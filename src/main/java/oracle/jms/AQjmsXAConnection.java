/*
 * Builds XA connections whose sessions are AQjmsXASession objects. Each constructor hands the
 * superclass a connection manager, made from a URL, host details, an XADataSource or a DataSource.
 * The URL and host variants pass true to that manager. Only the DataSource constructor keeps an
 * application resource factory, which every session later receives. Otherwise each session
 * receives null. Session creation checks that the connection is open, records that sessions exist,
 * and takes a database connection from the shared manager.
 */
package oracle.jms;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * An XA connection: its sessions are AQjmsXASessions. Built over an
 * XADataSource (its own, or the application's), the sessions use the
 * driver's XAResource; built over a DataSource, they use the
 * application's AQjmsXAResourceFactory or, without one, the emulated
 * XAResource.
 */
public class AQjmsXAConnection extends AQjmsConnection
  implements XAConnection, XAQueueConnection, XATopicConnection
{
  /**
   * Stays null unless the DataSource constructor set it, and is handed unchanged to each session.
   */
  private AQjmsXAResourceFactory xares_factory = null;

  AQjmsXAConnection(String url, Properties info, int connType)
    throws JMSException
  {
    super(new AQjmsDBConnMgr(url, info, true), connType);
  }

  AQjmsXAConnection(String url, String user, String password, int connType)
    throws JMSException
  {
    super(new AQjmsDBConnMgr(url, user, password, true), connType);
  }

  AQjmsXAConnection(String host, String sid, int port, String user,
                    String password, String driver, int connType)
    throws JMSException
  {
    super(new AQjmsDBConnMgr(host, sid, port, user, password, driver, true),
          connType);
  }

  AQjmsXAConnection(XADataSource xaDS, String user, String password,
                    int connType)
    throws JMSException
  {
    super(new AQjmsDBConnMgr(xaDS, user, password), connType);
  }

  AQjmsXAConnection(DataSource ds, AQjmsXAResourceFactory xaresFactory,
                    String user, String password, int connType)
    throws JMSException
  {
    super(new AQjmsDBConnMgr(ds, user, password), connType);
    xares_factory = xaresFactory;
  }

  private AQjmsXASession createAQXASession(int sessType) throws JMSException
  {
    // Fails on a closed connection before any database connection is taken.
    checkClosed("createXASession");
    // Marks on the superclass that this connection has already produced sessions.
    sessions_made = true;
    // Each session gets its own connection from the manager, requested with false, together with
    // the resource factory.
    return new AQjmsXASession(this, sessType, conn_mgr.getConnection(false),
                              xares_factory);
  }

  public XASession createXASession() throws JMSException
  {
    // Session type 30 is used for the generic XA session, and no connection type check is made for
    // it.
    return createAQXASession(30);
  }

  public XAQueueSession createXAQueueSession() throws JMSException
  {
    // A connection built with type 20, the value the topic factory passes, refuses queue sessions
    // with illegal-state error 234. Type 10 refuses topic sessions in the same way below.
    if (conn_type == 20)
      AQjmsError.throwIllegalStateEx(234);
    return createAQXASession(10);
  }

  public XATopicSession createXATopicSession() throws JMSException
  {
    if (conn_type == 10)
      AQjmsError.throwIllegalStateEx(234);
    return createAQXASession(20);
  }
}
