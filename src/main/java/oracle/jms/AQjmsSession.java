package oracle.jms;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import oracle.jdbc.OracleCallableStatement;

/**
 * A JMS session over one database connection. It is a queue session
 * (sess_type 10), a topic session (20) or a generic one (30). A transacted
 * session's work is committed or rolled back with the database
 * connection; a session over an application's JDBC connection leaves that
 * connection to the application when it closes.
 */
public class AQjmsSession extends AQjmsObject
  implements QueueSession, TopicSession
{
  AQjmsConnection  jms_conn;
  long             oci_aq_cntxt = 0;
  int              sess_type;

  private int                      ack_mode;
  private boolean                  transacted;
  private AQjmsGeneralDBConnection gen_conn;
  private EmulatedXAHandler        xa_handler;
  private MessageListener          msg_listener = null;

  /**
   * Prepared statements, by their text; the producers and consumers use
   * them again and again
   */
  private Hashtable stmt_cache = new Hashtable();

  /**
   * The durable subscribers made on this session, name -> topic, so that
   * unsubscribe(name) finds the topic
   */
  Hashtable durable_subs = new Hashtable();

  private static final String QUEUE_QUERY =
    "SELECT q.queue_table, t.object_type, t.recipients FROM all_queues q, " +
    "all_queue_tables t WHERE q.owner = ? AND q.name = ? AND " +
    "t.owner = q.owner AND t.queue_table = q.queue_table";

  private static final String ARRAY_ENQUEUE_STMT =
    "begin dbms_aqin.aq$_jms_array_enqueue(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); end;";

  AQjmsSession(AQjmsConnection conn, int ackMode, boolean transacted,
               int sessType, AQjmsGeneralDBConnection genConn)
    throws JMSException
  {
    super("Session", conn);
    jms_conn = conn;
    ack_mode = transacted ? SESSION_TRANSACTED : ackMode;
    this.transacted = transacted;
    sess_type = sessType;
    gen_conn = genConn;
    xa_handler = new EmulatedXAHandler(genConn.getDBConnection());
    conn.attach(this);
  }

  /*===================================================================
   *  What producers, consumers and messages use
   *====================================================================*/

  boolean getCompliant()
  {
    return jms_conn.getCompliant();
  }

  AQjmsConnection getJmsConnection()
  {
    return jms_conn;
  }

  /**
   * The database connection of the session (an oracle.jdbc.OracleConnection)
   */
  public Connection getDBConnection() throws JMSException
  {
    checkClosed("getDBConnection");
    return gen_conn.getDBConnection();
  }

  short getDBVersion() throws JMSException
  {
    return jms_conn.getDBVersion();
  }

  /**
   * The bytes a string of that many characters may take in the database
   */
  int maxBytes(int chars)
  {
    return chars * 3;
  }

  boolean toUseTempLobs() throws JMSException
  {
    return AQjmsInterOp.hasTempLobSupport(getDBVersion());
  }

  boolean hasGenMsgSupport() throws JMSException
  {
    return AQjmsInterOp.hasGenMsgSupport(getDBVersion());
  }

  /**
   * Whether the session enqueues through an OCI AQ context
   */
  boolean hasOciAQContext() throws JMSException
  {
    return oci_aq_cntxt != 0;
  }

  /**
   * The OCI handles of the session's connection: none without an OCI AQ
   * context
   */
  long[] getOCIHandles()
  {
    return new long[0];
  }

  /**
   * The statement for a text, bytes, map, stream or object message, for the
   * database version
   */
  OracleCallableStatement getEnqueueStmt(Message msg) throws JMSException
  {
    short version = getDBVersion();
    String sql = null;

    if (msg instanceof AQjmsTextMessage)
      sql = AQjmsInterOp.getEnquTextMsgStmtByVersion(version);
    else if (msg instanceof AQjmsBytesMessage)
      sql = AQjmsInterOp.getEnquBytesMsgStmtByVersion(version);
    else if (msg instanceof AQjmsMapMessage)
      sql = AQjmsInterOp.getEnquMapMsgStmtByVersion(version);
    else if (msg instanceof AQjmsStreamMessage)
      sql = AQjmsInterOp.getEnquStreamMsgStmtByVersion(version);
    else if (msg instanceof AQjmsObjectMessage)
      sql = AQjmsInterOp.getEnquObjectMsgStmtByVersion(version);
    else
      AQjmsError.throwEx(122, "no enqueue statement for " +
                         msg.getClass().getName());

    return getStmt(sql);
  }

  OracleCallableStatement getAdtStmt() throws JMSException
  {
    return getStmt(AQjmsInterOp.getEnquAdtStmtByVersion(getDBVersion()));
  }

  OracleCallableStatement getAdtNoRecplStmt() throws JMSException
  {
    return getStmt(AQjmsInterOp.getEnquAdtNoRecplStmtByVersion(getDBVersion()));
  }

  /**
   * The array enqueue statement; one statement serves every payload type
   */
  OracleCallableStatement getArrayEnqueueStmt(String adtType)
    throws JMSException
  {
    return getStmt(ARRAY_ENQUEUE_STMT);
  }

  OracleCallableStatement getDequeueStmt() throws JMSException
  {
    return getStmt(AQjmsInterOp.getDequeueStmtByVersion(getDBVersion()));
  }

  /**
   * The prepared statement of a text, made once; a statement that was
   * closed is made again
   */
  private OracleCallableStatement getStmt(String sql) throws JMSException
  {
    checkClosed("getStmt");
    OracleCallableStatement stmt = (OracleCallableStatement)stmt_cache.get(sql);

    try
    {
      if (stmt == null || stmt.isClosed())
      {
        stmt = (OracleCallableStatement)getDBConnection().prepareCall(sql);
        stmt_cache.put(sql, stmt);
      }
    }
    catch (SQLException se)
    {
      throw new AQjmsException(se);
    }
    return stmt;
  }

  /**
   * Closes a statement that failed and forgets it
   */
  void destroyStmt(Statement stmt)
  {
    stmt_cache.values().remove(stmt);
    try
    {
      stmt.close();
    }
    catch (SQLException se)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.destroyStmt", se);
    }
  }

  /**
   * True in a transacted session or a global transaction; otherwise each
   * operation commits its own work
   */
  boolean isInTransaction(boolean recheck) throws JMSException
  {
    return transacted || xa_handler.inGlobalTrans(recheck);
  }

  /**
   * Commits the work of an operation of a session that is not in a
   * transaction
   */
  void forceCommit() throws JMSException
  {
    try
    {
      getDBConnection().commit();
    }
    catch (SQLException se)
    {
      throw new AQjmsException(se);
    }
  }

  boolean isTransacted()
  {
    return transacted;
  }

  /**
   * Restarts the consumers after the transaction ended, so that messages
   * given back are seen again
   */
  void restartConsumers()
  {
    Object[] kids = children.toArray();
    for (int i = 0; i < kids.length; i++)
      if (kids[i] instanceof AQjmsConsumer)
        ((AQjmsConsumer)kids[i]).restart();
  }

  /*===================================================================
   *  Destinations
   *====================================================================*/

  public Queue getQueue(String owner, String name) throws JMSException
  {
    AQjmsDestination dest = lookupDestination(owner, name);
    if (dest.isTopic())
      AQjmsError.throwInvalidDestEx(130);
    return dest;
  }

  public Topic getTopic(String owner, String name) throws JMSException
  {
    AQjmsDestination dest = lookupDestination(owner, name);
    if (dest.isQueue())
      AQjmsError.throwInvalidDestEx(142);
    return dest;
  }

  /**
   * The queue of that owner (the connection's user if null) and name, as
   * the database knows it
   */
  private AQjmsDestination lookupDestination(String owner, String name)
    throws JMSException
  {
    checkClosed("getDestination");
    if (name == null)
      AQjmsError.throwEx(134);
    if (owner == null)
      owner = jms_conn.getUserName();
    owner = owner.toUpperCase();
    name = name.toUpperCase();

    AQjmsDestination dest = null;
    try
    {
      PreparedStatement stmt = getDBConnection().prepareStatement(QUEUE_QUERY);
      try
      {
        stmt.setString(1, owner);
        stmt.setString(2, name);
        ResultSet rs = stmt.executeQuery();
        if (rs.next())
          dest = new AQjmsDestination(owner, name, rs.getString(1),
                                      rs.getString(2),
                                      "MULTIPLE".equalsIgnoreCase(rs.getString(3)));
        rs.close();
      }
      finally
      {
        stmt.close();
      }
    }
    catch (SQLException se)
    {
      throw new AQjmsException(se);
    }

    if (dest == null)
      AQjmsError.throwEx(190, owner + "." + name);
    return dest;
  }

  /**
   * "OWNER.NAME", or "NAME" of the connection's user
   */
  public Queue createQueue(String queueName) throws JMSException
  {
    int dot = queueName.indexOf('.');
    return (dot < 0) ? getQueue(null, queueName)
                     : getQueue(queueName.substring(0, dot), queueName.substring(dot + 1));
  }

  public Topic createTopic(String topicName) throws JMSException
  {
    int dot = topicName.indexOf('.');
    return (dot < 0) ? getTopic(null, topicName)
                     : getTopic(topicName.substring(0, dot), topicName.substring(dot + 1));
  }

  public TemporaryQueue createTemporaryQueue() throws JMSException
  {
    AQjmsError.throwEx(102, "createTemporaryQueue");
    return null;
  }

  public TemporaryTopic createTemporaryTopic() throws JMSException
  {
    AQjmsError.throwEx(102, "createTemporaryTopic");
    return null;
  }

  /*===================================================================
   *  Messages
   *====================================================================*/

  public Message createMessage() throws JMSException
  {
    checkClosed("createMessage");
    return new AQjmsMessage(this, false);
  }

  public TextMessage createTextMessage() throws JMSException
  {
    checkClosed("createTextMessage");
    return new AQjmsTextMessage(this);
  }

  public TextMessage createTextMessage(String text) throws JMSException
  {
    TextMessage msg = createTextMessage();
    msg.setText(text);
    return msg;
  }

  public BytesMessage createBytesMessage() throws JMSException
  {
    checkClosed("createBytesMessage");
    return new AQjmsBytesMessage(this);
  }

  public MapMessage createMapMessage() throws JMSException
  {
    checkClosed("createMapMessage");
    return new AQjmsMapMessage(this);
  }

  public StreamMessage createStreamMessage() throws JMSException
  {
    checkClosed("createStreamMessage");
    return new AQjmsStreamMessage(this);
  }

  public ObjectMessage createObjectMessage() throws JMSException
  {
    checkClosed("createObjectMessage");
    return new AQjmsObjectMessage(this);
  }

  public ObjectMessage createObjectMessage(Serializable object)
    throws JMSException
  {
    ObjectMessage msg = createObjectMessage();
    msg.setObject(object);
    return msg;
  }

  /**
   * A message for a queue of a user object type
   */
  public AdtMessage createAdtMessage() throws JMSException
  {
    checkClosed("createAdtMessage");
    return new AQjmsAdtMessage(this);
  }

  /*===================================================================
   *  Producers and consumers
   *====================================================================*/

  public MessageProducer createProducer(Destination dest) throws JMSException
  {
    checkClosed("createProducer");
    return new AQjmsProducer(this, toAQjmsDestination(dest), 30);
  }

  public QueueSender createSender(Queue queue) throws JMSException
  {
    checkClosed("createSender");
    return new AQjmsProducer(this, toAQjmsDestination(queue), 10);
  }

  public TopicPublisher createPublisher(Topic topic) throws JMSException
  {
    checkClosed("createPublisher");
    return new AQjmsProducer(this, toAQjmsDestination(topic), 20);
  }

  public MessageConsumer createConsumer(Destination dest) throws JMSException
  {
    return createConsumer(dest, null, false);
  }

  public MessageConsumer createConsumer(Destination dest, String selector)
    throws JMSException
  {
    return createConsumer(dest, selector, false);
  }

  public MessageConsumer createConsumer(Destination dest, String selector,
                                        boolean noLocal)
    throws JMSException
  {
    checkClosed("createConsumer");
    return new AQjmsConsumer(this, toAQjmsDestination(dest), 30, null,
                             selector, noLocal, false);
  }

  public QueueReceiver createReceiver(Queue queue) throws JMSException
  {
    return createReceiver(queue, null);
  }

  public QueueReceiver createReceiver(Queue queue, String selector)
    throws JMSException
  {
    checkClosed("createReceiver");
    return new AQjmsConsumer(this, toAQjmsDestination(queue), 10, null,
                             selector, false, false);
  }

  public TopicSubscriber createSubscriber(Topic topic) throws JMSException
  {
    return createSubscriber(topic, null, false);
  }

  public TopicSubscriber createSubscriber(Topic topic, String selector,
                                          boolean noLocal)
    throws JMSException
  {
    checkClosed("createSubscriber");
    return new AQjmsConsumer(this, toAQjmsDestination(topic), 20, null,
                             selector, noLocal, false);
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name)
    throws JMSException
  {
    return createDurableSubscriber(topic, name, null, false);
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name,
                                                 String selector,
                                                 boolean noLocal)
    throws JMSException
  {
    checkClosed("createDurableSubscriber");
    return new AQjmsConsumer(this, toAQjmsDestination(topic), 20, name,
                             selector, noLocal, true);
  }

  /**
   * A receiver of the messages addressed to a named recipient of a topic
   */
  public TopicReceiver createTopicReceiver(Topic topic, String name,
                                           String selector)
    throws JMSException
  {
    checkClosed("createTopicReceiver");
    return new AQjmsConsumer(this, toAQjmsDestination(topic), 21, name,
                             selector, false, false);
  }

  public QueueBrowser createBrowser(Queue queue) throws JMSException
  {
    return createBrowser(queue, null);
  }

  public QueueBrowser createBrowser(Queue queue, String selector)
    throws JMSException
  {
    checkClosed("createBrowser");
    return new AQjmsQueueBrowser(this, toAQjmsDestination(queue), selector);
  }

  public void unsubscribe(String name) throws JMSException
  {
    checkClosed("unsubscribe");
    AQjmsConsumer.unsubscribe(this, name);
  }

  /**
   * A destination of this provider (error 127 otherwise); null stays null
   */
  private static AQjmsDestination toAQjmsDestination(Destination dest)
    throws JMSException
  {
    if (dest != null && !(dest instanceof AQjmsDestination))
      AQjmsError.throwInvalidDestEx(127);
    return (AQjmsDestination)dest;
  }

  /*===================================================================
   *  Transactions
   *====================================================================*/

  public boolean getTransacted() throws JMSException
  {
    checkClosed("getTransacted");
    return transacted;
  }

  public int getAcknowledgeMode() throws JMSException
  {
    checkClosed("getAcknowledgeMode");
    return ack_mode;
  }

  public void commit() throws JMSException
  {
    localCommit();
  }

  public void rollback() throws JMSException
  {
    localRollback();
  }

  /**
   * Commits the session's work. AQjmsXASession refuses commit() but its
   * emulated XA resource commits through here.
   */
  void localCommit() throws JMSException
  {
    checkClosed("commit");
    if (!transacted)
      AQjmsError.throwIllegalStateEx(227);
    forceCommit();
  }

  /**
   * Rolls the session's work back; the messages received are given back
   * and the consumers see them again
   */
  void localRollback() throws JMSException
  {
    checkClosed("rollback");
    if (!transacted)
      AQjmsError.throwIllegalStateEx(228);
    giveBack();
  }

  /**
   * Gives back the messages received and not yet acknowledged
   */
  public void recover() throws JMSException
  {
    checkClosed("recover");
    if (transacted)
      AQjmsError.throwIllegalStateEx(238);
    giveBack();
  }

  private void giveBack() throws JMSException
  {
    try
    {
      getDBConnection().rollback();
    }
    catch (SQLException se)
    {
      throw new AQjmsException(se);
    }
    restartConsumers();
  }

  public MessageListener getMessageListener() throws JMSException
  {
    checkClosed("getMessageListener");
    return msg_listener;
  }

  public void setMessageListener(MessageListener listener) throws JMSException
  {
    checkClosed("setMessageListener");
    msg_listener = listener;
  }

  /**
   * For application servers only; the session has no message listener
   * of its own to run
   */
  public void run()
  {
  }

  /**
   * The producers and consumers are closed first (AQjmsObject.close). The
   * uncommitted work of a transacted session is rolled back and the
   * database connection closed, except for the application's own
   * connection, which is neither rolled back nor closed.
   */
  protected void localClose() throws JMSException
  {
    JMSException error = null;

    Object[] stmts = stmt_cache.values().toArray();
    stmt_cache.clear();
    for (int i = 0; i < stmts.length; i++)
    {
      try
      {
        ((Statement)stmts[i]).close();
      }
      catch (SQLException se)
      {
        AQjmsOracleDebug.traceEx(3, "AQjmsSession.localClose", se);
      }
    }

    if (transacted && !gen_conn.isExternal() && gen_conn.getXAConnection() == null)
    {
      try
      {
        gen_conn.getDBConnection().rollback();
      }
      catch (SQLException se)
      {
        error = new AQjmsException(se);
      }
    }

    gen_conn.close();

    if (error != null)
      throw error;
  }
}
