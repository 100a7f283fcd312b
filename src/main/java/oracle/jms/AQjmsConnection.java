package oracle.jms;

import java.util.UUID;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * A JMS connection to the database. Its AQjmsDBConnMgr gives each session
 * a database connection of its own. conn_type is 10 for a queue
 * connection, 20 for a topic connection and 30 for a generic one.
 */
public class AQjmsConnection extends AQjmsObject
  implements Connection, QueueConnection, TopicConnection
{
  AQjmsDBConnMgr            conn_mgr;
  int                       conn_type;
  private boolean           compliant      = false;
  private String            connection_id;
  private String            client_id      = null;
  private boolean           started        = false;
  boolean                   sessions_made  = false;
  private ExceptionListener exc_listener   = null;

  AQjmsConnection(AQjmsDBConnMgr mgr, int connType)
  {
    super("Connection", null);
    conn_mgr = mgr;
    conn_type = connType;
    connection_id = UUID.randomUUID().toString();
  }

  /**
   * Sessions follow the JMS-compliant rules (e.g. the JMS priority
   * range) when set
   */
  void setCompliant(boolean compliant)
  {
    this.compliant = compliant;
  }

  boolean getCompliant()
  {
    return compliant;
  }

  /**
   * The id that marks the messages this connection publishes
   */
  String getConnectionID() throws JMSException
  {
    return connection_id;
  }

  /**
   * The database user of the connection
   */
  String getUserName()
  {
    return conn_mgr.getUserName();
  }

  short getDBVersion()
  {
    return conn_mgr.getDBVersion();
  }

  /**
   * Makes a session of the given type over a new database connection
   */
  AQjmsSession createAQSession(boolean transacted, int ackMode, int sessType)
    throws JMSException
  {
    checkClosed("createSession");
    sessions_made = true;
    return new AQjmsSession(this, ackMode, transacted, sessType,
                            conn_mgr.getConnection(false));
  }

  public Session createSession(boolean transacted, int ackMode)
    throws JMSException
  {
    return createAQSession(transacted, ackMode, 30);
  }

  public QueueSession createQueueSession(boolean transacted, int ackMode)
    throws JMSException
  {
    if (conn_type == 20)
      AQjmsError.throwIllegalStateEx(234);
    return createAQSession(transacted, ackMode, 10);
  }

  public TopicSession createTopicSession(boolean transacted, int ackMode)
    throws JMSException
  {
    if (conn_type == 10)
      AQjmsError.throwIllegalStateEx(234);
    return createAQSession(transacted, ackMode, 20);
  }

  public String getClientID() throws JMSException
  {
    checkClosed("getClientID");
    return client_id;
  }

  public void setClientID(String clientID) throws JMSException
  {
    checkClosed("setClientID");
    if (client_id != null || sessions_made || started)
      AQjmsError.throwIllegalStateEx(240);
    client_id = clientID;
  }

  public ConnectionMetaData getMetaData() throws JMSException
  {
    AQjmsError.throwEx(102, "getMetaData");
    return null;
  }

  public ExceptionListener getExceptionListener() throws JMSException
  {
    checkClosed("getExceptionListener");
    return exc_listener;
  }

  public void setExceptionListener(ExceptionListener listener)
    throws JMSException
  {
    checkClosed("setExceptionListener");
    exc_listener = listener;
  }

  /**
   * Starts the delivery of messages to the consumers of the connection
   */
  public synchronized void start() throws JMSException
  {
    checkClosed("start");
    started = true;
    notifyAll();
  }

  /**
   * Waits up to wait seconds (-1: for ever) for the connection to be
   * started; false when it stays stopped
   */
  synchronized boolean waitForStart(int wait)
  {
    long end = System.currentTimeMillis() + wait * 1000L;
    try
    {
      while (!started && (wait < 0 || System.currentTimeMillis() < end))
        wait(wait < 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    return started;
  }

  public synchronized void stop() throws JMSException
  {
    checkClosed("stop");
    started = false;
  }

  public ConnectionConsumer createConnectionConsumer(Destination destination,
      String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
  {
    AQjmsError.throwEx(102, "createConnectionConsumer");
    return null;
  }

  public ConnectionConsumer createConnectionConsumer(Queue queue,
      String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
  {
    AQjmsError.throwEx(102, "createConnectionConsumer");
    return null;
  }

  public ConnectionConsumer createConnectionConsumer(Topic topic,
      String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
  {
    AQjmsError.throwEx(102, "createConnectionConsumer");
    return null;
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
      String subscriptionName, String messageSelector,
      ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
  {
    AQjmsError.throwEx(102, "createDurableConnectionConsumer");
    return null;
  }

  /**
   * The sessions are closed first (AQjmsObject.close); then the manager
   * releases what it holds. A connection the application gave stays open.
   */
  protected void localClose() throws JMSException
  {
    started = false;
    conn_mgr.close();
  }
}
