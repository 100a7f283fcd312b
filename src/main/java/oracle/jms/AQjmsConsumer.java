package oracle.jms;

import java.security.SecureRandom;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.util.RepConversion;
import oracle.sql.STRUCT;

/**
    *
    * AQjmsConsumer is an implementation of the JMS `MessageConsumer`
    * and receives messages from either queues or topics (destinations). So it
    * is at once a queue receiver, a topic subscriber and a topic receiver
    * for a named recipient.
    * Type codes: 10 queue receiver, 20 topic subscriber, 21 topic receiver,
    * 30 generic consumer.
   **/
public class AQjmsConsumer extends AQjmsObject implements MessageConsumer,
 QueueReceiver, TopicSubscriber, AQjmsQueueReceiver, AQjmsTopicReceiver,
 TopicReceiver
{
  // dequeue modes
  static final int BROWSE = 1;
  static final int LOCKED = 2;
  static final int REMOVE = 3;

  // navigation modes
  static final int FIRST_MESSAGE    = 1;
  static final int NEXT_TRANSACTION = 2;
  static final int NEXT_MESSAGE     = 3;

  // wait: forever, none
  static final int WAIT_FOREVER = -1;
  static final int NO_WAIT      = 0;

  AQjmsSession      jms_sess;
  AQjmsDestination  cons_dest;
  String            cons_name;
  String            selector;
  String            deq_cond;
  boolean           no_local;
  boolean           temp_subscriber;
  boolean           xml_receive;
  int               navigation_mode;
  volatile boolean  restart_nav;
  String            transfxm;

  private static final SecureRandom name_random = new SecureRandom();

  /**
   * Creates a consumer for the given session and destination. A durable
   * subscriber makes (or alters) its subscription; a non-durable topic
   * subscriber adds a temporary subscriber that is removed on close.
   **/
  AQjmsConsumer(AQjmsSession jms_sess, AQjmsDestination dest, int type,
   String name, String selector, boolean noLocal, boolean durable)
  throws JMSException
  {
    super("Consumer", jms_sess);
    this.jms_sess  = jms_sess;
    this.cons_dest = dest;
    this.selector  = selector;
    this.no_local  = noLocal;

    // a no-local topic consumer is not given what its own connection published
    deq_cond = selector;
    if (noLocal && dest.isTopic())
      deq_cond = "(JMS_OracleConnectionID IS NULL OR JMS_OracleConnectionID <> '"
       + jms_sess.getJmsConnection().getConnectionID() + "')"
       + (selector == null ? "" : " AND (" + selector + ")");

    // dequeue the next message; the first dequeue starts at the first one
    navigation_mode = NEXT_MESSAGE;
    restart_nav     = true;

    if (durable || type == 21)
    {
      if (name == null)
        AQjmsError.throwEx(116);
      cons_name = name;
    }

    if (durable)
    {
      subscribe(jms_sess, dest, name, selector, noLocal);
      jms_sess.durable_subs.put(name, dest);
    }
    else if (type == 20 || (type == 30 && dest.isTopic()))
    {
      // a subscriber that lives as long as this consumer
      byte[] rnd = new byte[8];
      name_random.nextBytes(rnd);
      cons_name = "JMS_TSUB_" + RepConversion.bArray2String(rnd);
      changeSubscriber(jms_sess, dest, cons_name, selector, noLocal, false,
       false);
      temp_subscriber = true;
    }

    // attach the consumer to the session on which it is opened
    jms_sess.attach(this);
  }

  public synchronized Message receive() throws JMSException
  {
    checkClosed("receive");
    return dequeue(REMOVE, WAIT_FOREVER);
  }

  /**
   * Waits up to timeout milliseconds; 0 waits forever. Returns null when
   * no message came.
   **/
  public synchronized Message receive(long timeout) throws JMSException
  {
    checkClosed("receive(timeout)");
    return dequeue(REMOVE, toWait(timeout));
  }

  public synchronized Message receiveNoWait() throws JMSException
  {
    checkClosed("receiveNoWait");
    return dequeue(REMOVE, NO_WAIT);
  }

  /**
   * Returns the next message without removing it (locked: locks it until
   * the transaction ends), waiting up to timeout milliseconds; 0 waits
   * forever. Returns null when no message came.
   **/
  public synchronized Message browse(long timeout, boolean locked)
   throws JMSException
  {
    checkClosed("browse");
    return dequeue(locked ? LOCKED : BROWSE, toWait(timeout));
  }

  public synchronized Message browseNoWait(boolean locked)
   throws JMSException
  {
    checkClosed("browseNoWait");
    return dequeue(locked ? LOCKED : BROWSE, NO_WAIT);
  }

  /**
   * Marks the consumer as serving the XML front end: object messages keep
   * their serialised bytes.
   **/
  public void setXmlReceive(boolean xml_receive)
  {
    this.xml_receive = xml_receive;
  }

  public synchronized void setNavigationMode(int mode) throws JMSException
  {
    checkClosed("setNavigationMode");
    if (mode != FIRST_MESSAGE && mode != NEXT_TRANSACTION
        && mode != NEXT_MESSAGE)
      AQjmsError.throwEx(128);
    navigation_mode = mode;
  }

  public synchronized void setTransformation(String transformation)
   throws JMSException
  {
    checkClosed("setTransformation");
    transfxm = transformation;
  }

  public String getMessageSelector() throws JMSException
  {
    checkClosed("getMessageSelector");
    return selector;
  }

  public MessageListener getMessageListener() throws JMSException
  {
    checkClosed("getMessageListener");
    return null;
  }

  /**
   * Asynchronous delivery is not offered.
   **/
  public void setMessageListener(MessageListener listener)
   throws JMSException
  {
    checkClosed("setMessageListener");
    AQjmsError.throwEx(102, "setMessageListener");
  }

  public Queue getQueue() throws JMSException
  {
    checkClosed("getQueue");
    if (!cons_dest.isQueue())
      AQjmsError.throwEx(107, "TopicSubscriber");
    return cons_dest;
  }

  public Topic getTopic() throws JMSException
  {
    checkClosed("getTopic");
    if (!cons_dest.isTopic())
      AQjmsError.throwEx(107, "QueueReceiver");
    return cons_dest;
  }

  public boolean getNoLocal() throws JMSException
  {
    checkClosed("getNoLocal");
    return no_local;
  }

  /**
   * The next dequeue starts again at the first message (after a rollback
   * or the end of a transaction branch).
   **/
  void restart()
  {
    restart_nav = true;
  }

  /**
   * Removes the temporary subscriber of a non-durable subscriber.
   **/
  protected void localClose() throws JMSException
  {
    try
    {
      if (temp_subscriber)
      {
        temp_subscriber = false;
        changeSubscriber(jms_sess, cons_dest, cons_name, null, false, false,
         true);
      }
    }
    finally
    {
      jms_sess = null;
    }
  }

  /**
   * Removes the durable subscription name of the topic of a durable
   * subscriber made by this session under that name.
   **/
  static void unsubscribe(AQjmsSession sess, String name) throws JMSException
  {
    if (name == null)
      AQjmsError.throwEx(116);
    AQjmsDestination topic = (AQjmsDestination) sess.durable_subs.get(name);
    if (topic == null)
      AQjmsError.throwEx(235);
    changeSubscriber(sess, topic, name, null, false, false, true);
    sess.durable_subs.remove(name);
  }

  /**
   * The dequeue of this consumer, with its name, selector, navigation
   * and transformation.
   **/
  private Message dequeue(int deq_mode, int wait) throws JMSException
  {
    // a stopped connection delivers nothing until it is started
    if (!jms_sess.getJmsConnection().waitForStart(wait))
      return null;
    int navigation = (restart_nav ? FIRST_MESSAGE : navigation_mode);
    restart_nav = false;
    Message msg = dequeue(jms_sess, cons_dest, cons_name, deq_cond,
     deq_mode, navigation, wait, transfxm, xml_receive);
    // at the end of the messages, the next dequeue looks from the first one
    if (msg == null)
      restart_nav = true;
    return msg;
  }

  /**
   * Dequeues one message with the dequeue statement of the session. The
   * selector goes into the dequeue condition. Returns null when there is
   * no message (error 25228). A removing dequeue outside a transaction is
   * committed at once, unless the client acknowledges it.
   **/
  static Message dequeue(AQjmsSession sess, AQjmsDestination dest,
   String cons_name, String selector, int deq_mode, int navigation,
   int wait, String transformation, boolean xml_receive)
   throws JMSException
  {
    OracleCallableStatement stmt = null;
    AQjmsMessage msg = null;

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.dequeue", "entry");
    try
    {
      stmt = sess.getDequeueStmt();

      stmt.setString(1, dest.getCompleteName());
      if (cons_name == null)
        stmt.setNull(2, Types.STRUCT, "SYS.AQ$_AGENT");
      else
        stmt.setObject(2, new STRUCT("SYS.AQ$_AGENT",
         new Object[] { cons_name, null, Integer.valueOf(0) }));
      stmt.setNull(3, Types.VARBINARY);
      stmt.setNull(4, Types.VARCHAR);
      stmt.setInt(5, deq_mode);
      stmt.setInt(6, navigation);
      stmt.setInt(7, 2);
      stmt.setInt(8, wait);
      stmt.registerOutParameter(9, Types.TIMESTAMP);
      stmt.registerOutParameter(10, Types.INTEGER);
      stmt.registerOutParameter(11, Types.BINARY);
      stmt.registerOutParameter(12, Types.VARCHAR);
      stmt.registerOutParameter(13, Types.INTEGER);
      stmt.registerOutParameter(14, Types.INTEGER);
      stmt.registerOutParameter(15, Types.INTEGER);
      stmt.registerOutParameter(16, Types.INTEGER);
      stmt.registerOutParameter(17, Types.VARCHAR);
      stmt.registerOutParameter(18, Types.ARRAY, "SYS.AQ$_RECIPIENTS");
      stmt.registerOutParameter(19, Types.VARCHAR);
      stmt.registerOutParameter(20, Types.VARCHAR);
      stmt.registerOutParameter(21, Types.INTEGER);
      stmt.registerOutParameter(22, Types.BINARY);
      stmt.setInt(23, 1);
      stmt.registerOutParameter(24, Types.BINARY);
      stmt.registerOutParameter(25, Types.STRUCT, dest.getAdtType());
      if (selector == null)
        stmt.setNull(26, Types.VARCHAR);
      else
        stmt.setString(26, selector);
      stmt.setNull(27, Types.STRUCT, "SYS.AQ$_SIG_PROP");
      stmt.registerOutParameter(28, Types.STRUCT, "SYS.AQ$_SIG_PROP");
      if (transformation == null)
        stmt.setNull(29, Types.VARCHAR);
      else
        stmt.setString(29, transformation);
      // persistent and buffered messages
      stmt.setInt(30, 3);
      stmt.registerOutParameter(31, Types.INTEGER);

      try
      {
        stmt.execute();
      }
      catch (SQLException e)
      {
        if (e.getErrorCode() == 25228)
        {
          AQjmsOracleDebug.trace(4, "AQjmsConsumer.dequeue", "no message");
          return null;
        }
        throw e;
      }

      msg = buildMessage(sess, dest, stmt.getObject(25), xml_receive);

      String sender_name = stmt.getString(19);
      AQjmsAgent sender = null;
      if (sender_name != null)
        sender = new AQjmsAgent(sender_name, stmt.getString(20),
         stmt.getInt(21));

      Timestamp enq_time = stmt.getTimestamp(9);
      long enq_ms = (enq_time == null ? 0L : enq_time.getTime());
      int delay = stmt.getInt(14);
      int expiration = stmt.getInt(15);

      // JMSExpiration: the expiration counts from when the message is ready
      msg.setReceivedHeaders(stmt.getBytes(11), stmt.getString(12),
       stmt.getInt(13), enq_ms,
       (expiration > 0 ? enq_ms + (delay + expiration) * 1000L : 0L),
       delay, stmt.getInt(16), sender, stmt.getString(17),
       dest, stmt.getInt(31));
    }
    catch (SQLException e)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.dequeue", e);
      sess.destroyStmt(stmt);
      throw new AQjmsException(e);
    }

    if (deq_mode == REMOVE
        && sess.getAcknowledgeMode() != Session.CLIENT_ACKNOWLEDGE
        && !sess.isInTransaction(true))
      sess.forceCommit();

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.dequeue", "exit");
    return msg;
  }

  /**
   * Builds the received message from the user data of the destination's
   * payload type.
   **/
  static AQjmsMessage buildMessage(AQjmsSession sess, AQjmsDestination dest,
   Object user_data, boolean xml_receive) throws JMSException, SQLException
  {
    String adt = dest.getAdtType();
    STRUCT st = (STRUCT) user_data;

    if ("SYS.AQ$_JMS_TEXT_MESSAGE".equalsIgnoreCase(adt))
      return new AQjmsTextMessage(sess, (AQjmsTextMessage_C)
       AQjmsTextMessage_C.getFactory().create(st, Types.STRUCT));
    if ("SYS.AQ$_JMS_BYTES_MESSAGE".equalsIgnoreCase(adt))
      return new AQjmsBytesMessage(sess, (AQjmsBytesMessage_C)
       AQjmsBytesMessage_C.getFactory().create(st, Types.STRUCT));
    if ("SYS.AQ$_JMS_MAP_MESSAGE".equalsIgnoreCase(adt))
      return new AQjmsMapMessage(sess, (AQjmsMapMessage_C)
       AQjmsMapMessage_C.getFactory().create(st, Types.STRUCT));
    if ("SYS.AQ$_JMS_STREAM_MESSAGE".equalsIgnoreCase(adt))
      return new AQjmsStreamMessage(sess, (AQjmsStreamMessage_C)
       AQjmsStreamMessage_C.getFactory().create(st, Types.STRUCT));
    if ("SYS.AQ$_JMS_OBJECT_MESSAGE".equalsIgnoreCase(adt))
      return new AQjmsObjectMessage(sess, (AQjmsObjectMessage_C)
       AQjmsObjectMessage_C.getFactory().create(st, Types.STRUCT),
       xml_receive);
    if ("SYS.AQ$_JMS_MESSAGE".equalsIgnoreCase(adt))
    {
      AQjmsGenMessage_C gen = (AQjmsGenMessage_C)
       AQjmsGenMessage_C.getFactory().create(st, Types.STRUCT);
      // MESSAGE_TYPE: 0 text, 1 bytes, 2 stream, 3 map, 4 object
      switch (((Number) st.getAttributes()[2]).intValue())
      {
        case 0: return new AQjmsTextMessage(sess, gen);
        case 1: return new AQjmsBytesMessage(sess, gen);
        case 2: return new AQjmsStreamMessage(sess, gen);
        case 3: return new AQjmsMapMessage(sess, gen);
        case 4: return new AQjmsObjectMessage(sess, gen);
        default: AQjmsError.throwEx(129);
      }
    }
    // a user object type: the payload is the object itself
    return new AQjmsAdtMessage(sess, user_data);
  }

  /**
   * Makes the subscription of a durable subscriber, or alters it when it
   * exists with another selector or no-local flag.
   **/
  static void subscribe(AQjmsSession sess, AQjmsDestination topic,
   String name, String selector, boolean noLocal) throws JMSException
  {
    CallableStatement stmt = null;
    boolean exists = false;
    boolean same = false;
    try
    {
      stmt = sess.getDBConnection().prepareCall(
       AQjmsInterOp.getCheckStmtByVersion(sess.getDBVersion()));
      stmt.setString(1, topic.getCompleteName());
      stmt.setString(2, name);
      stmt.setNull(3, Types.VARCHAR);
      stmt.setInt(4, 0);
      stmt.registerOutParameter(5, Types.INTEGER);
      stmt.registerOutParameter(6, Types.VARCHAR);
      stmt.registerOutParameter(7, Types.VARCHAR);
      stmt.registerOutParameter(8, Types.INTEGER);
      stmt.registerOutParameter(9, Types.INTEGER);
      stmt.execute();
      exists = (stmt.getInt(5) == 1);
      if (exists)
      {
        String old_selector = stmt.getString(6);
        same = (selector == null ? old_selector == null
                : selector.equals(old_selector))
               && ((stmt.getInt(8) == 1) == noLocal);
      }
    }
    catch (SQLException e)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.subscribe", e);
      throw new AQjmsException(e);
    }
    finally
    {
      closeStmt(stmt);
    }

    if (!exists || !same)
      changeSubscriber(sess, topic, name, selector, noLocal, exists, false);
  }

  /**
   * Adds (or, with alter, alters) the subscriber name of the topic; with
   * remove, removes it with its messages.
   **/
  static void changeSubscriber(AQjmsSession sess, AQjmsDestination topic,
   String name, String selector, boolean noLocal, boolean alter,
   boolean remove) throws JMSException
  {
    CallableStatement stmt = null;
    try
    {
      Connection db_conn = sess.getDBConnection();
      short version = sess.getDBVersion();
      stmt = db_conn.prepareCall(remove
       ? AQjmsInterOp.getRemoveSubStmtByVersion(version)
       : alter ? AQjmsInterOp.getAlterSubStmtByVersion(version)
       : AQjmsInterOp.getAddSubStmtByVersion(version));
      stmt.setString(1, topic.getCompleteName());
      stmt.setObject(2, new STRUCT("SYS.AQ$_AGENT",
       new Object[] { name, null, Integer.valueOf(0) }));
      if (remove)
        stmt.setInt(3, 0);
      else
      {
        if (selector == null)
          stmt.setNull(3, Types.VARCHAR);
        else
          stmt.setString(3, selector);
        stmt.setNull(4, Types.VARCHAR);
        stmt.setInt(5, noLocal ? 1 : 0);
      }
      stmt.execute();
      if (!sess.isInTransaction(true))
        db_conn.commit();
    }
    catch (SQLException e)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.changeSubscriber", e);
      throw new AQjmsException(e);
    }
    finally
    {
      closeStmt(stmt);
    }
  }

  private static void closeStmt(CallableStatement stmt)
  {
    try
    {
      if (stmt != null)
        stmt.close();
    }
    catch (SQLException e)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.closeStmt", e);
    }
  }

  /**
   * A JMS timeout in milliseconds as a dequeue wait in seconds: 0 waits
   * forever, a part of a second counts as a second.
   **/
  private static int toWait(long timeout)
  {
    if (timeout == 0)
      return WAIT_FOREVER;
    if (timeout < 0)
      return NO_WAIT;
    return (int) Math.min(Integer.MAX_VALUE, (timeout + 999) / 1000);
  }
}
