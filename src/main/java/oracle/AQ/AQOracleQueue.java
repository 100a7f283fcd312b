/*
 * Queue handle over an AQ session, holding the queue metadata that the session's lookup read.
 * Enqueue picks one of three PL/SQL block texts by payload type and recipient list, binds the
 * message properties and options by position, runs the block and reads back the new message id.
 * Dequeue binds the dequeue options and registers the out parameters, then builds an AQMessage and
 * a fresh AQMessageProperty from the outputs. Each call takes its statement from the session's
 * prepare and returns it through release in a finally block. SQLExceptions are rethrown as
 * AQOracleSQLException.
 */
package oracle.AQ;

import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * A queue of an AQ session: its owner, name, payload type (RAW or an object type) and
 * multi-consumer flag, as the database gave them when the session looked the queue up. Enqueue
 * and dequeue run on the session's connection, inside its current transaction.
 */
public class AQOracleQueue implements AQQueue {

  /**
   * Codes returned by getPayloadType; the blocks' payload_type parameter is bound differently, as
   * 0 for RAW and 1 for object.
   */
  static final int OBJECT_PAYLOAD = 1;
  static final int RAW_PAYLOAD = 2;

  /**
   * Twenty placeholders: 1–14 are sender, options and properties, 15 the raw body, 16 the msgid
   * out parameter, 17 the recipients, 18 the signature, 19 the transformation and 20 the delivery
   * mode.
   */
  static final String ENQ_RAW_STMT =
    "begin dbms_aqin.aq$_enqueue_raw(queue_name => ?, sender_name => ?, sender_addr => ?, " +
    "sender_protocol => ?, original_msgid => ?, correlation => ?, visibility => ?, " +
    "priority => ?, delay => ?, expiration => ?, relative_msgid => ?, " +
    "sequence_deviation => ?, exception_queue => ?, payload_type => ?, raw_user_data => ?, " +
    "msgid => ?, recipients => ?, signature => ?, transformation => ?, " +
    "delivery_mode => ?); end;";

  /**
   * Same positions as the RAW text, except that raw_user_data is a literal null and 15 is the
   * object body.
   */
  static final String ENQ_OBJ_STMT =
    "begin dbms_aqin.aq$_enqueue_obj(queue_name => ?, sender_name => ?, sender_addr => ?, " +
    "sender_protocol => ?, original_msgid => ?, correlation => ?, visibility => ?, " +
    "priority=> ?, delay => ?, expiration=> ?, relative_msgid => ?, " +
    "sequence_deviation => ?, exception_queue => ?, payload_type => ?, " +
    "raw_user_data => null, object_user_data => ?, msgid => ?, recipients => ?, " +
    "signature => ?, transformation => ?, delivery_mode =>?); end; ";

  /**
   * Nineteen placeholders: there is no recipients slot, so the signature, transformation and
   * delivery mode sit at 17–19. The running position counter in enqueue follows this shift.
   */
  static final String ENQ_OBJ_NO_RECPL_STMT =
    "begin dbms_aqin.aq$_enqueue_obj_no_recpl(queue_name => ?, sender_name => ?, " +
    "sender_addr =>?, sender_protocol => ?, original_msgid => ?, correlation => ?, " +
    "visibility => ?,priority => ?, delay => ?, expiration=> ?, relative_msgid => ?, " +
    "sequence_deviation => ?, exception_queue => ?, payload_type => ?, " +
    "raw_user_data => null, object_user_data => ?, msgid => ?, signature => ?, " +
    "transformation => ?, delivery_mode =>?); end; ";

  /**
   * Thirty-one placeholders: 1–8 and 23, 26, 27, 29 and 30 are inputs; the rest are out parameters
   * that dequeue registers and reads by the same numbers.
   */
  static final String DEQ_STMT =
    "begin dbms_aqin.aq$_dequeue_in(queue_name => ?, subscriber => ?, msgid => ?, " +
    "correlation => ?, dequeue_mode => ?, navigation => ?, visibility => ?, wait => ?, " +
    "enqueue_time => ?, state => ?, out_msgid => ?, out_correlation => ?, priority => ?, " +
    "delay => ?, expiration => ?, attempts => ?, exception_queue => ?, " +
    "remote_recipients => ?, sender_name => ?, sender_addr => ?, sender_protocol => ?, " +
    "original_msgid => ?, payload_type => ?, raw_user_data => ?, object_user_data => ?, " +
    "deq_cond => ?, signature => ?, out_sign => ?, transformation => ?, " +
    "delivery_mode => ?, out_delivery_mode => ?); end; ";

  private AQOracleSession aq_sess;
  private String owner;
  private String name;
  /**
   * The OBJECT_TYPE column of the queue table: "RAW" or the payload type's name.
   */
  private String object_type;
  /**
   * True when the queue table's RECIPIENTS column is "MULTIPLE".
   */
  private boolean multi_consumer;

  AQOracleQueue(AQOracleSession aq_sess, String owner, String name, String object_type,
                boolean multi_consumer) {
    this.aq_sess = aq_sess;
    this.owner = owner;
    this.name = name;
    this.object_type = object_type;
    this.multi_consumer = multi_consumer;
  }

  public String getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  /** "OWNER.NAME" */
  public String getCompleteName() {
    return owner + "." + name;
  }

  /** 2 for a RAW queue, 1 for a queue of an object type. */
  public int getPayloadType() {
    // The comparison ignores case, and any other value, including null, counts as an object
    // payload.
    return "RAW".equalsIgnoreCase(object_type) ? RAW_PAYLOAD : OBJECT_PAYLOAD;
  }

  /** The payload's type, "SCHEMA.TYPE" (or "RAW"). */
  public String getObjectPayloadType() {
    return object_type;
  }

  public boolean isMultiConsumer() throws AQException {
    return multi_consumer;
  }

  /** A copy of this handle on the same session (setAQSession moves it to another). */
  public AQQueue cloneQueue() throws AQException {
    // Copies the fields only; the database is not queried again.
    return new AQOracleQueue(aq_sess, owner, name, object_type, multi_consumer);
  }

  public void setAQSession(AQOracleSession aq_sess) {
    // Later enqueues and dequeues use the new session's connection and statement cache.
    this.aq_sess = aq_sess;
  }

  /** An empty message with the body that fits the queue's payload type. */
  public AQMessage createMessage() {
    if (getPayloadType() == RAW_PAYLOAD)
      return new AQMessage(new AQRawPayload(), null);
    return new AQMessage(null, new AQObjectPayload());
  }

  /**
   * Enqueues the message and returns its new message id, which is also set on the message. The
   * message is seen by others as the option's visibility says (with the transaction by default).
   */
  public byte[] enqueue(AQEnqueueOption enq_opt, AQMessage message) throws AQException {
    AQMessageProperty msg_prop = message.getMessageProperty();
    boolean raw = (getPayloadType() == RAW_PAYLOAD);
    // A null list and an empty Vector are treated alike. For example, an object queue with an
    // empty Vector uses ENQ_OBJ_NO_RECPL_STMT.
    boolean has_recipients = (msg_prop.recipient_list != null) &&
                             (msg_prop.recipient_list.size() != 0);
    String text = raw ? ENQ_RAW_STMT : (has_recipients ? ENQ_OBJ_STMT : ENQ_OBJ_NO_RECPL_STMT);
    Connection db_conn = aq_sess.getDBConnection();
    CallableStatement stmt = null;
    // The first position after payload_type (14). From here on, the positions depend on which text
    // was chosen.
    int pos = 15;

    try {
      // prepare removes a cached statement from the session's cache, so a second call with the
      // same text while this one is out gets a statement of its own. release keeps only one
      // statement per text.
      stmt = (CallableStatement) aq_sess.prepare(text, true);
      stmt.setString(1, getCompleteName());
      // With no sender, the name and address are null and the protocol is 0.
      if (msg_prop.sender != null) {
        stmt.setString(2, msg_prop.sender.getName());
        stmt.setString(3, msg_prop.sender.getAddress());
        stmt.setInt(4, msg_prop.sender.getProtocol());
      } else {
        stmt.setString(2, null);
        stmt.setString(3, null);
        stmt.setInt(4, 0);
      }
      // original_msgid is always null on an enqueue.
      stmt.setNull(5, Types.BINARY);
      stmt.setString(6, msg_prop.correlation);
      stmt.setInt(7, enq_opt.visibility);
      stmt.setInt(8, msg_prop.priority);
      stmt.setInt(9, msg_prop.delay);
      stmt.setInt(10, msg_prop.expiration);
      if (enq_opt.relative_msgid != null)
        stmt.setBytes(11, enq_opt.relative_msgid);
      else
        stmt.setNull(11, Types.BINARY);
      if (enq_opt.sequence_deviation != null)
        stmt.setInt(12, enq_opt.sequence_deviation.intValue());
      else
        stmt.setNull(12, Types.INTEGER);
      stmt.setString(13, msg_prop.exception_queue);
      stmt.setInt(14, raw ? 0 : 1);
      if (raw)
        stmt.setBytes(pos++, message.getRawPayload().getBytes());
      else
        stmt.setObject(pos++, message.getObjectPayload().getPayloadData());
      // The msgid out parameter is always 16, because the payload is always bound at 15.
      int msgid_pos = pos++;
      stmt.registerOutParameter(msgid_pos, Types.BINARY);
      // Position 17 receives the recipients for any queue that has them, and a typed null on a RAW
      // queue without them. An object queue without recipients uses the text that has no such
      // slot, so pos is not advanced.
      if (has_recipients)
        stmt.setObject(pos++, toRecipients(msg_prop.recipient_list, db_conn), Types.ARRAY);
      else if (raw)
        stmt.setNull(pos++, Types.ARRAY, "SYS.AQ$_RECIPIENTS");
      if (msg_prop.signature != null)
        stmt.setObject(pos++, msg_prop.signature.toDatum(db_conn), Types.STRUCT);
      else
        stmt.setNull(pos++, Types.STRUCT, "SYS.AQ$_SIG_PROP");
      stmt.setString(pos++, enq_opt.transformation);
      // The delivery mode is always bound as 1, and dequeue binds the same value.
      stmt.setInt(pos++, 1);
      stmt.execute();
      // The id is stored on the message as well as returned.
      message.message_id = stmt.getBytes(msgid_pos);
    } catch (SQLException sql_ex) {
      throw new AQOracleSQLException(sql_ex);
    } finally {
      // The statement is null only if prepare threw. Otherwise it goes back to the session even
      // when execution failed.
      if (stmt != null)
        aq_sess.release(text, stmt);
    }
    return message.message_id;
  }

  /** Dequeues from a RAW queue. */
  public AQMessage dequeue(AQDequeueOption deq_opt) throws AQException {
    return dequeue(deq_opt, null, null);
  }

  /** Dequeues from an object queue; the payload is what the factory makes of the stored value. */
  public AQMessage dequeue(AQDequeueOption deq_opt, ORADataFactory payload_fact)
    throws AQException {
    return dequeue(deq_opt, payload_fact, null);
  }

  /** Dequeues from an object queue; the stored value must be an instance of the class. */
  public AQMessage dequeue(AQDequeueOption deq_opt, Class payload_class) throws AQException {
    return dequeue(deq_opt, null, payload_class);
  }

  /** Releases the handle; the session and its connection stay as they are. */
  public void close() {
  }

  private AQMessage dequeue(AQDequeueOption deq_opt, ORADataFactory payload_fact,
                            Class payload_class) throws AQException {
    boolean raw = (getPayloadType() == RAW_PAYLOAD);
    CallableStatement stmt = null;
    AQMessage message = null;
    AQMessageProperty msg_prop = new AQMessageProperty();

    // This check runs before any statement is prepared, so a missing factory or class costs no
    // database work.
    if (!raw && payload_fact == null && payload_class == null)
      throw new AQException("queue " + getCompleteName() + " has object payloads: " +
                            "give a payload factory or class");
    try {
      stmt = (CallableStatement) aq_sess.prepare(DEQ_STMT, true);
      stmt.setString(1, getCompleteName());
      // The consumer is passed as an AQ$_AGENT struct with a null address and protocol 0. Without
      // a consumer, a typed null is bound.
      if (deq_opt.consumer_name != null)
        stmt.setObject(2, new AQOracleAgent(deq_opt.consumer_name, null, 0)
                       .toDatum(aq_sess.getDBConnection()), Types.STRUCT);
      else
        stmt.setNull(2, Types.STRUCT, "SYS.AQ$_AGENT");
      if (deq_opt.message_id != null)
        stmt.setBytes(3, deq_opt.message_id);
      else
        stmt.setNull(3, Types.BINARY);
      stmt.setString(4, deq_opt.correlation);
      stmt.setInt(5, deq_opt.dequeue_mode);
      stmt.setInt(6, deq_opt.navigation_mode);
      stmt.setInt(7, deq_opt.visibility);
      stmt.setInt(8, deq_opt.wait_time);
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
      // Tells the block which body slot to fill: 24 for RAW, 25 for the object.
      stmt.setInt(23, raw ? 0 : 1);
      stmt.registerOutParameter(24, Types.BINARY);
      // Slot 25 must still be registered on a RAW queue, so it gets a generic type. On an object
      // queue it is registered as a struct of the queue's own type name.
      if (raw)
        stmt.registerOutParameter(25, Types.OTHER);
      else
        stmt.registerOutParameter(25, Types.STRUCT, object_type);
      stmt.setString(26, deq_opt.condition);
      if (deq_opt.signature != null)
        stmt.setObject(27, deq_opt.signature.toDatum(aq_sess.getDBConnection()), Types.STRUCT);
      else
        stmt.setNull(27, Types.STRUCT, "SYS.AQ$_SIG_PROP");
      stmt.registerOutParameter(28, Types.STRUCT, "SYS.AQ$_SIG_PROP");
      stmt.setString(29, deq_opt.transformation);
      stmt.setInt(30, 1);
      stmt.registerOutParameter(31, Types.INTEGER);
      stmt.execute();

      if (raw) {
        message = new AQMessage(new AQRawPayload(stmt.getBytes(24)), null);
      } else {
        Object data = stmt.getObject(25);
        // A factory takes precedence over a class. The stored value is cast to Datum and turned
        // into the caller's object, while the class is only checked against non-null data; a null
        // payload passes.
        if (payload_fact != null)
          data = payload_fact.create((Datum) data, Types.STRUCT);
        else if (data != null && !payload_class.isInstance(data))
          throw new AQException("payload of type " + object_type + " is not a " +
                                payload_class.getName());
        message = new AQMessage(null, new AQObjectPayload(data));
      }
      // The id comes from out_msgid (11), not from the msgid input at 3.
      message.message_id = stmt.getBytes(11);
      msg_prop.enqueue_time = stmt.getTimestamp(9);
      msg_prop.state = stmt.getInt(10);
      // By JDBC rules getInt returns 0 for a SQL NULL, so a null number out parameter reads as 0
      // rather than the property's default.
      msg_prop.correlation = stmt.getString(12);
      msg_prop.priority = stmt.getInt(13);
      msg_prop.delay = stmt.getInt(14);
      msg_prop.expiration = stmt.getInt(15);
      msg_prop.attempts = stmt.getInt(16);
      msg_prop.exception_queue = stmt.getString(17);
      // A sender is set only when the database returned a sender name; otherwise it stays null.
      if (stmt.getString(19) != null)
        msg_prop.sender = new AQAgent(stmt.getString(19), stmt.getString(20), stmt.getInt(21));
      msg_prop.signature = toSignature((STRUCT) stmt.getObject(28));
      message.setMessageProperty(msg_prop);
    } catch (SQLException sql_ex) {
      throw new AQOracleSQLException(sql_ex);
    } finally {
      if (stmt != null)
        aq_sess.release(DEQ_STMT, stmt);
    }
    return message;
  }

  /** The SYS.AQ$_RECIPIENTS array of a Vector of AQAgent. */
  private static ARRAY toRecipients(Vector agents, Connection db_conn) throws SQLException {
    // Each element must be an AQAgent. It is copied into an AQOracleAgent so that the array
    // builder can turn it into an AQ$_AGENT struct through ORAData.
    Object[] elems = new Object[agents.size()];
    for (int i = 0; i < elems.length; i++) {
      AQAgent agt = (AQAgent) agents.elementAt(i);
      elems[i] = new AQOracleAgent(agt.getName(), agt.getAddress(), agt.getProtocol());
    }
    // The descriptor is looked up on the caller's connection by the collection type's name.
    return new ARRAY(ArrayDescriptor.createDescriptor("SYS.AQ$_RECIPIENTS", db_conn),
                     db_conn, elems);
  }

  /**
   * Reverses AQSignature.toDatum: the attribute order is signature bytes, canonicalisation, digest
   * and signing algorithm. Certificate and digest value are not in the struct and stay null. A
   * null struct yields a null signature.
   */
  private static AQSignature toSignature(STRUCT sig_prop) throws SQLException {
    if (sig_prop == null)
      return null;
    Object[] attrs = sig_prop.getAttributes();
    AQSignature sig = new AQSignature();
    if (attrs[0] != null)
      sig.setSignature(new String((byte[]) attrs[0], StandardCharsets.UTF_8));
    sig.setCanalgo((String) attrs[1]);
    sig.setDigalgo((String) attrs[2]);
    sig.setSigalgo((String) attrs[3]);
    return sig;
  }
}
