/* Stand-in for the database server: one in-memory database per SID, shared by every connection of the JVM, loaded
 * when the SID is first opened from the seed file stubs/db/seed.txt (system property stubs.db.seed.<SID> may name
 * another file or class-path resource). It keeps users, object types, queues with their messages and subscribers,
 * transformations, Streams processes and propagation status; Procedures runs the statements against it. */
package stubs.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.sql.STRUCT;
import org.apache.activemq.artemis.selector.filter.BooleanExpression;

public final class Database
{
  static final short VERSION = 10200;
  static final int IMMEDIATE = 1, ON_COMMIT = 2;
  static final int BROWSE = 1, LOCKED = 2, REMOVE = 3;
  static final int FIRST_MESSAGE = 1;

  private static final Map<String, Database> databases = new HashMap<>();
  private static final Pattern URL = Pattern.compile("jdbc:oracle:(thin|oci8):(?:([^/@]+)/([^@]*))?@(.*)");
  private static final Pattern SID = Pattern.compile("\\(SID=([^)]+)\\)", Pattern.CASE_INSENSITIVE);
  /** Priority first (lower number first), then enqueue order. */
  private static final Comparator<Message> ORDER =
    Comparator.<Message>comparingInt(m -> m.priority).thenComparingLong(m -> m.order);

  static final class ObjectType
  {
    /** Attribute names and type names in declared order; null for a collection type. */
    List<String[]> attributes;
    String elementType;
    byte[] toid;
  }

  static final class Queue
  {
    String owner, name, table, payloadType;
    boolean multiConsumer;
    final List<Message> messages = new ArrayList<>();
    final Map<String, Subscriber> subscribers = new LinkedHashMap<>();

    String key()
    {
      return owner + "." + name;
    }
  }

  static final class Subscriber
  {
    String name, selector, transformation;
    int noLocal;
    BooleanExpression rule;
  }

  /** One stored message for one consumer (consumer null on a single-consumer queue). */
  static final class Message implements Cloneable
  {
    byte[] id, originalMsgid;
    String consumer, correlation, exceptionQueue, senderName, senderAddress;
    Object payload, signature;
    int priority = 1, delay, expiration = -1, attempts, state, deliveryMode = 1, senderProtocol;
    Timestamp enqueueTime;
    long order;
    /** Set while the enqueue is not committed; the message is seen by that transaction only. */
    Transaction enqueuedBy;
    /** Set while a transaction holds the message (locked browse or uncommitted remove). */
    Transaction lockedBy;
    boolean removing;

    Message copyFor(String consumer)
    {
      try
      {
        Message copy = (Message) clone();
        copy.consumer = consumer;
        return copy;
      }
      catch (CloneNotSupportedException e)
      {
        throw new IllegalStateException(e);
      }
    }

    long readyAt()
    {
      return enqueueTime.getTime() + delay * 1000L;
    }
  }

  static final class Transformation
  {
    String fromType, toType, attribute, function;
  }

  final Map<String, String> users = new HashMap<>();
  final Map<String, ObjectType> types = new LinkedHashMap<>();
  final Map<String, Queue> queues = new LinkedHashMap<>();
  final Map<String, Transformation> transformations = new HashMap<>();
  /** Streams process name to its kind: "apply", "capture" or "propagation". */
  final Map<String, String> processes = new HashMap<>();
  final Set<String> startedProcesses = new HashSet<>();
  /** Rule name to what it covers: "dml|ddl TABLE PROCESS". */
  final Map<String, String> rules = new HashMap<>();
  /** Notification registrations: name, namespace, callback. */
  final List<String[]> registrations = new ArrayList<>();
  final Map<String, Integer> propagationStatus = new HashMap<>();
  final Map<String, Transaction> branches = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  private long sequence;

  /** Opens a connection: jdbc:oracle:thin:@host:port:SID or jdbc:oracle:oci8:@(...(SID=x)...); the host is not used. */
  public static Connection connect(String url, String user, String password) throws SQLException
  {
    Matcher m = URL.matcher(url == null ? "" : url);
    if (!m.matches())
      throw new SQLException("Invalid Oracle URL specified: " + url, "08001", 17067);
    if (user == null && m.group(2) != null)
    {
      user = m.group(2);
      password = m.group(3);
    }
    Matcher sid = SID.matcher(m.group(4));
    String name = sid.find() ? sid.group(1).trim() : m.group(4).substring(m.group(4).lastIndexOf(':') + 1);
    Database db = forSid(name);
    synchronized (db)
    {
      String expected = user == null ? null : db.users.get(user.toUpperCase());
      if (expected == null || !expected.equals(password))
        throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
    }
    return new DbConnection(db, user.toUpperCase(), url).proxy;
  }

  private static synchronized Database forSid(String sid) throws SQLException
  {
    Database db = databases.get(sid);
    if (db == null)
    {
      db = new Database();
      String seed = System.getProperty("stubs.db.seed." + sid, "stubs/db/seed.txt");
      try (InputStream in = Files.exists(Paths.get(seed)) ? Files.newInputStream(Paths.get(seed))
                            : Database.class.getClassLoader().getResourceAsStream(seed))
      {
        if (in == null)
          throw new IOException("no seed file " + seed);
        db.load(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
      }
      catch (IOException | RuntimeException e)
      {
        throw new SQLException("ORA-01034: ORACLE not available (" + e.getMessage() + ")", "08006", 1034);
      }
      databases.put(sid, db);
    }
    return db;
  }

  /** Lines: user, type, queue, subscriber, transformation, apply, capture (see the seed file). */
  private void load(BufferedReader in) throws IOException
  {
    for (String line; (line = in.readLine()) != null; )
    {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#"))
        continue;
      String[] words = line.split("\\s+");
      switch (words[0])
      {
        case "user":
          users.put(words[1].toUpperCase(), words[2]);
          break;
        case "type":
          defineType(words[1], line.substring(line.indexOf(words[1]) + words[1].length()).trim());
          break;
        case "queue":
          createQueue(words[1], words[2], words[3], words[4].equalsIgnoreCase("MULTIPLE"));
          break;
        case "subscriber":
          Subscriber s = new Subscriber();
          s.name = words[2].toUpperCase();
          queues.get(words[1].toUpperCase()).subscribers.put(s.name, s);
          break;
        case "transformation":
          Transformation t = new Transformation();
          t.fromType = words[2].toUpperCase();
          t.toType = words[3].toUpperCase();
          t.attribute = words[4].toUpperCase();
          t.function = words[5].toUpperCase();
          transformations.put(words[1].toUpperCase(), t);
          break;
        case "apply":
        case "capture":
          processes.put(words[1].toUpperCase(), words[0]);
          break;
        default:
          throw new IOException("bad seed line: " + line);
      }
    }
  }

  /** "(NAME TYPE, ...)" or "VARRAY OF TYPE". */
  private void defineType(String name, String definition)
  {
    ObjectType type = new ObjectType();
    type.toid = new byte[16];
    random.nextBytes(type.toid);
    if (definition.startsWith("("))
    {
      type.attributes = new ArrayList<>();
      for (String attribute : definition.substring(1, definition.lastIndexOf(')')).split(","))
        type.attributes.add(attribute.trim().toUpperCase().split("\\s+"));
    }
    else
      type.elementType = definition.substring(definition.lastIndexOf(' ') + 1).toUpperCase();
    types.put(name.toUpperCase(), type);
  }

  void createQueue(String name, String table, String payloadType, boolean multiConsumer)
  {
    Queue q = new Queue();
    String[] owned = name.toUpperCase().split("\\.");
    q.owner = owned[0];
    q.name = owned[1];
    q.table = table.toUpperCase().substring(table.indexOf('.') + 1);
    q.payloadType = payloadType.toUpperCase();
    q.multiConsumer = multiConsumer;
    queues.put(q.key(), q);
  }

  long nextSequence()
  {
    return ++sequence;
  }

  /** "OWNER.NAME" or "NAME" (owned by the given user); upper-cased. */
  static String qualify(String name, String owner)
  {
    name = name.trim().toUpperCase();
    return name.indexOf('.') < 0 ? owner + "." + name : name;
  }

  Queue queue(String name, String owner) throws SQLException
  {
    Queue q = name == null ? null : queues.get(qualify(name, owner));
    if (q == null)
      throw new SQLException("ORA-24010: QUEUE " + name + " does not exist", "99999", 24010);
    return q;
  }

  ObjectType type(String name) throws SQLException
  {
    ObjectType type = name == null ? null : types.get(name.toUpperCase());
    if (type == null)
      throw new SQLException("ORA-04043: object " + name + " does not exist", "42000", 4043);
    return type;
  }

  /** Checks that the name is a collection type; used by ArrayDescriptor. */
  public synchronized void collectionType(String name) throws SQLException
  {
    if (type(name).elementType == null)
      throw new SQLException("invalid name pattern: " + name + " is not a collection type", "99999", 17074);
  }

  /** Stores m (payload already stored) for its consumers: the recipients if any, else every subscriber whose rule
   *  matches; with visibility ON_COMMIT the message is seen by others only after the transaction commits. */
  synchronized byte[] enqueue(DbConnection conn, Queue q, Message m, List<String> recipients, int visibility)
    throws SQLException
  {
    m.id = new byte[16];
    random.nextBytes(m.id);
    m.enqueueTime = new Timestamp(System.currentTimeMillis());
    m.order = nextSequence();
    List<Message> copies = new ArrayList<>();
    if (!q.multiConsumer)
      copies.add(m);
    else if (recipients != null && !recipients.isEmpty())
      for (String name : recipients)
        copies.add(m.copyFor(name.toUpperCase()));
    else
      for (Subscriber s : q.subscribers.values())
        if (s.rule == null || MessageFilter.matches(s.rule, m, this))
          copies.add(m.copyFor(s.name));
    if (copies.isEmpty())
      throw new SQLException("ORA-24033: no recipients for message", "99999", 24033);
    Transaction tx = visibility == IMMEDIATE ? null : conn.transaction();
    for (Message copy : copies)
    {
      copy.enqueuedBy = tx;
      q.messages.add(copy);
    }
    if (tx != null)
      tx.add(() -> copies.forEach(c -> c.enqueuedBy = null), () -> q.messages.removeAll(copies));
    notifyAll();
    return m.id;
  }

  /** Finds the first matching message, waiting up to wait seconds (-1: for ever), and browses, locks or removes it.
   *  Browse modes go on from the last message this connection browsed on the queue for that consumer, unless
   *  navigation is FIRST_MESSAGE. */
  synchronized Message dequeue(DbConnection conn, Queue q, String consumer, byte[] msgid, String correlation, int mode,
                               int navigation, int visibility, int wait, BooleanExpression condition,
                               int deliveryMode) throws SQLException
  {
    if (q.multiConsumer && consumer == null)
      throw new SQLException("ORA-25231: cannot dequeue because CONSUMER_NAME not specified", "99999", 25231);
    Transaction tx = conn.transaction();
    String cursor = q.key() + ":" + consumer;
    if (navigation == FIRST_MESSAGE)
      conn.cursors.remove(cursor);
    Pattern like = correlation == null ? null : like(correlation);
    long deadline = wait < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + wait * 1000L;
    while (true)
    {
      long now = System.currentTimeMillis();
      expire(q, now);
      Message after = mode == REMOVE ? null : conn.cursors.get(cursor);
      Message found = null;
      for (Message m : q.messages)
      {
        if (!Objects.equals(m.consumer, consumer) || (m.enqueuedBy != null && m.enqueuedBy != tx)
            || (m.removing && m.lockedBy == tx) || (m.lockedBy != null && m.lockedBy != tx && mode != BROWSE)
            || now < m.readyAt() || (deliveryMode != 3 && m.deliveryMode != deliveryMode)
            || (msgid != null && !Arrays.equals(m.id, msgid))
            || (like != null && (m.correlation == null || !like.matcher(m.correlation).matches()))
            || (after != null && ORDER.compare(m, after) <= 0)
            || (found != null && ORDER.compare(m, found) >= 0)
            || (condition != null && !MessageFilter.matches(condition, m, this)))
          continue;
        found = m;
      }
      if (found != null)
      {
        take(conn, q, found, mode, visibility);
        if (mode != REMOVE)
          conn.cursors.put(cursor, found);
        return found;
      }
      long left = deadline - now;
      if (left <= 0)
        throw new SQLException("ORA-25228: timeout or end-of-fetch during message dequeue from " + q.key(),
                               "99999", 25228);
      try
      {
        wait(Math.min(left, 200));
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        throw new SQLException("dequeue interrupted", "99999", 1013);
      }
    }
  }

  private void take(DbConnection conn, Queue q, Message m, int mode, int visibility)
  {
    Transaction tx = conn.transaction();
    if (mode == LOCKED && m.lockedBy == null)
    {
      m.lockedBy = tx;
      tx.add(() -> m.lockedBy = null, () -> m.lockedBy = null);
    }
    else if (mode == REMOVE && visibility == IMMEDIATE)
      q.messages.remove(m);
    else if (mode == REMOVE)
    {
      m.lockedBy = tx;
      m.removing = true;
      tx.add(() -> q.messages.remove(m), () -> {
        m.removing = false;
        m.lockedBy = null;
        m.attempts++;
      });
    }
  }

  /** Moves the committed messages whose expiration has passed to their exception queue (or drops them). */
  private void expire(Queue q, long now)
  {
    for (Iterator<Message> i = q.messages.iterator(); i.hasNext(); )
    {
      Message m = i.next();
      if (m.expiration < 0 || m.enqueuedBy != null || m.lockedBy != null || m.state == 3
          || now < m.readyAt() + m.expiration * 1000L)
        continue;
      i.remove();
      Queue target = m.exceptionQueue == null ? null : queues.get(qualify(m.exceptionQueue, q.owner));
      if (target != null)
      {
        Message moved = m.copyFor(target.multiConsumer ? m.consumer : null);
        moved.state = 3;
        moved.delay = 0;
        target.messages.add(moved);
      }
    }
  }

  /** A LIKE pattern: % any text, _ one character. */
  static Pattern like(String pattern)
  {
    StringBuilder regex = new StringBuilder();
    for (char ch : pattern.toCharArray())
      regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
    return Pattern.compile(regex.toString(), Pattern.DOTALL);
  }

  /** The named transformation of the seed file; null for no name. */
  Transformation transformation(String name, String owner) throws SQLException
  {
    Transformation t = name == null ? null : transformations.get(qualify(name, owner));
    if (name != null && t == null)
      throw new SQLException("ORA-24184: transformation " + name + " does not exist", "99999", 24184);
    return t;
  }

  /** Applies a named transformation of the seed file to an object payload (a copy). */
  Object transform(String name, Object payload, String owner) throws SQLException
  {
    Transformation t = transformation(name, owner);
    if (t == null)
      return payload;
    if (!(payload instanceof STRUCT) || !((STRUCT) payload).getSQLTypeName().equals(t.fromType))
      throw new SQLException("ORA-25215: user_data type and transformation " + name + " do not match", "99999", 25215);
    Object[] attributes = ((STRUCT) payload).getAttributes().clone();
    int i = attributeIndex(type(t.fromType), t.attribute);
    if (i >= 0 && attributes[i] instanceof String)
      attributes[i] = t.function.equals("UPPER") ? ((String) attributes[i]).toUpperCase()
                      : ((String) attributes[i]).toLowerCase();
    return new STRUCT(t.toType, attributes);
  }

  static int attributeIndex(ObjectType type, String attribute)
  {
    for (int i = 0; type.attributes != null && i < type.attributes.size(); i++)
      if (type.attributes.get(i)[0].equalsIgnoreCase(attribute))
        return i;
    return -1;
  }

  /** Wakes waiting dequeues after a commit or rollback. */
  synchronized void end(Transaction tx, boolean commit)
  {
    if (commit)
      tx.commit();
    else
      tx.rollback();
    notifyAll();
  }
}
