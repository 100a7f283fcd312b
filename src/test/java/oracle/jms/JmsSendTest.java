/*
 * Sends each message kind to its queue, then checks what the database stored by reading the queue
 * table over a separate plain JDBC connection. connect is shared with the publish test. stored
 * finds the row by message ID in the queue's _TAB table and returns user_data either as the plain
 * JDBC object or decoded by a factory into a typed holder. property scans a stored header's
 * property structs. foreignText builds a proxy TextMessage that belongs to no session. The tests
 * cover stored bodies and headers, enqueue bind positions for each server version, large bodies
 * kept in LOBs, header-only and foreign messages, and the read and write rules of messages.
 */
package oracle.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Properties;
import java.util.Random;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import oracle.jdbc.OracleResultSet;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sending each message type to a queue; the stored message is read back from the
 * database.
 */
public class JmsSendTest
{
  private static final String URL = "jdbc:oracle:thin:@localhost:1521:SENDTEST";

  private Connection conn;
  private AQjmsSession sess;

  /**
   * Package-private and static so other tests in this package can open the same kind of started
   * connection for another database.
   */
  static Connection connect(String url) throws Exception
  {
    Properties info = new Properties();
    info.put("user", "JMSUSER");
    info.put("password", "jmspw");
    Connection c = AQjmsFactory.getQueueConnectionFactory(url, info).createConnection();
    c.start();
    return c;
  }

  @Before
  public void open() throws Exception
  {
    conn = connect(URL);
    sess = (AQjmsSession) conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  @After
  public void close() throws Exception
  {
    conn.close();
  }

  /** The user_data of a stored message, read on another connection. */
  static Object stored(String url, String table, Message m, ORADataFactory factory) throws Exception
  {
    // An ID has the form "ID:" followed by 32 hex digits. substring(3) drops the prefix and
    // parseHex turns the rest into the 16 bytes bound against msgid; for example "ID:0A..." starts
    // with the byte 0x0A.
    String id = m.getJMSMessageID();
    // Being a separate connection, it sees the row only once the send has been committed.
    try (java.sql.Connection db = DriverManager.getConnection(url, "JMSUSER", "jmspw"))
    {
      // The table name is pasted into the SQL text and only the ID is bound, so table must be a
      // plain queue table name.
      PreparedStatement st = db.prepareCall("SELECT user_data FROM JMSUSER." + table + " where msgid = ?");
      st.setBytes(1, HexFormat.of().parseHex(id.substring(3)));
      ResultSet rs = st.executeQuery();
      assertTrue(table, rs.next());
      // With a null factory the plain JDBC object comes back; it is cast to STRUCT below.
      return factory == null ? rs.getObject(1) : ((OracleResultSet) rs).getORAData(1, factory);
    }
  }

  /** The stored user property of that name: NAME, TYPE, STR_VALUE, NUM_VALUE, JAVA_TYPE. */
  static Object[] property(AQjmsMessageHeaderExt header, String name)
  {
    // Attribute 0 of each property struct is its name. The first match is returned and null if
    // none matches, so a caller that indexes the result fails with a NullPointerException when the
    // property is absent.
    for (STRUCT p : header.getProperties())
      if (name.equals(p.getAttributes()[0]))
        return p.getAttributes();
    return null;
  }

  /** A JMS text message of another provider: its setters store what its getters return. */
  static TextMessage foreignText(String text)
  {
    // The proxy keeps a map from a member name without its three-letter prefix to a value. "Text"
    // is preloaded, so getText returns the body, and for example setJMSMessageID stores under
    // JMSMessageID for getJMSMessageID to return.
    HashMap<String, Object> fields = new HashMap<String, Object>();
    fields.put("Text", text);
    return (TextMessage) Proxy.newProxyInstance(JmsSendTest.class.getClassLoader(),
      new Class<?>[] { TextMessage.class }, (proxy, method, args) -> {
        String name = method.getName();
        // A one-argument set call stores its argument and then falls through, returning null
        // because its name does not start with get.
        if (name.startsWith("set") && args != null && args.length == 1)
          fields.put(name.substring(3), args[0]);
        Object value = fields.get(name.substring(3));
        Class<?> type = method.getReturnType();
        // get calls return the stored value or null; other calls with an object or void result
        // return null.
        if (value != null || !type.isPrimitive() || type == void.class)
          return name.startsWith("get") ? value : null;
        // A primitive result with nothing stored gets a default of false, 0L or 0, so that
        // unboxing does not throw a NullPointerException.
        return type == boolean.class ? (Object) false : type == long.class ? (Object) 0L : (Object) 0;
      });
  }

  @Test
  public void sendStoresEachBodyWithHeaderAndProperties() throws Exception
  {
    TextMessage tm = sess.createTextMessage("hello");
    tm.setIntProperty("count", 5);
    BytesMessage bm = sess.createBytesMessage();
    bm.writeInt(7);
    MapMessage mm = sess.createMapMessage();
    mm.setString("k", "v");
    mm.setDouble("d", 1.5);
    StreamMessage sm = sess.createStreamMessage();
    sm.writeLong(9L);
    sm.writeBytes(new byte[] { 1, 2 });
    ObjectMessage om = sess.createObjectMessage(new Date(5));
    Message[] msgs = { tm, bm, mm, sm, om };
    String[] queues = { "TEXT_Q", "BYTES_Q", "MAP_Q", "STREAM_Q", "OBJECT_Q" };
    // The factories are in the same order as msgs and queues, so index i decodes the row of queue
    // i.
    ORADataFactory[] factories = { AQjmsTextMessage_C.getFactory(), AQjmsBytesMessage_C.getFactory(),
      AQjmsMapMessage_C.getFactory(), AQjmsStreamMessage_C.getFactory(), AQjmsObjectMessage_C.getFactory() };

    for (int i = 0; i < msgs.length; i++)
    {
      msgs[i].setJMSCorrelationID("c" + i);
      msgs[i].setStringProperty("color", "red");
      QueueSender sender = sess.createSender(sess.getQueue("JMSUSER", queues[i]));
      assertFalse(sender.getDisableMessageID());
      // Priority 3 and a time to live of 60000 ms. Send fills in the ID, priority and expiration
      // on the caller's message.
      sender.send(msgs[i], DeliveryMode.PERSISTENT, 3, 60000);
      assertTrue(msgs[i].getJMSMessageID().matches("ID:[0-9A-F]{32}"));
      assertEquals(3, msgs[i].getJMSPriority());
      // The expiration is the timestamp plus the time to live; a timestamp of 1000 gives 61000.
      assertEquals(msgs[i].getJMSTimestamp() + 60000, msgs[i].getJMSExpiration());

      Object cont = stored(URL, queues[i] + "_TAB", msgs[i], factories[i]);
      // Index 0 is read through the text holder. Every other index is read through the bytes
      // holder's getHeader, which the cast requires to accept those holders.
      AQjmsMessageHeaderExt header = (i == 0) ? ((AQjmsTextMessage_C) cont).getHeader()
                                              : ((AQjmsBytesMessage_C) cont).getHeader();
      assertEquals("red", property(header, "color")[2]);
      // The delivery mode is stored as a string property; DeliveryMode.PERSISTENT is 2.
      assertEquals("2", property(header, "JMS_OracleDeliveryMode")[2]);
      // Read undecoded, user_data's first attribute is itself a struct whose third attribute must
      // hold the connecting user.
      STRUCT row = (STRUCT) stored(URL, queues[i] + "_TAB", msgs[i], null);
      assertEquals("JMSUSER", ((STRUCT) row.getAttributes()[0]).getAttributes()[2]);
    }

    AQjmsTextMessage_C text = (AQjmsTextMessage_C) stored(URL, "TEXT_Q_TAB", tm, AQjmsTextMessage_C.getFactory());
    assertEquals("hello", text.getTextVc());
    Object[] count = property(text.getHeader(), "count");
    // The int property keeps its value in the numeric slot (index 3), with the codes 200 and 23 at
    // indexes 1 and 4; the string slot is not used.
    assertEquals(200, ((Number) count[1]).intValue());
    assertEquals(5, ((Number) count[3]).intValue());
    assertEquals(23, ((Number) count[4]).intValue());
    AQjmsBytesMessage_C bytes = (AQjmsBytesMessage_C) stored(URL, "BYTES_Q_TAB", bm, AQjmsBytesMessage_C.getFactory());
    // writeInt stores the value big-endian, so 7 becomes 0, 0, 0, 7.
    assertArrayEquals(new byte[] { 0, 0, 0, 7 }, bytes.getBytesRaw());
    // The map, stream and object holders are wrapped back into message objects so that their
    // bodies can be read through the normal getters.
    AQjmsMapMessage map = new AQjmsMapMessage(sess,
      (AQjmsMapMessage_C) stored(URL, "MAP_Q_TAB", mm, AQjmsMapMessage_C.getFactory()));
    assertEquals("v", map.getString("k"));
    assertEquals(1.5, map.getDouble("d"), 0);
    AQjmsStreamMessage stream = new AQjmsStreamMessage(sess,
      (AQjmsStreamMessage_C) stored(URL, "STREAM_Q_TAB", sm, AQjmsStreamMessage_C.getFactory()));
    assertEquals(9L, stream.readLong());
    // A byte array written into a stream comes back as a byte[] through readObject.
    assertArrayEquals(new byte[] { 1, 2 }, (byte[]) stream.readObject());
    AQjmsObjectMessage object = new AQjmsObjectMessage(sess,
      (AQjmsObjectMessage_C) stored(URL, "OBJECT_Q_TAB", om, AQjmsObjectMessage_C.getFactory()));
    assertEquals(new Date(5), object.getObject());
  }

  @Test
  public void enqueueBindPositionsMatchTheStatementOfEachServerVersion() throws Exception
  {
    // For each server version, the expected bind index is the number of question marks before
    // "name => ?" plus one. For example, "x => ?, y => ?, signature => ?" gives 3.
    for (short version : new short[] { 9000, 9100, 9200, 10000, 10200 })
    {
      String stmt = AQjmsInterOp.getEnquTextMsgStmtByVersion(version);
      for (String name : new String[] { "signature", "transformation" })
      {
        // The optional space in the pattern accepts "name=> ?" as well. If the name were absent,
        // split would return the whole text and count every mark.
        String before = stmt.split(name + " ?=> \\?")[0];
        assertEquals(name + " at " + version, before.replaceAll("[^?]", "").length() + 1,
                     AQjmsInterOp.getEnqueueStmtIndex(version, AQjmsInterOp.JMS_ENQU_STMT, name));
      }
    }
  }

  @Test
  public void largeBodiesAreStoredInLobs() throws Exception
  {
    StringBuilder big = new StringBuilder();
    // "text body " is 10 characters, so 500 appends give exactly 5000.
    while (big.length() < 5000)
      big.append("text body ");
    TextMessage tm = sess.createTextMessage(big.toString());
    sess.createSender(sess.getQueue("JMSUSER", "TEXT_Q")).send(tm);
    AQjmsTextMessage_C text = (AQjmsTextMessage_C) stored(URL, "TEXT_Q_TAB", tm, AQjmsTextMessage_C.getFactory());
    // A body this long leaves the varchar field null; the text message rebuilt from the holder
    // must still return the full string.
    assertNull(text.getTextVc());
    assertEquals(big.toString(), new AQjmsTextMessage(sess, text).getText());

    byte[] data = new byte[3000];
    // A fixed seed makes the 3000 bytes the same on every run.
    new Random(1).nextBytes(data);
    BytesMessage bm = sess.createBytesMessage();
    bm.writeBytes(data);
    sess.createSender(sess.getQueue("JMSUSER", "BYTES_Q")).send(bm);
    AQjmsBytesMessage_C bytes = (AQjmsBytesMessage_C) stored(URL, "BYTES_Q_TAB", bm, AQjmsBytesMessage_C.getFactory());
    assertNull(bytes.getBytesRaw());
    // The raw field is null and the bytes are in the LOB, whose getBytes counts positions from 1.
    assertArrayEquals(data, bytes.getBytesLob().getBytes(1, 3000));
  }

  @Test
  public void headerOnlyAndForeignMessagesAreConvertedAndWrongTypesRefused() throws Exception
  {
    Queue q = sess.getQueue("JMSUSER", "TEXT_Q");
    QueueSender sender = sess.createSender(q);
    // A bodiless message sent to a text queue is stored as a text holder marked
    // JMS_OracleHeaderOnly "yes", with its properties kept.
    Message header = sess.createMessage();
    header.setStringProperty("color", "blue");
    sender.send(header);
    AQjmsTextMessage_C text = (AQjmsTextMessage_C) stored(URL, "TEXT_Q_TAB", header, AQjmsTextMessage_C.getFactory());
    assertEquals("yes", property(text.getHeader(), "JMS_OracleHeaderOnly")[2]);
    assertEquals("blue", property(text.getHeader(), "color")[2]);

    // The proxy belongs to no session, so its body reaches the table through its getters.
    TextMessage foreign = foreignText("from elsewhere");
    sender.send(foreign);
    text = (AQjmsTextMessage_C) stored(URL, "TEXT_Q_TAB", foreign, AQjmsTextMessage_C.getFactory());
    assertEquals("from elsewhere", text.getTextVc());

    try
    {
      // A bytes message does not match the text queue, and the send fails with error code 108.
      sender.send(sess.createBytesMessage());
      fail();
    }
    catch (JMSException e)
    {
      assertEquals("108", e.getErrorCode());
    }
  }

  @Test
  public void receivedMessageIsReadOnlyUntilCleared() throws Exception
  {
    Queue q = sess.getQueue("JMSUSER", "TEXT_Q");
    TextMessage m = sess.createTextMessage("r");
    m.setIntProperty("n", 5);
    m.setBooleanProperty("b", true);
    m.setDoubleProperty("d", 2.5);
    sess.createSender(q).send(m);

    TextMessage r = (TextMessage) sess.createConsumer(q, "JMSMessageID = '" + m.getJMSMessageID() + "'")
                                      .receiveNoWait();
    // Reading an int property as a string converts it to "5"; reading a double as an int is
    // refused with MessageFormatException.
    assertEquals(5, r.getIntProperty("n"));
    assertEquals("5", r.getStringProperty("n"));
    assertTrue(r.getBooleanProperty("b"));
    assertEquals(2.5, r.getDoubleProperty("d"), 0);
    try
    {
      r.getIntProperty("d");
      fail();
    }
    catch (MessageFormatException e)
    {
    }
    try
    {
      // A received message's body and properties are read-only until clearBody or clearProperties,
      // as the calls after these blocks show.
      r.setText("x");
      fail();
    }
    catch (MessageNotWriteableException e)
    {
    }
    try
    {
      r.setIntProperty("n", 6);
      fail();
    }
    catch (MessageNotWriteableException e)
    {
    }
    r.clearBody();
    r.setText("x");
    r.clearProperties();
    r.setIntProperty("n", 6);

    Queue oq = sess.getQueue("JMSUSER", "OBJECT_Q");
    ObjectMessage om = sess.createObjectMessage("old");
    sess.createSender(oq).send(om);
    AQjmsConsumer kept = (AQjmsConsumer) sess.createConsumer(oq, "JMSMessageID = '" + om.getJMSMessageID() + "'");
    // The object message is received with XML receive on, cleared and given a new body, then sent
    // again. Send gives it a new ID, and that ID finds the copy holding "new".
    kept.setXmlReceive(true);
    ObjectMessage ro = (ObjectMessage) kept.receiveNoWait();
    ro.clearBody();
    ro.setObject("new");
    sess.createSender(oq).send(ro);
    assertEquals("new", ((ObjectMessage) sess.createConsumer(oq, "JMSMessageID = '" + ro.getJMSMessageID() + "'")
                                              .receiveNoWait()).getObject());

    // A new bytes message is write-only until reset, which switches it to reading from the start.
    BytesMessage b = sess.createBytesMessage();
    b.writeInt(1);
    try
    {
      b.readInt();
      fail();
    }
    catch (MessageNotReadableException e)
    {
    }
    b.reset();
    assertEquals(1, b.readInt());
    try
    {
      // The 4-byte body is used up by the first readInt, so a second read reaches the end and
      // throws MessageEOFException.
      b.readInt();
      fail();
    }
    catch (MessageEOFException e)
    {
    }
  }
}
