/* Part of the database stand-in (stands in for the database server's SQL and PL/SQL): the statements the code issues,
 * each with a small handler, registered by name in one table: the queries by their text (matched case-insensitively,
 * white space normalised), the PL/SQL blocks by procedure name. Anything else gives ORA-00900. */
package stubs.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;
import stubs.db.Database.Message;
import stubs.db.Database.Queue;
import stubs.db.Database.Subscriber;

final class Procedures
{
  interface Handler
  {
    void run(Call call) throws SQLException;
  }

  interface Query
  {
    DbResultSet run(DbConnection connection, Matcher text, Map<Integer, Object> binds) throws SQLException;
  }

  private static final Map<String, Handler> PROCEDURES = new HashMap<>();
  private static final Map<Pattern, Query> QUERIES = new LinkedHashMap<>();
  /** The JMS payload types and their MESSAGE_TYPE in SYS.AQ$_JMS_MESSAGE. */
  private static final Map<String, Integer> JMS_TYPES = Map.of(
    "SYS.AQ$_JMS_TEXT_MESSAGE", 0, "SYS.AQ$_JMS_BYTES_MESSAGE", 1, "SYS.AQ$_JMS_STREAM_MESSAGE", 2,
    "SYS.AQ$_JMS_MAP_MESSAGE", 3, "SYS.AQ$_JMS_OBJECT_MESSAGE", 4);

  static
  {
    for (String kind : new String[] {"text", "bytes", "map", "stream", "object"})
      PROCEDURES.put("dbms_aqin.aq$_jms_enqueue_" + kind + "_message",
                     c -> enqueue(c, c.in(kind + "_message"), recipients(c.in("recipients"))));
    PROCEDURES.put("dbms_aqin.aq$_enqueue_obj", c -> enqueue(c, c.in("object_user_data"), recipients(c.in("recipients"))));
    PROCEDURES.put("dbms_aqin.aq$_enqueue_obj_no_recpl", c -> enqueue(c, c.in("object_user_data"), null));
    PROCEDURES.put("dbms_aqin.aq$_enqueue_raw", c -> enqueue(c, c.in("raw_user_data"), recipients(c.in("recipients"))));
    PROCEDURES.put("dbms_aqin.aq$_jms_array_enqueue", Procedures::arrayEnqueue);
    PROCEDURES.put("dbms_aqin.aq$_dequeue_in", Procedures::dequeue);
    PROCEDURES.put("dbms_aqjms.aq$_add_subscriber", c -> subscribe(c, true));
    PROCEDURES.put("dbms_aqjms.aq$_alter_subscriber", c -> subscribe(c, false));
    PROCEDURES.put("dbms_aqjms.aq$_remove_subscriber", Procedures::unsubscribe);
    PROCEDURES.put("dbms_aqjms.subscriber_exists", Procedures::subscriberExists);
    PROCEDURES.put("dbms_aqin.aq$_register_in", Admin::register);
    PROCEDURES.put("dbms_aqjms_internal.aq$_get_prop_stat", Admin::getPropagationStatus);
    PROCEDURES.put("dbms_aqjms_internal.aq$_update_prop_stat", Admin::updatePropagationStatus);
    PROCEDURES.put("dbms_aqadm.get_type_info", Admin::typeInfo);
    PROCEDURES.put("dbms_streams_adm.set_up_queue", Admin::setUpQueue);
    PROCEDURES.put("dbms_streams_adm.add_table_rules", c -> Admin.addTableRules(c, false));
    PROCEDURES.put("dbms_streams_adm.add_table_propagation_rules", c -> Admin.addTableRules(c, true));
    PROCEDURES.put("dbms_apply_adm.start_apply", c -> Admin.start(c, "apply"));
    PROCEDURES.put("dbms_capture_adm.start_capture", c -> Admin.start(c, "capture"));

    query("select user_data from ([\\w$#.]+) where msgid=\\?", (conn, m, b) -> userData(conn, m.group(1), b, null));
    query("select dbms_aqin\\.aq\\$_getclob_from_jmsanydata\\(user_data\\)from ([\\w$#.]+) where msgid=\\?",
          (conn, m, b) -> userData(conn, m.group(1), b, CLOB.class));
    query("select dbms_aqin\\.aq\\$_getblob_from_jmsanydata\\(user_data\\)from ([\\w$#.]+) where msgid=\\?",
          (conn, m, b) -> userData(conn, m.group(1), b, BLOB.class));
    query(Pattern.quote(compact("SELECT q.queue_table, t.object_type, t.recipients FROM all_queues q, all_queue_tables t "
                                + "WHERE q.owner = ? AND q.name = ? AND t.owner = q.owner AND t.queue_table = q.queue_table")),
          Procedures::queueLookup);
    query(Pattern.quote(compact("SELECT attr_name, attr_type_name FROM all_type_attrs WHERE owner = ? AND type_name = ? "
                                + "ORDER BY attr_no")),
          Procedures::typeAttributes);
    query(Pattern.quote(compact("SELECT from_type FROM all_transformations WHERE owner = ? AND name = ?")),
          Procedures::transformationSource);
  }

  private Procedures()
  {
  }

  private static void query(String regex, Query query)
  {
    QUERIES.put(Pattern.compile(regex), query);
  }

  /** Lower case, single spaces, no spaces next to , ( ) = */
  private static String compact(String sql)
  {
    return sql.trim().toLowerCase().replaceAll("\\s+", " ").replaceAll(" ?([,()=]) ?", "$1");
  }

  static DbResultSet execute(DbConnection conn, String sql, Map<Integer, Object> binds, Map<Integer, Object> outs)
    throws SQLException
  {
    synchronized (conn.database)
    {
      String text = compact(sql);
      for (Map.Entry<Pattern, Query> query : QUERIES.entrySet())
      {
        Matcher m = query.getKey().matcher(text);
        if (m.matches())
          return query.getValue().run(conn, m, binds);
      }
      Call call = Call.parse(sql, conn, binds, outs);
      Handler handler = call == null ? null : PROCEDURES.get(call.procedure);
      // A real database server runs any valid SQL, but here a statement that is neither a
      // registered query text nor a registered procedure call fails with ORA-00900.
      if (handler == null)
        throw new SQLException("ORA-00900: invalid SQL statement: " + sql, "42000", 900);
      handler.run(call);
      return DbResultSet.empty();
    }
  }

  /** The agent names of a SYS.AQ$_RECIPIENTS value; null for SQL NULL. */
  private static List<String> recipients(Object value)
  {
    if (!(value instanceof ARRAY))
      return null;
    List<String> names = new ArrayList<>();
    for (Object agent : (Object[]) ((ARRAY) value).getArray())
      if (agent instanceof STRUCT && ((STRUCT) agent).getAttributes()[0] != null)
        names.add(((STRUCT) agent).getAttributes()[0].toString());
    return names;
  }

  /** The single enqueues (JMS, object, raw), named arguments. OUT msgid. */
  private static void enqueue(Call c, Object payload, List<String> recipients) throws SQLException
  {
    Database db = c.database;
    Queue q = db.queue(c.string("queue_name"), c.connection.user);
    Message m = new Message();
    m.senderName = c.string("sender_name");
    m.senderAddress = c.string("sender_addr");
    m.senderProtocol = c.integer("sender_protocol", 0);
    m.originalMsgid = c.bytes("original_msgid");
    m.correlation = c.string("correlation");
    m.priority = c.integer("priority", 1);
    m.delay = c.integer("delay", 0);
    m.expiration = c.integer("expiration", -1);
    m.exceptionQueue = c.string("exception_queue");
    m.deliveryMode = c.integer("delivery_mode", 1);
    m.signature = Values.store(c.in("signature"), c.connection.proxy);
    m.payload = payload(c.connection, q, db.transform(c.string("transformation"), payload, c.connection.user), m,
                        c.integer("create_new_lob", 0) == 1);
    c.out("msgid", db.enqueue(c.connection, q, m, recipients, c.integer("visibility", Database.ON_COMMIT)));
  }

  /** The value to store for a payload: a copy owned by the database; a JMS body bound for a SYS.AQ$_JMS_MESSAGE
   *  queue is stored as that generic type; with createNewLob a JMS body without a LOB gets an empty one. */
  private static Object payload(DbConnection conn, Queue q, Object value, Message m, boolean createNewLob)
    throws SQLException
  {
    value = Values.store(value, conn.proxy);
    String type = value instanceof STRUCT ? ((STRUCT) value).getSQLTypeName() : null;
    Integer kind = type == null ? null : JMS_TYPES.get(type);
    if (kind != null)
    {
      Object[] a = ((STRUCT) value).getAttributes();
      if (createNewLob && a[3] == null)
        a[3] = kind == 0 ? new CLOB("") : new BLOB(new byte[0]);
      if (q.payloadType.equals("SYS.AQ$_JMS_MESSAGE"))
      {
        STRUCT sender = m.senderName == null ? null
                        : new STRUCT("SYS.AQ$_AGENT", new Object[] {m.senderName, m.senderAddress, m.senderProtocol});
        return new STRUCT("SYS.AQ$_JMS_MESSAGE", kind == 0
                          ? new Object[] {a[0], sender, kind, a[1], null, a[2], null, a[3], null}
                          : new Object[] {a[0], sender, kind, null, a[1], null, a[2], null, a[3]});
      }
    }
    boolean matches = q.payloadType.equals("RAW") ? value instanceof byte[]
                      : !(value instanceof byte[]) && (type == null || type.equals(q.payloadType)
                                                        || q.payloadType.equals("SYS.ANYDATA"));
    if (!matches)
      throw new SQLException("ORA-25215: user_data type and queue type do not match", "99999", 25215);
    return value;
  }

  /** Positional: 1 queue, 2 payload ARRAY, 3 count, 4 SYS.AQ$_JMS_MESSAGE_PROPERTIES, 5 visibility,
   *  6 relative msgid, 7 sequence deviation, 8 transformation; OUT 9 msgid ARRAY, 10 errors ARRAY (SQL NULL when
   *  none; else one entry a message, null where it went in), 11 number enqueued. */
  private static void arrayEnqueue(Call c) throws SQLException
  {
    Database db = c.database;
    Queue q = db.queue(c.string(1), c.connection.user);
    Object[] payloads = (Object[]) ((ARRAY) c.in(2)).getArray();
    Object[] properties = c.in(4) == null ? null : (Object[]) ((ARRAY) c.in(4)).getArray();
    int count = c.integer(3, payloads.length);
    byte[][] ids = new byte[count][];
    Object[] errors = new Object[count];
    boolean failed = false;
    int done = 0;
    for (int i = 0; i < count; i++)
    {
      Message m = new Message();
      List<String> recipients = null;
      if (properties != null && properties[i] != null)
      {
        Object[] p = ((STRUCT) properties[i]).getAttributes();
        m.priority = p[0] == null ? 1 : ((Number) p[0]).intValue();
        m.delay = p[1] == null ? 0 : ((Number) p[1]).intValue();
        m.expiration = p[2] == null ? -1 : ((Number) p[2]).intValue();
        m.correlation = (String) p[3];
        recipients = recipients(Values.datum(p[4], c.connection.proxy));
        m.exceptionQueue = (String) p[5];
        Object[] sender = p[6] == null ? null : ((STRUCT) Values.datum(p[6], c.connection.proxy)).getAttributes();
        if (sender != null)
        {
          m.senderName = (String) sender[0];
          m.senderAddress = (String) sender[1];
          m.senderProtocol = sender[2] == null ? 0 : ((Number) sender[2]).intValue();
        }
        m.signature = Values.store(p[7], c.connection.proxy);
      }
      try
      {
        m.payload = payload(c.connection, q, db.transform(c.string(8), payloads[i], c.connection.user), m, false);
        ids[i] = db.enqueue(c.connection, q, m, recipients, c.integer(5, Database.ON_COMMIT));
        done++;
      }
      catch (SQLException e)
      {
        errors[i] = new STRUCT("SYS.AQ$_JMS_ARRAY_ERROR_INFO", new Object[] {i, e.getMessage()});
        failed = true;
      }
    }
    c.out(9, new ARRAY(ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_ARRAY_MSGIDS", c.connection.proxy),
                       c.connection.proxy, ids));
    c.out(10, failed ? new ARRAY(ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_ARRAY_ERRORS", c.connection.proxy),
                                 c.connection.proxy, errors) : null);
    c.out(11, done);
  }

  /** The 10.2 named form. The payload comes back in raw_user_data (RAW queues) or object_user_data. */
  private static void dequeue(Call c) throws SQLException
  {
    Database db = c.database;
    Queue q = db.queue(c.string("queue_name"), c.connection.user);
    String consumer = q.multiConsumer ? c.agentName("subscriber") : null;
    String condition = c.string("deq_cond");
    String transformation = c.string("transformation");
    Subscriber s = consumer == null ? null : q.subscribers.get(consumer);
    if (transformation == null && s != null)
      transformation = s.transformation;
    // looked up first: a failed call leaves the queue as it was
    db.transformation(transformation, c.connection.user);
    Message m = db.dequeue(c.connection, q, consumer, c.bytes("msgid"), c.string("correlation"),
                           c.integer("dequeue_mode", Database.REMOVE), c.integer("navigation", 3),
                           c.integer("visibility", Database.ON_COMMIT), c.integer("wait", -1),
                           condition == null ? null : MessageFilter.parse(condition), c.integer("delivery_mode", 3));
    Object payload = db.transform(transformation, Values.view(m.payload), c.connection.user);
    c.out("enqueue_time", m.enqueueTime);
    c.out("state", m.state);
    c.out("out_msgid", m.id.clone());
    c.out("out_correlation", m.correlation);
    c.out("priority", m.priority);
    c.out("delay", m.delay);
    c.out("expiration", m.expiration);
    c.out("attempts", m.attempts);
    c.out("exception_queue", m.exceptionQueue);
    c.out("remote_recipients", null);
    c.out("sender_name", m.senderName);
    c.out("sender_addr", m.senderAddress);
    c.out("sender_protocol", m.senderProtocol);
    c.out("original_msgid", m.originalMsgid);
    c.out("raw_user_data", payload instanceof byte[] ? payload : null);
    c.out("object_user_data", payload instanceof byte[] ? null : payload);
    c.out("out_sign", Values.view(m.signature));
    c.out("out_delivery_mode", m.deliveryMode);
  }

  /** Positional: 1 queue, 2 SYS.AQ$_AGENT, 3 selector, 4 transformation, 5 no_local. */
  private static void subscribe(Call c, boolean add) throws SQLException
  {
    Queue q = c.database.queue(c.string(1), c.connection.user);
    if (!q.multiConsumer)
      throw new SQLException("ORA-24039: Queue " + q.key() + " not created for multiple consumers", "99999", 24039);
    String name = c.agentName(2);
    Subscriber s = q.subscribers.get(name);
    if (add && s != null)
      throw new SQLException("ORA-24034: application " + name + " is already a subscriber for queue " + q.key(),
                             "99999", 24034);
    if (!add && s == null)
      throw new SQLException("ORA-24035: AQ agent " + name + " is not a subscriber for queue " + q.key(), "99999", 24035);
    String selector = c.string(3);
    Subscriber changed = new Subscriber();
    changed.name = name;
    changed.rule = selector == null ? null : MessageFilter.parse(selector);
    changed.selector = selector;
    changed.transformation = c.string(4);
    changed.noLocal = c.integer(5, 0);
    q.subscribers.put(name, changed);
  }

  /** Positional: 1 queue, 2 SYS.AQ$_AGENT, 3 unused. The subscriber's messages are dropped. */
  private static void unsubscribe(Call c) throws SQLException
  {
    Queue q = c.database.queue(c.string(1), c.connection.user);
    String name = c.agentName(2);
    if (q.subscribers.remove(name) == null)
      throw new SQLException("ORA-24035: AQ agent " + name + " is not a subscriber for queue " + q.key(), "99999", 24035);
    q.messages.removeIf(m -> name.equals(m.consumer));
  }

  /** Positional: 1 queue, 2 name, 3 address, 4 protocol; OUT 5 exists (0/1), 6 selector, 7 transformation,
   *  8 no_local, 9 number of committed messages waiting for it. */
  private static void subscriberExists(Call c) throws SQLException
  {
    Queue q = c.database.queue(c.string(1), c.connection.user);
    String name = c.string(2) == null ? null : c.string(2).toUpperCase();
    Subscriber s = q.subscribers.get(name);
    c.out(5, s == null ? 0 : 1);
    c.out(6, s == null ? null : s.selector);
    c.out(7, s == null ? null : s.transformation);
    c.out(8, s == null ? 0 : s.noLocal);
    int waiting = 0;
    for (Message m : q.messages)
      if (name != null && name.equals(m.consumer) && m.enqueuedBy == null && !m.removing)
        waiting++;
    c.out(9, waiting);
  }

  /** The stored object of a message (seen by its own uncommitted transaction too), or the first CLOB or BLOB
   *  attribute of it; LOBs are the stored ones. */
  private static DbResultSet userData(DbConnection conn, String table, Map<Integer, Object> binds, Class<?> lob)
    throws SQLException
  {
    byte[] msgid = (byte[]) Values.convert(binds.get(1), byte[].class);
    String qualified = Database.qualify(table, conn.user);
    List<Object[]> rows = new ArrayList<>();
    for (Queue q : conn.database.queues.values())
      for (Message m : q.messages)
        if ((q.owner + "." + q.table).equals(qualified) && Arrays.equals(m.id, msgid) && rows.isEmpty()
            && (m.enqueuedBy == null || m.enqueuedBy == conn.transaction()))
        {
          Object value = Values.view(m.payload);
          if (lob != null && value instanceof STRUCT)
            value = Arrays.stream(((STRUCT) value).getAttributes()).filter(lob::isInstance).findFirst().orElse(null);
          rows.add(new Object[] {value});
        }
    return new DbResultSet(new String[] {"USER_DATA"}, rows);
  }

  /** "OWNER.NAME" of binds 1 and 2, upper case. */
  private static String ownedName(Map<Integer, Object> binds)
  {
    // Upper-casing the binds lets a lower-case owner or name find a row. The dictionary views
    // compare the bound values exactly as given against the stored names, which are upper case
    // unless they were created quoted.
    return (binds.get(1) + "." + binds.get(2)).toUpperCase();
  }

  /** Binds 1 owner, 2 queue name: QUEUE_TABLE, OBJECT_TYPE, RECIPIENTS (SINGLE or MULTIPLE). */
  private static DbResultSet queueLookup(DbConnection conn, Matcher text, Map<Integer, Object> binds)
  {
    List<Object[]> rows = new ArrayList<>();
    Queue q = conn.database.queues.get(ownedName(binds));
    if (q != null)
      rows.add(new Object[] {q.table, q.payloadType, q.multiConsumer ? "MULTIPLE" : "SINGLE"});
    return new DbResultSet(new String[] {"QUEUE_TABLE", "OBJECT_TYPE", "RECIPIENTS"}, rows);
  }

  /** Binds 1 owner, 2 type name: ATTR_NAME, ATTR_TYPE_NAME ("SCHEMA.NAME" for object and collection types). */
  private static DbResultSet typeAttributes(DbConnection conn, Matcher text, Map<Integer, Object> binds)
  {
    List<Object[]> rows = new ArrayList<>();
    Database.ObjectType type = conn.database.types.get(ownedName(binds));
    if (type != null && type.attributes != null)
      for (String[] attribute : type.attributes)
        rows.add(new Object[] {attribute[0], attribute[1]});
    return new DbResultSet(new String[] {"ATTR_NAME", "ATTR_TYPE_NAME"}, rows);
  }

  /** Binds 1 owner, 2 name: FROM_TYPE of the transformation, or no row. */
  private static DbResultSet transformationSource(DbConnection conn, Matcher text, Map<Integer, Object> binds)
  {
    List<Object[]> rows = new ArrayList<>();
    Database.Transformation t = conn.database.transformations.get(ownedName(binds));
    if (t != null)
      rows.add(new Object[] {t.fromType});
    return new DbResultSet(new String[] {"FROM_TYPE"}, rows);
  }
}
