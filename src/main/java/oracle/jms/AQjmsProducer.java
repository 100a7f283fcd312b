/*
 * Sends JMS messages to database-backed queues and topics, either one at a time or as an array.
 * Every public send, publish, buffer and bulk entry point resolves a destination, either the
 * argument or prod_dest from construction, and passes it to enqueue for one message or bulkEnqueue
 * for an array, with type 10 for queue sends and 20 for topic publishes. Both paths turn foreign
 * or header-only messages into session message classes, check the body class against the
 * destination's ADT type, stamp properties and the timestamp, and bind a callable statement
 * (enqueue may instead call native ocienq). They then set the returned message ID and JMS headers
 * and copy them back onto the caller's original message when a converted copy was sent. The
 * producer defaults (delivery mode, priority, time to live, transformation) are shared state read
 * by overloads without explicit values, and localClose nulls jms_sess, which isProducerClosed then
 * reports.
 */
package oracle.jms;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

import oracle.AQ.AQOracleAgent;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

/**
    *
    * AQjmsProducer is an implementation of the JMS `MessageProducer`
    * and can send messages to either topics or queues (destinations). So it
    * implements the `AQjmsQueueSender` and `AQjmsTopicPublisher` interfaces.
   **/
public class AQjmsProducer extends AQjmsObject implements AQjmsQueueSender,
 AQjmsTopicPublisher
{
  /**
   * Session that owns this producer; it supplies the database connection, the prepared statements,
   * the transaction state and the commit. localClose sets it to null, and isProducerClosed treats
   * null as closed.
   */
  AQjmsSession      jms_sess;
  /**
   * Destination fixed at construction, possibly null. It is used whenever a call passes no
   * destination, and when it is set, send(Destination, Message) refuses to run.
   */
  AQjmsDestination      prod_dest;
  /**
   * Producer kind code checked by the default-destination entry points: getQueue needs 10,
   * getTopic and the publish(Message...) overloads need 20, and send(Message...) and
   * bulkSend(Message[]...) accept 10 or 30.
   */
  int            type;
  boolean        msgid_disabled;
  boolean        timestamp_disabled;
  /**
   * Default priority for overloads without an explicit priority; setPriority stores the value as
   * given, and compliant sessions may convert it with toJMSPriority at enqueue time.
   */
  int            m_priority;
  /**
   * Default time to live in milliseconds; both 0 and the initial -1 mean no expiration in both
   * enqueue paths.
   */
  long           m_timetolive;
  /**
   * Default JMS delivery mode; setDeliveryMode only lets PERSISTENT or NON_PERSISTENT in, and it
   * reaches the database through deliveryModeFromJMSToAQ.
   */
  int            del_mode;
  /**
   * Connection ID read once from the session's connection at construction and stamped as
   * JMS_OracleConnectionID on every non-ADT message sent to a topic, in both single and array
   * enqueues.
   */
  private String connection_id;

  /**
   * Creates a producer for the given session and destination.
   **/
  AQjmsProducer(AQjmsSession jms_sess, AQjmsDestination dest, int type)
  throws JMSException
  {
    super("Producer", jms_sess);
    this.jms_sess  = jms_sess;
    this.prod_dest = dest;
    this.type      = type;

    /*
     * Set the default delivery mode and priority to be used
     * for this producer.  May be overriden by the send methods.
     */

    del_mode    = DeliveryMode.PERSISTENT;
    // Compliant sessions start from the JMS default priority; other sessions start from 1.
    m_priority  = (this.jms_sess.getCompliant() ? Message.DEFAULT_PRIORITY : 1);
    // -1 is treated like 0 by the enqueue paths, so a new producer sends messages that never
    // expire.
    m_timetolive = -1L;
    timestamp_disabled = false;
    msgid_disabled = false;

    // no transformation by default
    transfxm   = null;

    // connection id, set as JMS_OracleConnectionID on topic messages
    connection_id = this.jms_sess.jms_conn.getConnectionID();

    // attach the producer to the session on which it is opened
    jms_sess.attach(this);

  }

  /**
   * Publishes as NON_PERSISTENT with flow_ctrl true, so enqueue binds visibility 1 and keeps AQ
   * delivery mode 2 (NON_PERSISTENT maps to 2). The session must use temporary LOBs, or enqueue
   * fails with error 242. The closed check happens inside the internal publish.
   */
  public synchronized void bufferPublish(Topic topic, Message message, 
 int priority, long timeToLive) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bufferPublish", "entry");
    publish(topic, message, DeliveryMode.NON_PERSISTENT, priority, 
     timeToLive, null, null, true, null);

    AQjmsOracleDebug.trace(4, "AQjmsProducer.bufferPublish", "exit");
  }

  /**
   * Routes to the same buffered path for either kind of destination: NON_PERSISTENT plus flow_ctrl
   * true. A destination that is not an AQjmsDestination fails with error 127 before the cast to
   * Queue or Topic.
   */
  public synchronized void bufferSend(
   Destination dest, Message message, int priority, long timeToLive) 
     throws JMSException
  {

    AQjmsOracleDebug.trace(4, "AQjmsProducer.bufferSend", "entry");
    checkClosed("bufferSend(dest,msg,prio,ttl)");
    if (! (dest instanceof AQjmsDestination))
      AQjmsError.throwInvalidDestEx(127);
    if (((AQjmsDestination)dest).isQueue())
      send((Queue)dest, message, DeliveryMode.NON_PERSISTENT, priority,
        timeToLive, null, null, true);
    else
      publish((Topic)dest, message, DeliveryMode.NON_PERSISTENT, 
       priority, timeToLive, null, null, true, null);

    AQjmsOracleDebug.trace(4, "AQjmsProducer.bufferSend", "exit");
  }

  /**
   * Buffered queue send: the internal send resolves a null queue to prod_dest, and enqueue then
   * needs temporary LOBs because flow_ctrl is true.
   */
  public synchronized void bufferSend(Queue queue, Message message,
   int priority, long timeToLive) throws JMSException
  {

    AQjmsOracleDebug.trace(4, "AQjmsProducer.bufferSend", "entry");
    checkClosed("send(q,msg,prio,ttl)");
    send(queue, message, DeliveryMode.NON_PERSISTENT, priority, 
     timeToLive, null, null, true);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bufferSend", "exit");
  }


  /**
   * Internal. bulk enqueue of the array of messages
   */
  synchronized void bulkEnqueue(AQjmsDestination dest, int type, 
   Message[] messages, int[] deliveryModes, int[] priorities, long[] timeToLive, 
          Integer seq_dev, byte[] rel_msgid, boolean flow_ctrl, 
                                AQjmsAgent recp[][])
    throws JMSException
  {
    // Declared outside the try so the SQLException handler can hand the statement back to the
    // session for destruction.
    OracleCallableStatement stmt     = null;
    // One timestamp shared by the whole batch: every message gets the same JMSTimestamp, and every
    // JMSExpiration is computed from it.
    Date            date     = null;
    Hashtable       map      = null;
    ARRAY           message_arr = null;
    oracle.jms.AQjmsArrayErrorInfo[] errinfo = null;
    ARRAY           msgIDs  = null;
    AQjmsArrayErrors arrayErrors = null;
    AQjmsException  excep = null;
    // The caller's array itself is overwritten with converted messages below. This copy keeps the
    // originals, so that after the database call their headers can be updated from the messages
    // actually sent.
    Message []messages_copy = null;
    Connection      sqlcnx = null;
    
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkEnqueue", "entry");

    try
    {
      // A null destination is rejected before any connection work; the thrown error is caught by
      // the generic handler below and reported as error 204.
      if (dest == null)
        AQjmsError.throwEx(127);

      // precreate date object
      date = new Date();

      // get the connection
      AQjmsConnection jms_conn = jms_sess.getJmsConnection();

      dest.getAdtType().equalsIgnoreCase("SYS.ANYDATA");
      boolean anydata = false;
      boolean gen_msg_support = false;

      // Full queue name bound as parameter 1 of the array enqueue statement.
      String q_name = dest.getCompleteName();
      
      AQjmsOracleDebug.trace(5, "AQjmsProducer.bulkEnqueue", 
       "q_name: "+q_name);

      try
      {
        // The connection's type map is fetched so ADT-to-class entries can be added below. Any
        // failure while getting the connection or the map becomes error 112.
        sqlcnx = jms_sess.getDBConnection();
        map = (Hashtable)((OracleConnection)sqlcnx).getTypeMap();
      }
      catch (Exception ex)
      {
        AQjmsError.throwEx(112);
      }

      "SYS.AQ$_JMS_MESSAGE".equalsIgnoreCase(dest.getAdtType());

      // A null array fails with error 133. The per-element null check comes later, in the
      // conversion loop.
      if (messages == null)
        AQjmsError.throwEx(133);
      // Null per-message arrays are replaced by arrays filled with the producer defaults, so the
      // later loops can index deliveryModes[i], priorities[i] and timeToLive[i] freely. A caller
      // array shorter than messages causes an index error, which the generic catch reports as
      // error 204.
      if (deliveryModes == null)
      {
        deliveryModes = new int[messages.length];
        for (int i=0; i<messages.length; i++)
          deliveryModes[i] = del_mode;
      }
      if (priorities == null)
      {
        priorities = new int[messages.length];
        for (int i=0; i<messages.length; i++)
          priorities[i] = m_priority;
      }
      if (timeToLive == null)
      {
        timeToLive = new long[messages.length];
        for (int i=0; i<messages.length; i++)
          timeToLive[i] = m_timetolive;
      }

      // ADT type used by every message in the batch to choose its header-only conversion.
      String adttype = dest.getAdtType();

      // keep the original messages so that their headers can be updated
      // after the enqueue
      messages_copy = new Message[messages.length];
      int index=0;
      // First pass, before anything is sent. A null element fails with 133, foreign messages
      // become session messages, header-only ones get a body class matching the ADT type, and
      // checkMessageType rejects mismatches. gen_msg_support is false here, so a
      // SYS.AQ$_JMS_MESSAGE destination accepts typed bodies only when the session reports generic
      // message support.
      for (index=0; index<messages.length; index++)
      {
        if (messages[index] == null)
          AQjmsError.throwEx(133);
        
        messages_copy[index] = messages[index];

        // Convert the message body in the given message to equivalent JMS
        // message. The message should convert itself by calling the
        // appropriate method on the session.
        messages[index] = convertForeignMessage(jms_sess, 
         messages[index]);
        messages[index] = convertHeaderMessage(messages[index], adttype);
        // check whether message type is the same as that defined for
        // the queue
        checkMessageType(dest, messages[index], gen_msg_support);
      }

      // Second pass stamps the properties that enqueue also sets for single messages, so the batch
      // and single paths write the same system properties.
      for (index=0; index<messages.length; index++)
      {
        // header only processing
        if (((AQjmsMessage)messages[index]).isHeaderOnly())
          ((AQjmsMessage)messages[index]).setStringProperty2("JMS_OracleHeaderOnly", "yes");

        // delivery mode processing
        if (!(messages[index] instanceof AQjmsAdtMessage))
          ((AQjmsMessage)messages[index]).setStringProperty2("JMS_OracleDeliveryMode",
                                                     String.valueOf(deliveryModes[index]));

        // timestamp processing
        messages[index].setJMSTimestamp(date.getTime());

        // Only topic destinations get the connection ID, and ADT messages never do because they
        // carry no JMS property list.
        if (dest.isTopic() && !(messages[index] instanceof AQjmsAdtMessage))
          ((AQjmsMessage)messages[index]).setStringProperty2("JMS_OracleConnectionID",
                                                     connection_id);
      }
      // create an array of oracle payload to be populated generally here.
      ARRAY oraclePayload_arr = convertToORADATAArray(messages, dest,
       jms_conn, sqlcnx);
      // create an array of message properties to be populated generally here.
      message_arr = convertToMessagePropertyArray(messages, deliveryModes, priorities, timeToLive, recp, sqlcnx);
      
      // The array enqueue statement is bound and executed only inside this branch; the statement
      // is chosen by the destination's ADT type.
      if (!anydata)
      {
        // Maps database object type names to Java classes, so objects the driver builds for these
        // types, such as the error entries in the output array, come back as these classes. A
        // missing class raises ClassNotFoundException, which becomes error 146.
        map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
        map.put("SYS.AQ$_SIG_PROP", Class.forName("oracle.jms.AQjmsSignature"));
        map.put("SYS.AQ$_RECIPIENTS", Class.forName("oracle.jms.AQjmsRecipients"));
        map.put("SYS.AQ$_MESSAGE_PROPERTY" ,Class.forName("oracle.jms.AQjmsMessageProperty"));
        map.put("SYS.AQ$_JMS_ARRAY_ERROR_INFO" ,Class.forName("oracle.jms.AQjmsArrayErrorInfo"));

        // Bind layout of the array enqueue: 1 is the queue name, 2 the payload array, 3 the
        // message count, 4 the property array, 5 the constant 2, 6 the relative message id, 7 the
        // sequence deviation and 8 the transformation; 9 to 11 are outputs.
        stmt = jms_sess.getArrayEnqueueStmt(dest.getAdtType());
        stmt.setString(1, q_name);
        stmt.setObject(2, oraclePayload_arr, Types.ARRAY);
        stmt.setObject(3, new Integer(messages.length), Types.INTEGER);
        stmt.setObject(4, message_arr, Types.ARRAY);
        stmt.setObject(5, new Integer(2), Types.INTEGER);

        // A sequence deviation, when given, must be 2 or 3, or the batch fails with error 154.
        // Only then are parameters 7 and 6 bound, with the relative message ID or NULL. Without a
        // deviation, both are bound as NULL.
        if (seq_dev != null)
        {
          if (seq_dev.intValue() != 2 &&
              seq_dev.intValue() != 3)
            AQjmsError.throwEx(154);
          else
          {
            stmt.setObject(7, seq_dev, Types.INTEGER);
            AQjmsOracleDebug.trace(5, "AQjmsProducer.bulkEnqueue", 
                                   "seq_dev: "+seq_dev);

            if (rel_msgid != null)
            {
              stmt.setObject(6, rel_msgid, Types.BINARY);
            }
            else
            {
              stmt.setNull(6, Types.BINARY);
            }
          }

        }
        else
        {
          stmt.setNull(7, Types.INTEGER);
          stmt.setNull(6, Types.BINARY);
        }
        // A null transformation is bound as SQL NULL.
        stmt.setString(8, transfxm);

        // Outputs: 9 returns one raw message ID per message, 10 the per-position error entries, 11
        // an integer this method does not read.
        stmt.registerOutParameter(9, Types.ARRAY, "SYS.AQ$_JMS_ARRAY_MSGIDS");
        stmt.registerOutParameter(10, Types.ARRAY, "SYS.AQ$_JMS_ARRAY_ERRORS");
        stmt.registerOutParameter(11, Types.INTEGER);

        // send the enque request; jms_msgid set within the loop.
        stmt.executeQuery();

        // Parameter 9 is the array of message IDs that the loop below indexes by message position.
        msgIDs      = stmt.getARRAY(9);
        // When no errors come back, arrayErrors is null and errinfo stays null, so every message
        // takes its ID from raw_msgids.
        arrayErrors = (AQjmsArrayErrors)stmt.getORAData(10,
                                                      AQjmsArrayErrors.getORADataFactory());
        if (arrayErrors != null)
          errinfo  = arrayErrors.getArray();

        // Populate Message Id's in the Message objects.
        byte [][]raw_msgids = (byte [][])msgIDs.getArray();
        // With no error array, every message gets its ID. Otherwise a message with an error entry
        // gets no ID and adds an exception built around the previous one. For example, errors at
        // positions 1 and 3 give one exception for position 3 that wraps the one for position 1.
        for (int i = 0; i < messages.length; i++)
        {
          if (errinfo == null)
            ((AQjmsMessage)messages[i]).setJMSMessageID(raw_msgids[i]);
          else
          {
            if (errinfo[i] != null)
            {
              if (excep == null)
              {
                excep =  
                  new AQjmsException("Array enqueue error at position "+errinfo[i].getErrorPosition()+ " with message "+ errinfo[i].getErrorMsg(), 207);
              }
              else
              {
                excep = 
                  new AQjmsException("Array enqueue error at position "+errinfo[i].getErrorPosition()+ " with message "+ errinfo[i].getErrorMsg(), 207, excep);
              }
            }
            else
              ((AQjmsMessage)messages[i]).setJMSMessageID(raw_msgids[i]);
          }
          
          // Destination, delivery mode, expiration and priority are set for every position,
          // including positions that reported an error.
          Message msg = messages[i];

          msg.setJMSDestination(dest);
          msg.setJMSDeliveryMode(deliveryModes[i]);
          // A time to live of 0 or -1 gives JMSExpiration 0. Otherwise the full millisecond value
          // is added to the batch time, for example 1,000,000 + 2,500 = 1,002,500, whereas the
          // property array holds whole seconds.
          if ((timeToLive[i] == 0) ||
              (timeToLive[i] == -1))
            msg.setJMSExpiration(0);
          else
            msg.setJMSExpiration(date.getTime() + timeToLive[i]);

          msg.setJMSPriority(priorities[i]);
        }

        // Outside a transaction, forceCommit runs before the chained array exception is thrown, so
        // the commit is reached even when some positions failed.
        if (!jms_sess.isInTransaction(true))
        {
          // commit now
          jms_sess.forceCommit();
        }

        // The array errors, chained, are raised once every message has been handled.
        if (errinfo != null && excep != null)
          throw excep;
      }
    }
    catch (SQLException ex)
    {
      // The statement is destroyed through the session. A failure while destroying is only traced,
      // so the original SQL error is the one that gets reported.
      try
      {
        if (stmt != null)
        {
          jms_sess.destroyStmt(stmt);
        }
      }
      catch (Exception ex1)
      {
        AQjmsOracleDebug.traceEx(5, "AQjmsProducer.enqueue-ex2", ex1);
      }

      AQjmsOracleDebug.traceEx(3, "AQjmsProducer.enqueue-ex3", ex);

      // An SQL error with code 24033 is swallowed after tracing; every other code is rethrown
      // wrapped in AQjmsException.
      if (ex.getErrorCode() != 24033)
        throw new AQjmsException(ex);
    }
    catch (ClassNotFoundException ex)
    {
      // Raised when a class named in the type map cannot be loaded.
      AQjmsError.throwEx(146, ex);
    }
    catch (Exception ex)
    {
      // Any other failure, including JMS errors thrown inside the try, is reported as error 204
      // with the cause attached.
      AQjmsError.throwEx(204, ex);
    }

    // Runs after normal completion or a swallowed 24033 error. For each position whose message was
    // replaced during conversion, the sent copy's headers (ID, destination, expiration, priority
    // and others) are copied onto the caller's original message.
    for (int i=0; i<messages.length; i++)
    {
      if (messages_copy[i] != messages[i])
      {
        // the message we got back was a conversion of the original message,
        // so set the header fields of the original message to the header of
        // the message that was sent to the backend
        convertHeaders(messages_copy[i], messages[i]);
      }
    }
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkEnqueue", "exit");
  }

  /**
   * Resolves the topic the same way as the single-message publish, then calls bulkEnqueue with
   * type 20. recp holds one recipient list per message and may be null.
   */
  synchronized void bulkPublish(Topic topic, Message[] messages,
                            int[] deliveryModes, int[] priorities, long[] timeToLive,
                            Integer seq_dev, byte[] rel_msgid, boolean flow_ctrl,
                                AQjmsAgent recp[][]) throws JMSException
  {
    AQjmsDestination jms_dest = null;
 
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkPublish-5", "entry");
    checkClosed("bulkPublish(t,msg,mode,prio,ttl,seq..)");
    // A null array fails here with 133; null elements are caught later in bulkEnqueue's first
    // loop.
    if (messages == null)
      AQjmsError.throwEx(133);

    if (topic == null)
    {
      if (prod_dest == null || prod_dest.getTopicName()==null)
        AQjmsError.throwInvalidDestEx(166);
      jms_dest = prod_dest;
    }
    else
    {
      if (topic instanceof AQjmsDestination)
      {
        AQjmsOracleDebug.trace(5, "AQjmsProducer.publish", "topic: "
          + ((AQjmsDestination)topic).getCompleteName());
        jms_dest = (AQjmsDestination)topic;
      }
      else
      {
        AQjmsError.throwInvalidDestEx(166);
      }
    }

    // flow_ctrl is passed through but bulkEnqueue does not bind any visibility from it.
    bulkEnqueue(jms_dest, 20, messages, deliveryModes, priorities, timeToLive, seq_dev, rel_msgid, flow_ctrl, recp);

    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-5", "exit");

  }

  /**
   * BulkSend messages to Destination either as queue or topic.
   */
  public void bulkSend(Destination dest, Message[] messages)
                 throws JMSException
  {
    // Routes by destination kind with null per-message arrays, so bulkEnqueue fills in the
    // producer defaults. Queues go through bulkSend(Queue...), and topics through bulkPublish
    // without recipient lists.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkSend-3", "entry");
    checkClosed("bulkSend(dest,msg)");
    if (! (dest instanceof AQjmsDestination))
      AQjmsError.throwInvalidDestEx(127);
    if (((AQjmsDestination)dest).isQueue())
      bulkSend((Queue)dest, messages, null, null, null, null, null, false);
    else
      bulkPublish((Topic)dest, messages, null, null, null, null, null, false, null);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-3", "exit");

  }
  
  /**
   * Same routing with caller-supplied per-message arrays. Any of them may be null to use the
   * producer default for that field, and a non-null one must have at least one entry per message.
   */
  public void bulkSend(Destination dest, Message[] messages, 
	    int[] deliveryModes, int[] priorities, long[] timeToLive)
                 throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkSend-4", "entry");
    checkClosed("bulkSend(dest,msg,mode,prio,ttl)");
    if (! (dest instanceof AQjmsDestination))
      AQjmsError.throwInvalidDestEx(127);
    if (((AQjmsDestination)dest).isQueue())
      bulkSend((Queue)dest, messages, deliveryModes, 
      priorities, timeToLive, null, null, false);
    else
      bulkPublish((Topic)dest, messages, deliveryModes,
	 priorities, timeToLive, null, null, false, null);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkSend-4", "exit");

  }
  
  /**
   * Unlike the single-message send, every element is checked for null before the destination is
   * resolved, so a single null fails the whole batch with 133 before any database work.
   */
  synchronized void bulkSend(Queue queue, Message[] messages,
                         int[] deliveryModes, int[] priorities, long[] timeToLive,
                         Integer seq_dev, byte[] rel_msgid, boolean flow_ctrl)
     throws JMSException
  {
    AQjmsDestination jms_dest = null;
 
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-main", "entry");
    if (messages == null)
      AQjmsError.throwEx(133);

    for (int i = 0; i<messages.length; i++)
      if (messages[i] == null)
        AQjmsError.throwEx(133);
    // A null queue falls back to prod_dest, which must have a queue name (else error 143). A queue
    // with no name gives 143, and one that is not an AQjmsDestination gives 125.
    if (queue == null)
    {
      if (prod_dest == null || prod_dest.getQueueName()==null)
        AQjmsError.throwInvalidDestEx(143);
      AQjmsOracleDebug.trace(5, "AQjmsProducer.send", "prod_dest: "
        + prod_dest.getCompleteName());
      jms_dest = prod_dest;
    }
    else
    {
      if (queue.getQueueName()!=null)
      {
        if (queue instanceof AQjmsDestination)
        {
          AQjmsOracleDebug.trace(5, "AQjmsProducer.send", "queue: "
            + ((AQjmsDestination)queue).getCompleteName());
          jms_dest = (AQjmsDestination)queue;
        }
        else
        {
          AQjmsError.throwInvalidDestEx(125);
        }
      }
      else
      {
        AQjmsError.throwInvalidDestEx(143);
      }
    }

    AQjmsOracleDebug.trace(5, "AQjmsProducer.send", "dest_queue: "
      + jms_dest.getCompleteName());

    // Type 10 marks a queue send. No recipient lists are passed for queues, and flow control is
    // always off here.
    bulkEnqueue(jms_dest, 10, messages, deliveryModes, priorities,
                timeToLive, seq_dev, rel_msgid, false, null);

    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-main", "exit");
  }
  
  /**
   * bulkSend messages to default Destination
   */
  public void bulkSend(Message[] messages) throws JMSException
  {
    // Only type 10 or 30 producers may use the default-destination form. prod_dest is passed as
    // both a Queue and a Topic here, so AQjmsDestination implements both interfaces, and a topic
    // default goes to bulkPublish.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkSend-1", "entry");
    checkClosed("bulkSend");
    if (type != 10 && type != 30)
      AQjmsError.throwEx(107,"TopicPublisher");
    if (prod_dest == null)
      throw new UnsupportedOperationException("bulkSend is called without a valid Destination");
    
    if (prod_dest.isQueue())
      bulkSend(prod_dest, messages,
        null, null, null, null, null, false);
    else
      bulkPublish(prod_dest, messages,
        null, null, null, null, null, false, null);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkSend-1", "exit");
  }

  /**
   * bulkSend messages to default Destination
   */
  public void bulkSend(Message[] messages, int[] deliveryModes, int[] priorities,
            long[] timeToLive) throws JMSException
  {
    // Same as the defaults-only form, but with caller-supplied per-message arrays, any of which
    // may be null.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkSend-2", "entry");
    checkClosed("bulkSend(msg,mode,prio,ttl)");
    if (type != 10 && type != 30)
      AQjmsError.throwEx(107,"TopicPublisher");
    if (prod_dest == null)
      throw new UnsupportedOperationException("bulkSend is called without a valid Destination");

    if (prod_dest.isQueue())
      bulkSend(prod_dest, messages, deliveryModes, priorities,
        timeToLive, null, null, false);
    else
      bulkPublish(prod_dest, messages, deliveryModes, priorities,
        timeToLive, null, null, false, null);

    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkSend-2", "exit");
  }
  
  /**
    * Internal. Checks whether the type of the message sent is same
    * as the type set for the queue.
    */
  boolean checkMessageType(AQjmsDestination dest, Message message, boolean gen_msg_support)
    throws JMSException
  {
    // The check is driven by the destination's ADT type. A mismatch is reported only by throwing
    // error 108 with the message kind and the ADT type.
    boolean payloadTypeUsed = false;

    String adttype = dest.getAdtType();

    AQjmsOracleDebug.trace(5, "AQjmsProducer.checkMessageType",
                           "adt_type: "+adttype);
    AQjmsOracleDebug.trace(5, "AQjmsProducer.checkMessageType",
      "message_class: "+message.getClass().getName());

    // check if the AQ$_JMS_MESSAGE type is used as the payload
    if (adttype.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") &&
        (gen_msg_support || jms_sess.hasGenMsgSupport())
       )
    {
      // For a SYS.AQ$_JMS_MESSAGE destination, generic support from the caller or the session lets
      // any typed JMS body through.
      payloadTypeUsed = true;
    }

    // Each typed body passes when the ADT type is its own type, SYS.ANYDATA, or the generic type
    // with support. For example, a TextMessage sent to SYS.AQ$_JMS_BYTES_MESSAGE fails with error
    // 108.
    if (message instanceof AQjmsTextMessage)
    {
      if (!adttype.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") &&
          !(adttype.equalsIgnoreCase("SYS.ANYDATA")) &&
          !(payloadTypeUsed))
        AQjmsError.throwEx(108, "TextMessage", adttype);
    }
    else if (message instanceof AQjmsBytesMessage)
    {
      if (!adttype.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") &&
          !(adttype.equalsIgnoreCase("SYS.ANYDATA")) &&
          !(payloadTypeUsed))
        AQjmsError.throwEx(108, "BytesMessage", adttype);
    }
    else if (message instanceof AQjmsStreamMessage)
    {
      if (!adttype.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE") &&
          !(adttype.equalsIgnoreCase("SYS.ANYDATA")) &&
          !(payloadTypeUsed))
        AQjmsError.throwEx(108, "StreamMessage", adttype);
    }
    else if (message instanceof AQjmsMapMessage)
    {
      if (!adttype.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") &&
          !(adttype.equalsIgnoreCase("SYS.ANYDATA")) &&
          !(payloadTypeUsed))
        AQjmsError.throwEx(108, "MapMessage", adttype);
    }
    else if (message instanceof AQjmsObjectMessage)
    {
      if (!adttype.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") &&
          !(adttype.equalsIgnoreCase("SYS.ANYDATA")) &&
          !(payloadTypeUsed))
        AQjmsError.throwEx(108, "ObjectMessage", adttype);
    }
    else if (message instanceof AQjmsAdtMessage)
    {
      // an ADT message cannot be sent to a queue with a JMS payload type
      if (adttype.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") ||
          adttype.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
          adttype.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
          adttype.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
          adttype.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
          adttype.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE")
         )
      {
        // ADT messages are refused only for the JMS payload types listed above, so SYS.ANYDATA and
        // other object types accept them.
        AQjmsError.throwEx(108, "AdtMessage", adttype);
      }

    }
    else
    {
      // A message whose class matches none of the branches above fails, with its class name in the
      // error.
      AQjmsError.throwEx(108, message.getClass().getName(), adttype);
    }

    // Every path that does not throw returns false; the outcome of the check is carried by the
    // exceptions only.
    return false;
  }

  /**
   * closes the producer object
   */

  public void close() throws JMSException
  {
    // All closing work is left to the base class.
    super.close();
  }

  /**
   * Internal
   * Converts a JMS message that is not an AQjmsMessage (a foreign message
   * implementing the JMS interfaces) into the equivalent message created
   * by the given session, copying headers, properties and body.
   */
  private static Message convertForeignMessage(AQjmsSession jms_sess, Message msg) throws JMSException
  {
    // Null is returned unchanged, so each caller's own null check still produces its error.
    if (msg == null)
    {
      return msg;
    }
    else if (msg instanceof AQjmsMessage)
    {
      // Session messages are returned as is, so callers can detect a conversion by comparing
      // references with the original.
      return msg;
    }
    else
    {
      Message converted_msg = null;
      // The body class is picked by testing the JMS interfaces in this order. A message
      // implementing none of them becomes a plain session message carrying only headers and
      // properties.
      if (msg instanceof BytesMessage)
        converted_msg = jms_sess.createBytesMessage();
      else if (msg instanceof MapMessage)
        converted_msg = jms_sess.createMapMessage();
      else if (msg instanceof ObjectMessage)
        converted_msg = jms_sess.createObjectMessage();
      else if (msg instanceof StreamMessage)
        converted_msg = jms_sess.createStreamMessage();
      else if (msg instanceof TextMessage)
        converted_msg = jms_sess.createTextMessage();
      else
        converted_msg = jms_sess.createMessage();

      // Set the header fields in converted message similar to message getting converted
      convertHeaders(converted_msg, msg);

      // Copies each property that has a non-null value. Properties that AQjmsMessage reports as
      // system properties are copied only when they are also settable.
      Enumeration keys = msg.getPropertyNames();
      while (keys != null && keys.hasMoreElements())
      {
        String key = (String)keys.nextElement();
        Object property_value = null;

        if (key == null)
          continue;

        property_value = msg.getObjectProperty(key);

        if (property_value != null)
        {
          if (!AQjmsMessage.isSystemProperty(key))
            // user defined property
            converted_msg.setObjectProperty(key, property_value);
          else if (AQjmsMessage.isSettableSystemProperty(key))
            // settable system property
            converted_msg.setObjectProperty(key, property_value);
        }
      }

      // reset puts the source body in read mode at its start. The body is then copied in chunks of
      // up to 1024 bytes until readBytes returns -1; for example, 2500 bytes take reads of 1024,
      // 1024 and 452.
      if (msg instanceof BytesMessage)
      {
        BytesMessage msg_recvd = (BytesMessage)msg;
        int count = 0;
        msg_recvd.reset(); // initialize to the beginning of the body

        byte buffer[] = new byte[1024];
        while ((count = msg_recvd.readBytes(buffer)) != -1)
        {
          ((BytesMessage)converted_msg).writeBytes(buffer, 0, count);
        }

      }
      else if (msg instanceof MapMessage)
      {
        // Each map entry is copied by name through getObject and setObject, which keeps the
        // value's wrapper type.
        MapMessage msg_recvd = (MapMessage)msg;
        Enumeration map_names = msg_recvd.getMapNames();

        while (map_names != null && map_names.hasMoreElements())
        {
          String key = (String)map_names.nextElement();
          Object value = msg_recvd.getObject(key);

          ((MapMessage)converted_msg).setObject(key, value);
        }
      }
      else if (msg instanceof ObjectMessage)
      {
        ObjectMessage msg_recvd = (ObjectMessage)msg;
        Serializable obj = msg_recvd.getObject();

        // A null object body leaves the new ObjectMessage without an object.
        if (obj != null)
          ((ObjectMessage)converted_msg).setObject(obj);
      }
      else if (msg instanceof StreamMessage)
      {
        StreamMessage msg_recvd = (StreamMessage)msg;
        Object obj_value = null;
        // The stream is rewound and copied item by item. Copying ends when readObject returns null
        // or throws MessageEOFException, and in the EOF case the converted message is returned at
        // once.
        msg_recvd.reset();
        try
        {
          while ((obj_value = msg_recvd.readObject()) != null)
          {
            ((StreamMessage)converted_msg).writeObject(obj_value);
          }
        }
        catch (MessageEOFException ex)
        {
          return converted_msg;
        }
      }
      else if (msg instanceof TextMessage)
      {
        TextMessage msg_recvd = (TextMessage)msg;
        String str = msg_recvd.getText();

        // A null text body leaves the new TextMessage's text unset.
        if (str != null)
          ((TextMessage)converted_msg).setText(str);
      }

      return converted_msg;
    }

  }
  // end of the method convertForeignMessage


  /**
   * Internal. Converts a header-only AQjmsMessage into the message type
   * matching the given ADT type.
   */
 private static Message convertHeaderMessage(Message msg, String adtType)
   throws JMSException
 {
   // Only header-only session messages are converted. For SYS.ANYDATA and the generic
   // SYS.AQ$_JMS_MESSAGE type, a bytes message is used. Any other ADT type, or a message that
   // already has a body, is returned unchanged.
   if (msg instanceof AQjmsMessage && 
         ((AQjmsMessage)msg).isHeaderOnly())
   {
     if ( adtType.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))
       msg = new AQjmsTextMessage((AQjmsMessage)msg);
     else if ( adtType.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
              adtType.equalsIgnoreCase("SYS.ANYDATA") ||
              adtType.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE"))
       msg = new AQjmsBytesMessage((AQjmsMessage)msg);
     else if ( adtType.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
       msg = new AQjmsStreamMessage((AQjmsMessage)msg);
     else if ( adtType.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))
       msg = new AQjmsMapMessage((AQjmsMessage)msg);
     else if ( adtType.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))
       msg = new AQjmsObjectMessage((AQjmsMessage)msg);
   }
   // Either the original reference or a new typed message built from it, which the callers detect
   // by comparing references.
   return msg;
 }
 // end of the method convertHeaderMessage

  /**
   * Internal. Copies the headers of from_msg into to_msg
   * so that after enqueue the updated headers are returned.
   * @param to_msg message receiving the headers
   * @param from_msg message the headers are copied from
   */
  private static void convertHeaders(Message to_msg, Message from_msg) throws JMSException
  {
    // Correlation ID, reply-to and type are copied only when the source has them set, so values
    // already on the target are not cleared. The remaining headers are copied unconditionally.
    if (from_msg.getJMSCorrelationID() != null)
      to_msg.setJMSCorrelationID(from_msg.getJMSCorrelationID());
    if (from_msg.getJMSReplyTo() != null)
      to_msg.setJMSReplyTo(from_msg.getJMSReplyTo());
    if (from_msg.getJMSType() != null)
      to_msg.setJMSType(from_msg.getJMSType());
    to_msg.setJMSDeliveryMode(from_msg.getJMSDeliveryMode());
    to_msg.setJMSDestination(from_msg.getJMSDestination());
    to_msg.setJMSExpiration(from_msg.getJMSExpiration());
    // The message ID is copied through its string form.
    to_msg.setJMSMessageID(from_msg.getJMSMessageID());
    to_msg.setJMSPriority(from_msg.getJMSPriority());
    to_msg.setJMSRedelivered(from_msg.getJMSRedelivered());
    to_msg.setJMSTimestamp(from_msg.getJMSTimestamp());
  }

  /**
   * Internal. Builds the array of message properties for a bulk enqueue.
   */
  private ARRAY convertToMessagePropertyArray(Message [] messages, int [] deliveryModes, 
                                              int [] priorities, long [] timeToLive,
                                                AQjmsAgent[][] recp, Connection sqlcnx)
    throws JMSException
  {
    // One property object per message, in the same order as the payload array, so position i in
    // both arrays describes the same message.
    AQjmsMessageProperty[] message_properties = null;
    ArrayDescriptor arrayDescriptor    = null;
    ARRAY           message_arr        = null;    


    try{
      // messages must already be session messages, because each element is cast to AQjmsMessage
      // below.
      message_properties = new oracle.jms.AQjmsMessageProperty[messages.length];

      for( int i = 0 ; i<messages.length; i++ )
	{
	  message_properties[i] = new oracle.jms.AQjmsMessageProperty();
                  
	  // Compliant sessions convert the priority of JMS-body messages with toJMSPriority; other
	  // messages keep the given value.
	  if (((AQjmsMessage)messages[i]).isJMSBody() && jms_sess.getCompliant())
	    {
	      message_properties[i].setPriority(
                new Integer(AQjmsMessage.toJMSPriority(priorities[i])));
	    }
	  else
	    {
	      message_properties[i].setPriority(new Integer(priorities[i]));
	    }

	  // A time to live of 0 or -1 becomes expiration -1. Otherwise it is stored in whole seconds
	  // cast to int, for example 2500 ms gives 2.
	  if ((timeToLive[i] == 0) || 
	      (timeToLive[i] == -1))
	    {
	      message_properties[i].setExpiration(new Integer(-1));
	    }
	  else
	    {

	      message_properties[i].setExpiration(
                new Integer((int)(timeToLive[i]/1000)));
	    }
                    

	  // Delay, exception queue and signature come from the message itself, not from producer
	  // defaults.
	  message_properties[i].setDelay(new Integer(((AQjmsMessage)messages[i]).getDelay()));
                    

	  message_properties[i].setExceptionQueue(((AQjmsMessage)messages[i]).getExceptionQueue());

	  message_properties[i].setSignature(((AQjmsMessage)messages[i]).getSignature());

	  //
	  // Setting the recipient List
	  //
	  if( recp != null && recp[i] != null && recp[i].length > 0 )
	    {

	      // Recipient lists are per message: recp[i] is used only when it is non-null and
	      // non-empty, so a null recp or a missing row leaves the message without an explicit
	      // list.
	      message_properties[i].setRecipientList(new AQjmsRecipients(recp[i]));
                        
	    }
          
	  // sender id
	  message_properties[i].setSenderId(((AQjmsMessage)messages[i]).getSenderID());
	  //
	  // Setting the Correlation Id
	  //
	  message_properties[i].setCorrelation(((AQjmsMessage)messages[i]).getJMSCorrelationID());

   
	}

      // The descriptor is looked up by type name on the given connection, and the whole property
      // array is then bound as one collection.
      arrayDescriptor = ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_MESSAGE_PROPERTIES",sqlcnx);

      // message_properties is always allocated above, so the array is built whenever this point is
      // reached.
      if( message_properties != null )
	{
	  message_arr = new ARRAY (arrayDescriptor,sqlcnx,message_properties );
	}

    }catch(Exception e )
      {
	// Any failure, including a cast of a non-session message, is wrapped in AQjmsException.
	throw new AQjmsException(e);
      }


    return message_arr;

  }
  /**
   * Internal. Builds the array of payloads for a bulk enqueue.
   */
	 
  private ARRAY convertToORADATAArray(Message[] messages,
			      AQjmsDestination queue, 
			      AQjmsConnection jms_conn, Connection sqlcnx)
    throws JMSException
  {
    // sql_type selects both the container class and the collection type name used for the array.
    String sql_type = null;
    ARRAY oracle_payload_arr = null;
    ArrayDescriptor arrayDescriptor    = null;

    try
    {
      // Each branch fills a typed container array from the messages and attaches the JMS header
      // with properties, then wraps it in the collection type matching the ADT.
      sql_type = queue.getAdtType();
      if (sql_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE"))
      {
          // Generic type: any of the five JMS body classes is accepted, each filling its generic
          // container.
          AQjmsGenMessage_C [] gen_payload = new AQjmsGenMessage_C[messages.length];

          // The header is attached only when getHeaderWithProperties returns one, which it does
          // for non-ADT messages.
          for (int i=0; i<messages.length; i++)
          {
              if (messages[i] instanceof AQjmsTextMessage)
              {
                  ((AQjmsTextMessage)messages[i]).populateGenMessageContainer(jms_sess);
                  gen_payload[i] = ((AQjmsTextMessage)messages[i]).getGenMessageCont();
              }
              else if (messages[i] instanceof AQjmsBytesMessage)
              {
                  ((AQjmsBytesMessage)messages[i]).populateGenMessageContainer(jms_sess);
                  gen_payload[i] = ((AQjmsBytesMessage)messages[i]).getGenMessageCont();
              }
              else if (messages[i] instanceof AQjmsStreamMessage)
              {
                  ((AQjmsStreamMessage)messages[i]).populateGenMessageContainer(jms_sess);
                  gen_payload[i] = ((AQjmsStreamMessage)messages[i]).getGenMessageCont();
              }
              else if (messages[i] instanceof AQjmsMapMessage)
              {
                  ((AQjmsMapMessage)messages[i]).populateGenMessageContainer(jms_sess);
                  gen_payload[i] = ((AQjmsMapMessage)messages[i]).getGenMessageCont();
              }
              else if (messages[i] instanceof AQjmsObjectMessage)
              {
                  ((AQjmsObjectMessage)messages[i]).populateGenMessageContainer(jms_sess);
                  gen_payload[i] = ((AQjmsObjectMessage)messages[i]).getGenMessageCont();
              }
              // copy the JMS specific header information here.
              AQjmsMessageHeaderExt hdr = getHeaderWithProperties(messages[i], jms_conn);
              if (hdr != null)
                gen_payload[i].setHeader(hdr);
          }

          // The generic containers are bound as a SYS.AQ$_JMS_MESSAGES collection.
          arrayDescriptor = ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_MESSAGES", sqlcnx);
          oracle_payload_arr = new ARRAY(arrayDescriptor, sqlcnx, gen_payload);
      }
      else if (sql_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))
      {
          // Text type: slots for messages that are not text messages stay null in the array.
          AQjmsTextMessage_C []txt_payload = new AQjmsTextMessage_C[messages.length];
          for (int i=0; i<messages.length; i++)
          {
              if (messages[i] instanceof AQjmsTextMessage)
              {             
                  ((AQjmsTextMessage)messages[i]).populateMessageContainer(jms_sess, true);
                  txt_payload[i] = (AQjmsTextMessage_C) ((AQjmsTextMessage)messages[i]).getMessageCont();

                  // copy the JMS specific header information here.
                  AQjmsMessageHeaderExt hdr = getHeaderWithProperties(messages[i], jms_conn);
                  if (hdr != null)
                    txt_payload[i].setHeader(hdr);
              }
          }
          // The text containers are bound as a SYS.AQ$_JMS_TEXT_MESSAGES collection.
          arrayDescriptor = ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_TEXT_MESSAGES", sqlcnx);
          oracle_payload_arr = new ARRAY(arrayDescriptor, sqlcnx, txt_payload);
      }
      else if (sql_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE"))
      {
          // Bytes type: only bytes messages fill their slots; other slots stay null.
          AQjmsBytesMessage_C []bytes_payload = new AQjmsBytesMessage_C[messages.length];
          for (int i=0; i<messages.length; i++)
          {
              if (messages[i] instanceof AQjmsBytesMessage)
              {             
                  ((AQjmsBytesMessage)messages[i]).populateMessageContainer(jms_sess, true);
                  bytes_payload[i] = (AQjmsBytesMessage_C) ((AQjmsBytesMessage)messages[i]).getMessageCont();

                  // copy the JMS specific header information here.
                  AQjmsMessageHeaderExt hdr = getHeaderWithProperties(messages[i], jms_conn);
                  if (hdr != null)
                    bytes_payload[i].setHeader(hdr);
              }
          }
          arrayDescriptor = ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_BYTES_MESSAGES", sqlcnx);
          oracle_payload_arr = new ARRAY(arrayDescriptor, sqlcnx, bytes_payload);
      }
      else if (sql_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
      {
          // Stream type: only stream messages fill their slots.
          AQjmsStreamMessage_C []stm_payload = new AQjmsStreamMessage_C[messages.length];
          for (int i=0; i<messages.length; i++)
          {
              if (messages[i] instanceof AQjmsStreamMessage)
              {
                  ((AQjmsStreamMessage)messages[i]).populateMessageContainer(jms_sess, true);
                  stm_payload[i] = (AQjmsStreamMessage_C) ((AQjmsStreamMessage)messages[i]).getMessageCont();

                  // copy the JMS specific header information here.
                  AQjmsMessageHeaderExt hdr = getHeaderWithProperties(messages[i], jms_conn);
                  if (hdr != null)
                    stm_payload[i].setHeader(hdr);
              }
          }
          arrayDescriptor = ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_STREAM_MESSAGES", sqlcnx);
          oracle_payload_arr = new ARRAY(arrayDescriptor, sqlcnx, stm_payload);
      }
      else if (sql_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))
      {
          // Map type: only map messages fill their slots.
          AQjmsMapMessage_C []map_payload = new AQjmsMapMessage_C[messages.length];
          for (int i=0; i<messages.length; i++)
          {
              if (messages[i] instanceof AQjmsMapMessage)
              {
                  ((AQjmsMapMessage)messages[i]).populateMessageContainer(jms_sess, true);
                  map_payload[i] = (AQjmsMapMessage_C) ((AQjmsMapMessage)messages[i]).getMessageCont();

                  // copy the JMS specific header information here.
                  AQjmsMessageHeaderExt hdr = getHeaderWithProperties(messages[i], jms_conn);
                  if (hdr != null)
                  {
                    map_payload[i].setHeader(hdr);
                  }
              }
          }
          arrayDescriptor = ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_MAP_MESSAGES", sqlcnx);
          oracle_payload_arr = new ARRAY(arrayDescriptor, sqlcnx, map_payload);
      }

      else if (sql_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))
      {
          // Object type: only object messages fill their slots.
          AQjmsObjectMessage_C []obj_payload = new AQjmsObjectMessage_C[messages.length];
          for (int i=0; i<messages.length; i++)
          {
              if (messages[i] instanceof AQjmsObjectMessage)
              {
                  ((AQjmsObjectMessage)messages[i]).populateMessageContainer(jms_sess, true);
                  obj_payload[i] = (AQjmsObjectMessage_C) 
                                  ((AQjmsObjectMessage)messages[i]).getMessageCont();
                  // copy the JMS specific header information here.
                  AQjmsMessageHeaderExt hdr = getHeaderWithProperties(messages[i], jms_conn);
                  if (hdr != null)
                    obj_payload[i].setHeader(hdr);
              }
          }
          arrayDescriptor = ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_OBJECT_MESSAGES", sqlcnx);
          oracle_payload_arr = new ARRAY(arrayDescriptor, sqlcnx, obj_payload);
      }
      else
      {
        // Any other ADT type, SYS.ANYDATA included, ends in error 127.
        AQjmsError.throwEx(127);
      }
    } catch(SQLException ex )
      {
	// Driver errors from container population or array creation are wrapped.
	throw new AQjmsException(ex);
      }
    
    return oracle_payload_arr;

  }
  
  /**
   * Builds the SYS.AQ$_RECIPIENTS array that enqueue binds. It fails with error 145 on a null or
   * empty list and with 201 on a null entry.
   */
  private ARRAY createRecpArrayfromAgentList(AQjmsAgent[] recp) 
    throws JMSException
  {
    int size = 0;
    int i;
    ARRAY recipients = null;
    Connection sqlcnx = null;
    Object [] tmpRecpArr = null;
    
    AQjmsOracleDebug.trace(5, "AQjmsProducer.createRecpArrayfromAgentList", 
                           "entry");

    if (recp == null || recp.length == 0)
      AQjmsError.throwEx(145);
        
    size = recp.length;
    
    tmpRecpArr = new Object[size];
    
    try
    {
      for (i=0; i<size; i++)
      {
        AQjmsAgent agent = recp[i];
        if (agent == null)
          AQjmsError.throwEx(201);
        // Each agent is copied by name, address and protocol into the driver-side agent class; an
        // SQLException from this step is wrapped.
        AQOracleAgent o_agent = new AQOracleAgent(agent.getName(), 
                                                agent.getAddress(), 
                                                agent.getProtocol());
        AQjmsOracleDebug.trace(5, "AQjmsProducer", "recp["+i+"]: "+
                               agent.getName()+"::"+agent.getAddress()+"::"+
                               agent.getProtocol());
        tmpRecpArr[i] = o_agent;
      }
    }
    catch (SQLException ex)
    {
      throw new AQjmsException(ex);
    }

    try
    {
      // The connection is needed both for the descriptor lookup and for the ARRAY itself; failing
      // to get it gives error 112.
      sqlcnx = jms_sess.getDBConnection();
    }
    catch (Exception ex)
    {
      AQjmsError.throwEx(112);
    }

    try
    {
      // The descriptor is resolved by type name on the session's connection each time a list is
      // built.
      ArrayDescriptor desc =
        ArrayDescriptor.createDescriptor("SYS.AQ$_RECIPIENTS", sqlcnx);
      recipients = new ARRAY(desc, sqlcnx, tmpRecpArr);
    }
    catch (SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsProducer.createRecpArrayfromAgentList",
                               ex);
      throw new AQjmsException(ex);
    }
    
    AQjmsOracleDebug.trace(5, "AQjmsProducer.createRecpArrayfromAgentList",
                             "exit");
    return recipients;
  }

  /*
   * Internal: converts deliverymode from JMS delivery mode 
   * to AQ delivery mode.
   */
  private int deliveryModeFromJMSToAQ(int jms_del_mode)
  {
    // JMS PERSISTENT (2) maps to AQ mode 1, and every other value maps to 2, so NON_PERSISTENT (1)
    // gives 2.
    if (jms_del_mode == DeliveryMode.PERSISTENT)
      return 1;
    else
      return 2;
  }
  // end deliveryModeFromJMSToAQ

  /**
    * Internal. Method to enqueue a JMS message into the specified destination.
    */
  synchronized void enqueue( AQjmsDestination queue,
			     int            type, 
                             Message   msgptr,
			     int            delivery_mode,
			     int            priority,
			     long           time_to_live,
			     Integer        seq_dev,
                             byte[]         rel_msgid,
                             boolean        flow_ctrl,
                             AQjmsAgent recp[] )
    throws JMSException
  {
    // Replaced below by the session's temporary-LOB setting. Together with populate_lob, it
    // decides create_new_lob and whether write_lob runs after the enqueue.
    boolean         use_tempblob        = true;
    int             delay               = 0;
    String          exception_queue     = "";
    OracleCallableStatement stmt        = null;
    Date            date                = new Date();
    Object          adtPayload          = null;
    Hashtable       map                 = null;
    Integer         create_new_lob      = null;
    AQjmsSignature  signature           = null;
    // Keeps the caller's reference so that, if conversion replaces the message, the resulting
    // headers can be copied back at the end.
    Message originalMsgPtr = msgptr;
    boolean populate_lob = false;

    AQjmsOracleDebug.trace(4, "AQjmsProducer.enqueue", "entry");

    // Checked before the producer lock is taken, so a null message never needs an unlock.
    if (msgptr == null)
      AQjmsError.throwEx(133);

    // acquire the producer lock
    if (!lock("enqueue", -1))
        AQjmsError.throwEx(122);
    
    // The outer try exists so that its finally releases the producer lock on every exit, including
    // thrown errors.
    try
    {

    // Conversion runs before the inner try, so errors here skip the container-closing finally but
    // still reach the unlock.
    msgptr = convertForeignMessage(jms_sess, msgptr);
    msgptr = convertHeaderMessage(msgptr, queue.getAdtType());

    // The possibly converted priority is both bound to the statement and set as the message's
    // JMSPriority afterwards.
    if (((AQjmsMessage)msgptr).isJMSBody() && jms_sess.getCompliant())
      priority = AQjmsMessage.toJMSPriority(priority);

    // header only processing
    if (((AQjmsMessage)msgptr).isHeaderOnly())
      ((AQjmsMessage)msgptr).setStringProperty2("JMS_OracleHeaderOnly", "yes");

    // delivery mode processing
    if (!(msgptr instanceof AQjmsAdtMessage))
      ((AQjmsMessage)msgptr).setStringProperty2("JMS_OracleDeliveryMode", String.valueOf(delivery_mode));

    // set the JMS_OracleConnectionID for Topic messages
    if (queue.isTopic() && (!(msgptr instanceof AQjmsAdtMessage)))
        ((AQjmsMessage)msgptr).setStringProperty2("JMS_OracleConnectionID",
                                            connection_id);

    // timestamp processing
    msgptr.setJMSTimestamp(date.getTime());

    // Reached only after queue has already been dereferenced above.
    if (queue == null)
      AQjmsError.throwEx(127);

    boolean anydata = false;

    AQjmsConnection jms_conn = jms_sess.getJmsConnection();

    // ANYDATA destinations, like ADT messages, never take the native OCI path and are passed to
    // write_lob.
    if (queue.getAdtType().equalsIgnoreCase("SYS.ANYDATA"))
        anydata = true;
    
    // Decides whether the body goes out in temporary LOBs with the statement, or is written by
    // write_lob after the enqueue.
    use_tempblob = jms_sess.toUseTempLobs();

    // The native path is available only when the session holds an OCI AQ context.
    boolean use_oci = jms_sess.hasOciAQContext();

    boolean regular_msgptr = true;
    
    // Only regular JMS messages sent to a non-ANYDATA destination count as regular.
    if ((msgptr instanceof AQjmsAdtMessage) ||
        anydata)
    {
        regular_msgptr = false;
    }

    // the OCI path is used only for regular JMS messages
    boolean gen_msg_support = false;

    // The native path is chosen only with an OCI context and a regular message, and the same flag
    // relaxes checkMessageType for the generic payload type.
    if (use_oci && regular_msgptr)
      gen_msg_support = true;

    // Mismatches are reported before any statement work begins.
    checkMessageType(queue, msgptr, gen_msg_support);
    
    String q_name = queue.getCompleteName();

    AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                             "q_name: "+q_name);
    //
    // In JMS, time_to_live is in milliseconds, but in AQ expiration
    // is in seconds.
    //
    long expiration;
    // JMS gives milliseconds while the database takes seconds: 0 or -1 becomes -1 (never), and
    // otherwise the value is divided by 1000, so 2500 ms gives 2 seconds.
    if ((time_to_live == 0) ||
        (time_to_live == -1))
      expiration = -1;
    else
      expiration = time_to_live / 1000;

    try
      {
        // Only used on the statement path, where the agent type is mapped; a failure gives error
        // 112.
        map = (Hashtable)((OracleConnection)jms_sess.getDBConnection()).getTypeMap();
      }
    catch (Exception ex)
      {
        AQjmsError.throwEx(112);
      }

    try
    {
      // For non-ADT messages, the header extension gets a placeholder reply-to agent named " "
      // when none is set, the connection's user name and the converted property list, before the
      // container is populated.
      if ((msgptr instanceof AQjmsAdtMessage) == false)
      {
        AQjmsMessageHeaderExt hdr_ext;
        
        // if JMSReplyTo is not set, set the replyto with an empty
        // AQjmsAgent
        hdr_ext = ((AQjmsMessage)msgptr).getMessageHeaderExt();
        
        if( hdr_ext.getReplyto() == null)
          hdr_ext.setReplyto(new AQjmsAgent(" ", null, 0));
        
        // set the userid of the header
        hdr_ext.setUserid(jms_conn.getUserName());
        
        // convert the properties to the property list of the header
        hdr_ext.setProperties(AQjmsMessage.convertHashtableToPropertyList(((AQjmsMessage)msgptr).getPropertiesHashtable()));
      }

      // Delay, exception queue and signature are read once here and written back to the message
      // after the enqueue.
      delay = ((AQjmsMessage)msgptr).getDelay();

      exception_queue = ((AQjmsMessage)msgptr).getExceptionQueue();
      signature = ((AQjmsMessage)msgptr).getSignature();

      // True only for the generic SYS.AQ$_JMS_MESSAGE type; it goes to ocienq, the gen_payload
      // bind and write_lob.
      boolean gen_payload = "SYS.AQ$_JMS_MESSAGE".equalsIgnoreCase(queue.getAdtType());

      AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                             "JMS delivery mode: "+delivery_mode);

      // Provisional AQ mode from the JMS delivery mode; the visibility rule below can override it.
      int aq_del_mode = deliveryModeFromJMSToAQ(delivery_mode);

      Integer visibility = null;

      // With flow control, visibility is 1 and temporary LOBs are required, otherwise error 242.
      // Without it, visibility is 2.
      if( flow_ctrl )
	{
	  if (jms_sess.toUseTempLobs())
	    visibility = new Integer(1);
	  else
	    AQjmsError.throwEx(242);
	}
      else
	{
	  visibility = new Integer(2);
	}

      // Whenever visibility is not 1, the AQ delivery mode is forced to 1. So NON_PERSISTENT keeps
      // mode 2 only with flow control: a plain NON_PERSISTENT send binds visibility 2 and mode 1.
      if(visibility.intValue() != 1)
        aq_del_mode = 1;

      AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                             "visibility: "+visibility);
      AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                             "AQ delivery mode: "+aq_del_mode);

      byte[] jmsMsgIdBytes = null;

      // Native path: the message is passed to ocienq with a body kind code instead of being bound
      // to a statement.
      if (gen_msg_support)
      {
        long[] oci_handles = jms_sess.getOCIHandles();
        int oci_msg_type = 0;

        // Body kind codes for ocienq: text 0, bytes 1, stream 2, map 3, object 4. Any other class
        // fails with error 122.
        if (msgptr instanceof AQjmsTextMessage)
          oci_msg_type = 0;
        else if (msgptr instanceof AQjmsBytesMessage)
          oci_msg_type = 1;
        else if (msgptr instanceof AQjmsStreamMessage)
          oci_msg_type = 2;
        else if (msgptr instanceof AQjmsMapMessage)
          oci_msg_type = 3;
        else if (msgptr instanceof AQjmsObjectMessage)
          oci_msg_type = 4;
        else
          AQjmsError.throwEx(122, "wrong msg type for OCI calls");

        AQjmsOracleDebug.println("Context: "+jms_sess.oci_aq_cntxt);

        // After the native call, the message ID is read back from the message itself as bytes, for
        // write_lob below.
        ocienq(q_name, msgptr, oci_msg_type, gen_payload, priority, visibility,
                        aq_del_mode,  expiration, recp, oci_handles,
                        jms_sess.oci_aq_cntxt, transfxm);

        jmsMsgIdBytes = ((AQjmsMessage)msgptr).getJMSMessageIDAsBytes();
        AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                                     "message id: "+msgptr.getJMSMessageID());
      }
      else
      {
        // Statement path: the agent type is mapped so the driver can handle sender and recipient
        // objects.
        map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
        AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue", "message type: "+
                                      msgptr.getClass().getName());
      
        int stmtType = 0;

        // ADT messages need a non-null payload, else error 104. The statement variant depends on
        // whether a recipient list is present.
        if (msgptr instanceof AQjmsAdtMessage)
        {
          adtPayload = ((AQjmsAdtMessage)msgptr).getAdtPayload();
	      if (adtPayload == null)
            AQjmsError.throwEx(104);
          AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                                     "co_payload: "+adtPayload.getClass().getName());
          if (recp != null && recp.length > 0)
          {
            AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue", "recipient "+
                                       "list specified");
            stmt = jms_sess.getAdtStmt();
            stmtType = AQjmsInterOp.ADT_ENQU_STMT;
          }
          else
          {
            AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue", "recipient "+
                               "list not specified");
            stmt = jms_sess.getAdtNoRecplStmt();
            stmtType = AQjmsInterOp.ADT_NOREP_ENQU_STMT;
          }
        }
        else if (msgptr instanceof AQjmsMessage)
        {
            // JMS messages use the session's enqueue statement for this message. The container is
            // filled first, and its result, populate_lob, later decides create_new_lob.
            stmt = jms_sess.getEnqueueStmt(msgptr);
            stmtType = AQjmsInterOp.JMS_ENQU_STMT;

            long st1 = System.currentTimeMillis();
	        populate_lob = ((AQjmsMessage)msgptr).populateMessageContainer( jms_sess, use_tempblob );
            long st2 = System.currentTimeMillis();
            AQjmsOracleDebug.trace(1, "AQjmsProducer.enqueue",
                                    "populateContainer took " + (st2-st1) +" msecs");
        }
        else
        {
            AQjmsError.throwEx(129);
        }

        // Every bind goes through getIndex because parameter positions depend on the statement
        // type and the database version.
        stmt.setString(getIndex(stmtType, "queue_name"), q_name);
        AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                               "set queue_name: "+q_name);

        // get current sender id.
        AQjmsAgent curr_self = ((AQjmsMessage)msgptr).getSenderID();

        // Without a sender ID, name and address are bound as null and the protocol as 0.
        if (curr_self != null)
        {
            stmt.setString(getIndex(stmtType, "sender_name"),
                                                  curr_self.getName());
            stmt.setString(getIndex(stmtType, "sender_addr"),
		                                  curr_self.getAddress());
            stmt.setInt(getIndex(stmtType, "sender_protocol"),
	  		                          curr_self.getProtocol());
            AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
              "set sender_name: "+curr_self.getName()+"\nset sender_addr: "+
                               curr_self.getAddress()+"\nset sender_protocol:"+
                               " "+curr_self.getProtocol());
        }
        else
        {
            stmt.setString(getIndex(stmtType, "sender_name"), null);
            stmt.setString(getIndex(stmtType, "sender_addr"), null);
            stmt.setInt(getIndex(stmtType, "sender_protocol"), 0);
            AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
              "set sender_name: null\nset sender_addr: null\nset "+
                           "sender_protocol: null");
        }

        // The original message ID is always bound as NULL.
        stmt.setNull(getIndex(stmtType, "original_msgid"), Types.BINARY);
        AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                               "set original_msgid: null");

        stmt.setString(getIndex(stmtType, "correlation"), 
                                              msgptr.getJMSCorrelationID());
        AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                                   "set correlation: "+
                                   msgptr.getJMSCorrelationID());

        stmt.setObject(getIndex(stmtType, "visibility"), visibility, Types.INTEGER);
        AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                                   "set visibility: "+visibility);

        // The priority bound here is the one that may have been converted for compliant sessions.
        Integer prio = new Integer(priority);
        stmt.setObject(getIndex(stmtType, "priority"), prio, Types.INTEGER);
        AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                                   "set priority: "+prio);

        Integer delay_val = new Integer(delay);
        stmt.setObject(getIndex(stmtType, "delay"), delay_val, Types.INTEGER);
        AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                                   "set delay: "+delay_val);

        // Either -1 for no expiration or whole seconds, as computed above.
        stmt.setLong(getIndex(stmtType, "expiration"), expiration);
        AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                                   "set expiration: "+expiration);

	    // Same rule as the array path: a deviation must be 2 or 3, or error 154, and the relative
	    // message ID is bound only together with a valid deviation.
	    if (seq_dev != null)
        {
	        if (seq_dev.intValue() != 2  &&  seq_dev.intValue() != 3)
	        {
                AQjmsError.throwEx(154);
	        }
	        else
	        {
	            stmt.setObject(getIndex(stmtType, "sequence_deviation"), seq_dev, Types.INTEGER);

	            if (rel_msgid != null)
	            {
                    stmt.setObject(getIndex(stmtType, "relative_msgid"), rel_msgid, Types.BINARY);
	            }
	            else
	            {
                    stmt.setNull(getIndex(stmtType, "relative_msgid"), Types.BINARY);
	            }
                AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                           "set seq_deviation: "+seq_dev+
                           "\nset relative_msgid: "+rel_msgid);
	        }
	    }
        else
        {
            stmt.setNull(getIndex(stmtType, "sequence_deviation"), Types.NUMERIC);
            stmt.setNull(getIndex(stmtType, "relative_msgid"), Types.BINARY);
		    AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                               "set seq_deviation: null\nset relative_msgid: "+
                               "null");
	    }

        stmt.setString(getIndex(stmtType, "exception_queue"), exception_queue);
        AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                               "set exception_queue: "+exception_queue);

        // The payload type is always bound as 1.
        Integer payload_type_val = new Integer(1);

        stmt.setObject(getIndex(stmtType, "payload_type"), payload_type_val, Types.INTEGER);

        AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                               "set payload_type: "+payload_type_val);
        // register out parameters
        stmt.registerOutParameter(getIndex(stmtType, "msgid"), Types.BINARY);
        AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                               "register out parameter msgid.");

        int temp_index;

        // From here on, each parameter is bound only when getIndex reports that the statement
        // variant has it.
        if ((temp_index = getIndex(stmtType, "recipients")) != AQjmsInterOp.UNSUPPORTED_PARAMETER)
        {
		    // An empty recipient array is treated like null and bound as a typed NULL.
		    if (recp != null && recp.length > 0)
                stmt.setObject(temp_index, createRecpArrayfromAgentList(recp), Types.ARRAY);
            else
		        stmt.setNull(temp_index, Types.ARRAY, "SYS.AQ$_RECIPIENTS");
		    AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                               "set recipients: "+recp);
        }
		
        if ((temp_index = getIndex(stmtType, "object_user_data")) != AQjmsInterOp.UNSUPPORTED_PARAMETER)
        {
            // The ADT payload must be a CustomDatum or an ORAData, else error 129.
            if (adtPayload instanceof CustomDatum)
                stmt.setCustomDatum(temp_index, (CustomDatum)adtPayload);   
            else if (adtPayload instanceof ORAData)
                stmt.setORAData(temp_index, (ORAData)adtPayload);
            else
                AQjmsError.throwEx(129);
		    AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                               "set object_user_data: "+adtPayload);
        }

        // For JMS messages, the populated container from populateMessageContainer is bound as the
        // message object.
        if ((temp_index = getIndex(stmtType, "jms_message")) != AQjmsInterOp.UNSUPPORTED_PARAMETER)
        {
		    stmt.setORAData(temp_index, ((AQjmsMessage)msgptr).getMessageCont());
		    AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                               "set jms_message: "+msgptr);
        }

        if ((temp_index = getIndex(stmtType, "signature")) != AQjmsInterOp.UNSUPPORTED_PARAMETER)
        {
		    // A missing signature is bound as a typed NULL struct.
		    if (signature != null)
		        stmt.setORAData(temp_index, signature);
            else
		        stmt.setNull(temp_index, Types.STRUCT, "SYS.AQ$_SIG_PROP");
		    AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                               "set signature: "+signature);
        }

        if ((temp_index = getIndex(stmtType, "transformation")) != AQjmsInterOp.UNSUPPORTED_PARAMETER)
        {
		    // The producer's transformation, possibly null, applies to every message this producer
		    // enqueues.
		    stmt.setString(temp_index, transfxm);
		    AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
				  "set transformation: "+transfxm);
        }

        if ((temp_index = getIndex(stmtType, "gen_payload")) != AQjmsInterOp.UNSUPPORTED_PARAMETER)
        {
	        // The generic-payload flag is bound as 1 or 0.
	        if (gen_payload)
		        stmt.setInt(temp_index, 1);
	        else
		        stmt.setInt(temp_index, 0);

		    AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                               "set gen_payload: "+gen_payload);
        }

        // A new LOB is requested (1) only when temporary LOBs are off and populate_lob is true;
        // for example, use_tempblob false with populate_lob true binds 1, and any other
        // combination binds 0.
        if ((temp_index = getIndex(stmtType, "create_new_lob")) != AQjmsInterOp.UNSUPPORTED_PARAMETER)
        {
            create_new_lob = new Integer(1);
	    
	        if (use_tempblob || !populate_lob)
	        {
	            create_new_lob = new Integer (0);
	        }
            stmt.setObject(temp_index, create_new_lob, Types.INTEGER);
		    AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                               "set create_new_lob: "+create_new_lob);
        }

        // The final AQ mode, after the visibility override.
        if ((temp_index = getIndex(stmtType, "delivery_mode")) != AQjmsInterOp.UNSUPPORTED_PARAMETER)
        {
		    stmt.setInt(temp_index, aq_del_mode);
		    AQjmsOracleDebug.trace( 5, "AQjmsProducer.enqueue",
                               "set AQ delivery_mode: "+aq_del_mode);
        }
    
        long st1 = System.currentTimeMillis();
        // Timed only for trace output.
        stmt.executeQuery();

        long st2 = System.currentTimeMillis();
        AQjmsOracleDebug.trace(1, "AQjmsProducer.enqueue",
                               "execute Query "+ (st2-st1)+" msecs");
	
        // The raw ID returned by the statement becomes the JMSMessageID and is also passed to
        // write_lob.
        jmsMsgIdBytes = stmt.getBytes(getIndex(stmtType, 
         "msgid"));
        ((AQjmsMessage)msgptr).setJMSMessageID(jmsMsgIdBytes);

      }
      
      // if the message was not written with temporary lobs, write the lob now
      if( !use_tempblob && msgptr instanceof AQjmsMessage ) 
      {
         ((AQjmsMessage)msgptr).write_lob (jms_sess, queue.getCompleteTableName(), jmsMsgIdBytes,
                      gen_payload, anydata);
      }
      
      ((AQjmsMessage)msgptr).getJMSMessageIDAsBytes();
      // Headers are updated on the sent message only after a successful enqueue.
      msgptr.setJMSDestination(queue);

      msgptr.setJMSDeliveryMode(delivery_mode);

      // Expiration is rebuilt from the truncated seconds, so 2500 ms gives JMSExpiration = send
      // time + 2000.
      if ((time_to_live == 0) ||
          (time_to_live == -1))
        msgptr.setJMSExpiration(0L);
      else
        msgptr.setJMSExpiration(date.getTime() + (expiration*1000));

      // The priority set here is the converted one when the session is compliant and the message
      // has a JMS body.
      msgptr.setJMSPriority(priority);
      
      ((AQjmsMessage)msgptr).setDelay(delay);

      ((AQjmsMessage)msgptr).setExceptionQueue(exception_queue);
      
      // Outside a transaction, each single enqueue is committed immediately.
      if (!jms_sess.isInTransaction(true))
        {
          // commit now
          jms_sess.forceCommit();
        }
    }
    catch (SQLException ex)
      {
        // The statement is destroyed through the session; a failure while destroying is only
        // traced.
        try
          {
            if (stmt != null)
              {
                jms_sess.destroyStmt(stmt);
              }
          }
        catch (Exception ex1)
          {
            AQjmsOracleDebug.traceEx(5, "AQjmsProducer.enqueue-ex2", ex1);
          }
        
        AQjmsOracleDebug.traceEx(3, "AQjmsProducer.enqueue-ex", ex);

        // Code 24033 is swallowed, so the method returns normally and still copies headers back;
        // any other SQL error is rethrown wrapped.
        if (ex.getErrorCode() != 24033)
          throw new AQjmsException(ex);
      }
    catch (ClassNotFoundException ex)
      {
        // Raised when the agent class for the type map cannot be loaded.
        AQjmsError.throwEx(146, ex);
      }
    catch (Exception ex)
      {
        // Other failures, including JMS errors raised inside the try, become error 204 with the
        // cause.
        AQjmsOracleDebug.traceEx(3, "AQjmsProducer.enqueue-ex3", ex);

        AQjmsError.throwEx(204, ex);
      }
    finally
      {
        // close the message container after the enqueue
        ((AQjmsMessage)msgptr).closeContainer();
      }

    // Runs only when the inner block ended normally or with a swallowed error. It copies the sent
    // message's headers onto the caller's original when conversion produced a copy.
    if (originalMsgPtr != msgptr)
    {
        // the message we got back was a conversion of the original message,
        // so set the header fields of the original message to the header of
        // the message that was sent to the backend
        convertHeaders(originalMsgPtr, msgptr);        
    }            
 }
  
  finally
    {
      // Always releases the lock taken before the outer try.
      unlock("enqueue");
      AQjmsOracleDebug.trace(4, "AQjmsProducer.enqueue", "exit");
    }
  }
 
  /**
   * Internal. Returns the delivery mode set for this producer object
   */
  public synchronized int getDeliveryMode() throws JMSException
  {
    // Returns the stored default delivery mode, which setDeliveryMode limits to the two JMS
    // values.
    checkClosed("getDeliveryMode");
    return del_mode;
  }

  /**
    * This returns the destination for a messages sent using this producer.
  **/
  public Destination getDestination() throws JMSException
  {
    // Not synchronized; returns prod_dest, which may be null for a producer created without a
    // destination.
    checkClosed("getDestination");
    return prod_dest;
  }
  
  /**
   * Internal.
   */
 public synchronized boolean getDisableMessageID() throws JMSException
  {
    checkClosed("getDisableMessageID");
    return msgid_disabled;
  }

  /**
   * internal
   */
  public synchronized boolean getDisableMessageTimestamp() throws JMSException
  {
    checkClosed("getDisableMessageTimestamp");
    return timestamp_disabled;
  }

  
  /**
   * Same header preparation as enqueue's non-ADT branch, used for the bulk payload containers. It
   * returns null for ADT messages, and callers then skip setHeader.
   */
  private AQjmsMessageHeaderExt getHeaderWithProperties(Message msg, AQjmsConnection jms_conn) throws JMSException
  {
      AQjmsMessageHeaderExt hdr = null;
      String userid = null;
      
      try
      {
      if ((msg instanceof AQjmsAdtMessage) == false)
      {
        hdr = ((AQjmsMessage)msg).getMessageHeaderExt();

        // if JMSReplyTo is not set, set the replyto with an empty
        // AQjmsAgent
        if (hdr.getReplyto() == null)
        {
          hdr.setReplyto(new AQjmsAgent(" ",null,0));
        }

        // set the userid of the header
        userid = jms_conn.getUserName();
        hdr.setUserid(userid);
        
        // convert the properties to the property list of the header
        hdr.setProperties(AQjmsMessage.convertHashtableToPropertyList(((AQjmsMessage)msg).getPropertiesHashtable()));
      }
        
        return hdr;        
      }catch(SQLException e)
        {
          throw new AQjmsException(e);
        }
  }
  
  /**
   * Internal. Returns the index of a parameter in the enqueue statement
   * for the database version of the session.
   * @param stmtType type of the enqueue statement
   * @param param   Name of the parameter whose position is to be got
   */
  private int getIndex(int stmtType, String param) throws JMSException
  {
    // The position is looked up per call from the session's database version and the statement
    // type, so the same name can map to different positions.
    int index = AQjmsInterOp.getEnqueueStmtIndex(jms_sess.getDBVersion(),
                                          stmtType, param); 

    // Unsupported parameters are returned without tracing, and callers compare the result against
    // UNSUPPORTED_PARAMETER.
    if (index != AQjmsInterOp.UNSUPPORTED_PARAMETER)
      AQjmsOracleDebug.trace( 5, "AQjmsProducer.getIndex",
                             "parameter: "+param+", index: "+index);
                                  
    return index;
  }

  /**
   * This returns this message producer's default priority.
  **/

  public synchronized int getPriority() throws JMSException
  {
    checkClosed("getPriority");
    return m_priority;
  }

  /**
   * Internal. This returns this publisher's queue.
  **/

  public synchronized Queue getQueue() throws JMSException
  {
    checkClosed("getQueue");
    // Only producers of type 10 get their destination back; others get error 107 naming
    // TopicPublisher.
    if (type == 10)
      return prod_dest;
    else
      AQjmsError.throwEx(107,"TopicPublisher");
    return null;
  }

  /**
   * This returns the message's time to live (in milliseconds).
  **/

  public synchronized long getTimeToLive() throws JMSException
  {
    checkClosed("getTimeToLive");
    return m_timetolive;
  }

  /**
   * Internal. This returns this publisher's topic.
  **/

  public synchronized Topic getTopic() throws JMSException
  {
    checkClosed("getTopic");
    // Only producers of type 20 get their destination back; others get error 107 naming
    // QueueSender.
    if (type == 20)
      return prod_dest;
    else
      AQjmsError.throwEx(107,"QueueSender");
    return null;
  }

  /**
   * Transformation name bound to every single and array enqueue and passed to ocienq; it starts as
   * null.
   */
  private String transfxm;

  /**
   * This returns the transformation set on all messages produced
   * by this producer
   * @return  String representing the transformation of all messages
   *          sent via this producer.
   */
  public synchronized String getTransformation()
  {
    // Returns the value even after close, because no closed check is made here.
    return transfxm;
  }

   /**
    * Closed state is judged only by whether localClose has cleared the session reference.
    */
   boolean isProducerClosed()
    {
      if (jms_sess == null)
      {
        AQjmsOracleDebug.trace(5, "AQjmsProducer.isProducerClosed",
                               "Producer closed");
        return true;
      }
      else
        return false;
    }

 /**
  * Clearing jms_sess makes isProducerClosed return true.
  */
 protected synchronized void localClose() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.localClose", "ENTRY");

    // do anything which is producer specific to close a producer,
    // NULLing the session is one of those
    jms_sess = null;

    AQjmsOracleDebug.trace(4, "AQjmsProducer.localClose", "EXIT");
  }

  // native methods
  /**
   * Internal: native call to enqueue into AQ
   * @param q_name
   * @param jmsmsg
   * @param jms_msg_type
   * @param payload_present
   * @param priority
   * @param visibility
   * @param delivery_mode
   * @param expiration
   * @param recp recipient list
   * @param oci_handles
   * @param context
   * @param transfxm
   * @throws Exception
   */
  private native void ocienq(String q_name, Message jmsmsg, 
            int jms_msg_type, boolean payload_present, int priority, 
                             int visibility,
                             int delivery_mode, long expiration, 
                             AQjmsAgent[] recp, long[] oci_handles,
                             long context, String transfxm)
    throws Exception;

  /**
   * This sends a message to this publisher's topic using the producer's
   * default delivery mode, priority and time to live.
  **/

  public synchronized void publish(Message message) throws JMSException
  {
    // Uses prod_dest and every producer default, with no recipients and no flow control.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-1", "entry");
    checkClosed("publish");
    // Only type 20 producers may publish to their own destination.
    if (type != 20)
        AQjmsError.throwEx(107,"QueueSender");
    // A missing destination is signalled with an unchecked exception, not a JMSException.
    if ( prod_dest == null)
      throw new UnsupportedOperationException("publish is called without a valid Topic");
    publish(prod_dest, message, del_mode, m_priority,
            m_timetolive, null, null, false, null);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-1", "exit");
  }

  /**
   * This sends a message to this publisher's topic with the given
   * delivery mode, priority and time to live.
  **/

  public synchronized void publish(Message message, int deliveryMode,
                                int priority, long timeToLive)
                                    throws JMSException
  {
    // Like publish(Message), but with caller-supplied delivery mode, priority and time to live.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-2", "entry");
    checkClosed("publish(msg,mode,prio,ttl)");
    if (type != 20)
        AQjmsError.throwEx(107,"QueueSender");
    if ( prod_dest == null)
      throw new UnsupportedOperationException("publish is called without a valid Topic");
    publish(prod_dest, message, deliveryMode, priority,
            timeToLive, null, null, false, null);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-2", "exit");
  }

  /**
   * This sends a message to this publisher's topic using the producer's
   * defaults, to the list of recipients specified.
  **/

  public synchronized void publish(Message message, AQjmsAgent recipList[])
                                    throws JMSException
  {
    // Producer defaults plus an explicit recipient list, which enqueue binds as SYS.AQ$_RECIPIENTS
    // when it is non-empty.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-6", "entry");
    checkClosed("publish(msg,rcplist)");
    if (type != 20)
        AQjmsError.throwEx(107,"QueueSender");
    if ( prod_dest == null)
      throw new UnsupportedOperationException("publish is called without a valid Topic");
    publish(prod_dest, message, del_mode, m_priority,
              m_timetolive, null, null, false, recipList);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-6", "exit");
  }

  /**
   * This sends a message to this publisher's topic, to the list of
   * recipients specified.
  **/
public synchronized void publish(Message message, AQjmsAgent recipList[],
                                int deliveryMode, int priority, 
                                long timeToLive) throws JMSException
  {
    // Explicit values and recipients for the producer's own topic; the closed check is left to the
    // internal publish.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-8", "entry");
    if (type != 20)
        AQjmsError.throwEx(107,"QueueSender");
    if ( prod_dest == null)
      throw new UnsupportedOperationException("publish is called without a valid Topic");
    publish(prod_dest, message, deliveryMode, priority,
              timeToLive, null, null, false, recipList);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-8", "exit");
  }

  /**
   * This sends a message to a topic using the producer's default
   * delivery mode, priority and time to live.
  **/

  public synchronized void publish(Topic topic, Message message)
                                    throws JMSException
  {
    // A null topic falls back to prod_dest inside the internal publish.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-3", "entry");
    publish(topic, message, del_mode, m_priority,
            m_timetolive, null, null, false, null);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-3", "exit");
  }

  /**
   * This sends a message to a topic with the given delivery mode,
   * priority and time to live.
  **/

  public synchronized void publish(Topic topic, Message message,
                                int deliveryMode, int priority,
                                long timeToLive)
                                    throws JMSException
  {
    // Explicit delivery mode, priority and time to live for the given or default topic.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-4", "entry");
    publish(topic, message, deliveryMode, priority,
            timeToLive, null, null, false, null);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-4", "exit");
  }

  /**
   * Internal. Publishes a message to the given topic, or to the producer's
   * topic if none is given.
   */
  synchronized void publish(Topic topic, Message message, 
              int deliveryMode, int priority, long timeToLive,
                                   Integer seq_dev, byte[] rel_msgid, 
              boolean flow_ctrl, AQjmsAgent recp[]) 
                                   throws JMSException
  {
    // upcast destination to AQjmsDestination
    AQjmsDestination jms_dest = null;

    // Resolves the target before enqueue: a null topic means prod_dest, which must have a topic
    // name (else error 166), and a topic that is not an AQjmsDestination also gives 166.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-5", "entry");
    checkClosed("publish(t,msg,mode,prio,ttl,seq..)");
    if (message == null)
      AQjmsError.throwEx(133);

    if (topic == null)
    {
      if (prod_dest == null || prod_dest.getTopicName()==null)
        AQjmsError.throwInvalidDestEx(166);
      jms_dest = prod_dest;
    }
    else
    {
      if (topic instanceof AQjmsDestination)
      {
        AQjmsOracleDebug.trace(5, "AQjmsProducer.publish", "topic: "
                               + ((AQjmsDestination)topic).getCompleteName());
        jms_dest = (AQjmsDestination)topic;
      }
      else
      {
        AQjmsError.throwInvalidDestEx(166);
      }
    }

    // Type 20 marks a topic publish, and the recipient list is passed through to enqueue.
    enqueue(jms_dest, 20, message, deliveryMode, 
            priority, timeToLive, seq_dev, rel_msgid, flow_ctrl, recp);

    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-5", "exit");
  }

  /**
   * This sends a message to a topic using the producer's defaults,
   * to the list of recipients specified.
  **/

  public synchronized void publish(Topic topic, Message message,
                                AQjmsAgent recipList[]) throws JMSException
  {
    // Producer defaults with recipients for the given or default topic.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-7", "entry");
    publish(topic, message, del_mode, m_priority,
              m_timetolive, null, null, false, recipList);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-7", "exit");
  }

  /**
   * This sends a message to a topic, to the list of recipients specified.
  **/

  public synchronized void publish(Topic topic, Message message,
          AQjmsAgent recipList[], int deliveryMode, int priority, 
                                long timeToLive) throws JMSException
  {
    // Explicit values with recipients for the given or default topic.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-9", "entry");
    publish(topic, message, deliveryMode, priority,
              timeToLive, null, null, false, recipList);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-9", "exit");
  }

  /**
   * This send method works for a P2P or Pub/Sub messaging domain. The
   * destination has to be an AQjmsDestination, and the producer must not
   * have been assigned a destination at creation time.
  **/

  public void send(Destination dest, Message message) throws JMSException
  {
    // Routes by destination kind using the producer defaults. It refuses with an unchecked
    // exception when the producer was created with a destination.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-3", "entry");
    checkClosed("send(dest,msg)");
    if (! (dest instanceof AQjmsDestination))
      AQjmsError.throwInvalidDestEx(127);
    // This check runs after the destination type check, so a non-AQjms destination fails with
    // error 127 first.
    if (prod_dest != null)
      throw new UnsupportedOperationException("MessageProducer was assigned a destination at creation time");
    if (((AQjmsDestination)dest).isQueue())
      send((Queue)dest, message, del_mode, m_priority,
           m_timetolive, null, null, false);
    else
      publish((Topic)dest, message, del_mode, m_priority,
              m_timetolive, null, null, false, null);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-3", "exit");
  }

  /**
   * This send method works for a P2P or Pub/Sub messaging domain. The
   * destination has to be an AQjmsDestination.
  **/

  public void send(Destination dest, Message message, int deliveryMode,
                                int priority, long timeToLive)
                                    throws JMSException
  {
    // Unlike the two-argument form, this form sends even when the producer has its own
    // destination.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-4", "entry");
    checkClosed("send(dest,msg,mode,prio,ttl)");
    if (! (dest instanceof AQjmsDestination))
      AQjmsError.throwInvalidDestEx(127);
    if (((AQjmsDestination)dest).isQueue())
      send((Queue)dest, message, deliveryMode, priority,
           timeToLive, null, null, false);
    else
      publish((Topic)dest, message, deliveryMode, priority,
              timeToLive, null, null, false, null);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-4", "exit");
  }

  /**
   * Internal. Send a message to the given destination, either a queue
   * or a topic.
   */
  synchronized void send(Destination dest, Message message, 
          int deliveryMode, int priority, long timeToLive, 
                   Integer seq_dev, byte[] rel_msgid, 
                   boolean flow_ctrl) throws JMSException
  {
    // Internal router that passes sequence deviation, relative message ID and flow control to
    // either path. Topics get no recipient list here.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-5", "entry");
    checkClosed("send(dest,msg,mode,prio,ttl, seq_deviation, " +
                "relative_msg_id, visib)");
    if (! (dest instanceof AQjmsDestination))
      AQjmsError.throwInvalidDestEx(127);
    if (((AQjmsDestination)dest).isQueue())
      send((Queue)dest, message, deliveryMode, priority,
           timeToLive, seq_dev, rel_msgid, flow_ctrl);
    else
        publish((Topic)dest, message, deliveryMode, priority,
                timeToLive, seq_dev, rel_msgid, flow_ctrl, null);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-5", "exit");
  }
  
  /**
   * Send a message to default destination. Will throw an exception
   * if no destination is set
   */
  public synchronized void send(Message message) throws JMSException
  {
    // Sends to prod_dest using the producer defaults, publishing instead when prod_dest is a
    // topic.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-1", "entry");
    checkClosed("send");
    // a TopicPublisher can't call send()
    if (type != 10 && type != 30)
      AQjmsError.throwEx(107,"TopicPublisher");
    if ( prod_dest == null)
      throw new UnsupportedOperationException("send is called without a valid Queue");
    // The queue or topic choice comes from the destination, not from the producer type checked
    // above.
    if (prod_dest.isQueue())
      send(prod_dest, message, del_mode, m_priority,
           m_timetolive, null, null, false);
    else
      publish(prod_dest, message, del_mode, m_priority,
              m_timetolive, null, null, false, null);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-1", "exit");
  }

  /**
   * Send message to default destination. Will throw an exception if no
   * default destination is set.
   */
  public synchronized void send(Message message, int deliveryMode, 
                                int priority, long timeToLive)
                                    throws JMSException
  {
    // Same as send(Message), but with explicit delivery mode, priority and time to live.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-2", "entry");
    checkClosed("send(msg,mode,prio,ttl)");
    if (type != 10 && type != 30)
      AQjmsError.throwEx(107,"TopicPublisher");
    if ( prod_dest == null)
      throw new UnsupportedOperationException("send is called without a valid Queue");
    if (prod_dest.isQueue())
      send(prod_dest, message, deliveryMode, priority,
           timeToLive, null, null, false);
    else
      publish(prod_dest, message, deliveryMode, priority,
              timeToLive, null, null, false, null);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-2", "exit");
  }

  /**
   * Sends a message to the given queue using the producer's default
   * delivery mode, priority and time to live.
   */
  public synchronized void send(Queue queue, Message message)
                                    throws JMSException
  {
    // Producer defaults for the given queue; a null queue falls back to prod_dest in the internal
    // send.
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-3", "entry");
    checkClosed("send(q,msg)");
    send(queue, message, del_mode, m_priority,
         m_timetolive, null, null, false);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-3", "exit");
  }

  /**
   * Explicit values for the given queue or, when it is null, for prod_dest.
   */
  public synchronized void send(Queue queue, Message message,
                                int deliveryMode, int priority, 
                                long timeToLive) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-4", "entry");
    checkClosed("send(q,msg,mode,prio,ttl)");
    send(queue, message, deliveryMode, priority,
         timeToLive, null, null, false);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-4", "exit");
  }

  /**
   * Internal. Send a message to a queue, where the destination is one of
   * AQjmsDestination, AQjmsQueue ...
   */
  synchronized void send(Queue queue, Message message, int deliveryMode,
                                int priority, long timeToLive,
                                Integer seq_dev, byte[] rel_msgid,
                                boolean flow_ctrl)
                                    throws JMSException
  {
    // Resolves the queue before enqueue: a null queue uses prod_dest, which must have a queue name
    // (else error 143). A queue without a name gives 143, and one that is not an AQjmsDestination
    // gives 125.
    AQjmsDestination jms_dest = null;

    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-main", "entry");
    checkClosed("send(q,msg,mode,prio,ttl,dev..)");
    if (message == null)
      AQjmsError.throwEx(133);
    if (queue == null)
    {
      if (prod_dest == null || prod_dest.getQueueName()==null)
        AQjmsError.throwInvalidDestEx(143);
      AQjmsOracleDebug.trace(5, "AQjmsProducer.send", "prod_dest: "
        + prod_dest.getCompleteName());
      jms_dest = prod_dest;
    }
    else
    {
      if (queue.getQueueName()!=null)
      {
        if (queue instanceof AQjmsDestination)
        {
          AQjmsOracleDebug.trace(5, "AQjmsProducer.send", "queue: "
            + ((AQjmsDestination)queue).getCompleteName());
          jms_dest = (AQjmsDestination)queue;
        }
        else
        {
          AQjmsError.throwInvalidDestEx(125);
        }
      }
      else
      {
        AQjmsError.throwInvalidDestEx(143);
      }
    }

    AQjmsOracleDebug.trace(5, "AQjmsProducer.send", "dest_queue: "
      + jms_dest.getCompleteName());

    // Type 10 marks a queue send, and no recipient list is passed for queues.
    enqueue(jms_dest, 10, message, deliveryMode, 
            priority, timeToLive, seq_dev, rel_msgid, flow_ctrl, null);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-main", "exit");
  }


  /**
    * This sets the message producers delivery mode. If not using the send
    * method that explicity specifies this, then it will use this default value
    * for delivery of all its messages. Only the values 1 and 2 are accepted.
  **/

  public synchronized void setDeliveryMode(int del_mode)
    throws JMSException
  {
    // Only the two JMS constants are accepted; any other value fails with error 101, which carries
    // the rejected number.
    checkClosed("setDeliveryMode");
    if (del_mode != DeliveryMode.PERSISTENT
      && del_mode != DeliveryMode.NON_PERSISTENT)
      AQjmsError.throwEx(101, Integer.toString(del_mode));
    this.del_mode = del_mode;
  }

  /**
   * This sets the message ID flag of this producer.
  **/

  public synchronized void setDisableMessageID(boolean msgid_disabled)
    throws JMSException
  {
    checkClosed("setDisableMessageID");
    this.msgid_disabled = msgid_disabled;
  }

  /**
   * This sets the message timestamp flag of this producer. The value
   * is stored so that it can be set and read back.
  **/

  public synchronized void setDisableMessageTimestamp(boolean timestamp_disabled)
    throws JMSException
  {
    checkClosed("setDisableMessageTimestamp");
    this.timestamp_disabled = timestamp_disabled;
  }


  /**
    * This sets the message producer's default priority. If not using the send
    * method that explicity specifies this, then it will use this default value
    * for delivery of all its messages.
  **/

  public synchronized void setPriority(int m_priority)
      throws JMSException
  {
    // Stored as given and used by every overload that takes no explicit priority.
    checkClosed("setPriority");
    this.m_priority = m_priority;
  }

  /**
    * This sets the message producer's default timeToLive. If not using the send
    * method that explicity specifies this, then it will use this default value
    * for delivery of all its messages.
    * The timeToLive is set in timeUnit milliseconds.
  **/

  public synchronized void setTimeToLive(long m_timetolive)
      throws JMSException
  {
    // Stored in milliseconds; 0 or -1 means no expiration in both enqueue paths.
    checkClosed("setTimeToLive");

    this.m_timetolive = m_timetolive;
  }

  /**
   * This sets the transformation to be applied to every message enqueued
   * by this MessageProducer
   * @param transfxm  Transformation string to be applied to the
   *                  messages enqueued by this MessageProducer
   */
  public synchronized void setTransformation(String transfxm)
  {
    // No closed check is made here; the value applies to every later enqueue from this producer.
    this.transfxm = transfxm;
  }

}
