/*
 * Tests the AQ queue API over a plain JDBC connection. It covers RAW, XMLType and object payloads,
 * what a transaction does after the session and queue are closed, and the error for an unknown
 * queue. Each test gets a fresh connection and AQ session. Afterwards the session is closed and
 * uncommitted work is rolled back before the connection closes. Helpers build messages with a
 * correlation and priority, build dequeue options, and assert that a dequeue finds nothing.
 */
package oracle.AQ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sql.STRUCT;
import oracle.xdb.XMLType;
import oracle.xml.sql.core.OracleXMLUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The queue API over a JDBC connection, as the XML servlet uses it. */
public class AQQueueTest {

  private static final String URL = "jdbc:oracle:thin:@localhost:1521:AQQUEUETEST";

  private Connection conn;
  private AQSession sess;

  @Before
  public void open() throws Exception {
    conn = DriverManager.getConnection(URL, "JMSUSER", "jmspw");
    sess = new AQOracleDriver().createAQSession(conn);
  }

  @After
  public void close() throws Exception {
    sess.close();
    // Discards whatever a test left uncommitted, so the queues hold only what the tests committed.
    conn.rollback();
    conn.close();
  }

  private AQOracleQueue queue(String name) throws AQException {
    // Owner case does not matter here: queue("raw_q") reports JMSUSER.RAW_Q as its complete name.
    return (AQOracleQueue) sess.getQueue("jmsuser", name);
  }

  private static AQDequeueOption deqOption(String consumer, byte[] msgid, String correlation,
                                           int wait) {
    AQDequeueOption opt = new AQDequeueOption();
    opt.setConsumerName(consumer);
    opt.setMessageId(msgid);
    opt.setCorrelation(correlation);
    opt.setNavigationMode(1);
    // Tests pass 0 here except for the delayed XML message, which gets 10 so the dequeue can wait
    // out its one-second delay.
    opt.setWaitTime(wait);
    return opt;
  }

  private static AQMessage message(AQOracleQueue q, String correlation, int priority)
      throws Exception {
    AQMessage msg = q.createMessage();
    AQMessageProperty prop = new AQMessageProperty();
    prop.setCorrelation(correlation);
    prop.setPriority(priority);
    msg.setMessageProperty(prop);
    return msg;
  }

  /**
   * A null class picks the dequeue overload without a payload class, which the RAW queue uses;
   * object queues pass STRUCT.
   */
  private static void assertNoMessage(AQOracleQueue q, AQDequeueOption opt, Class cl) {
    try {
      if (cl == null)
        q.dequeue(opt);
      else
        q.dequeue(opt, cl);
      fail("dequeue found a message");
    } catch (AQException ex) {
      // An empty result must arrive as code 25228 in an AQOracleSQLException that chains the
      // driver's SQLException.
      assertEquals(25228, ex.getErrorCode());
      assertTrue(ex instanceof AQOracleSQLException);
      assertTrue(ex.getNextException() instanceof SQLException);
    }
  }

  @Test
  public void enqueueAndDequeueRawXmlAndObjectPayloads() throws Exception {
    // One enqueue option serves every enqueue in this test.
    AQEnqueueOption enq = new AQEnqueueOption(2, null, null);

    // RAW: two messages, one taken by correlation, the other by message id
    AQOracleQueue raw = queue("raw_q");
    assertEquals(2, raw.getPayloadType());
    assertFalse(raw.isMultiConsumer());
    assertEquals("JMSUSER.RAW_Q", raw.getCompleteName());
    AQMessage m1 = message(raw, "first", 5);
    // Length 3 of a four-byte array, so only {1, 2, 3} is sent, as the check after the dequeue
    // shows.
    m1.getRawPayload().setStream(new byte[] {1, 2, 3, 4}, 3);
    AQMessage m2 = message(raw, "second", 1);
    m2.getRawPayload().setStream(new byte[] {9}, 1);
    m2.getMessageProperty().setExpiration(60);
    byte[] id1 = raw.enqueue(enq, m1);
    byte[] id2 = raw.enqueue(enq, m2);
    assertArrayEquals(id1, m1.getMessageId());
    conn.commit();
    // The pattern fir% matches correlation first, so m1 is taken and m2 is left for the dequeue by
    // message id.
    AQMessage got = raw.dequeue(deqOption(null, null, "fir%", 0));
    assertArrayEquals(id1, got.getMessageId());
    assertArrayEquals(new byte[] {1, 2, 3}, got.getRawPayload().getBytes());
    assertEquals("first", got.getMessageProperty().getCorrelation());
    assertEquals(5, got.getMessageProperty().getPriority());
    // An expiration that was never set reads back as -1, while m2's 60 survives the round trip.
    assertEquals(-1, got.getMessageProperty().getExpiration());
    assertNotNull(got.getMessageProperty().getEnqueueTime());
    got = raw.dequeue(deqOption(null, id2, null, 0));
    assertArrayEquals(new byte[] {9}, got.getRawPayload().getBytes());
    assertEquals(1, got.getMessageProperty().getPriority());
    assertEquals(60, got.getMessageProperty().getExpiration());

    // XMLType, delayed by a second
    AQOracleQueue xml = queue("XML_Q");
    assertEquals("SYS.XMLTYPE", xml.getObjectPayloadType());
    String text = "<order><item>pen</item></order>";
    AQMessage m3 = message(xml, "x", 1);
    m3.getMessageProperty().setDelay(1);
    m3.getObjectPayload().setPayloadData(XMLType.createXML(conn, text));
    byte[] id3 = xml.enqueue(enq, m3);
    conn.commit();
    // XMLType's factory turns the dequeued payload back into an XMLType whose text must equal the
    // enqueued document.
    got = xml.dequeue(deqOption(null, id3, null, 10), XMLType.getORADataFactory());
    assertEquals(text, ((XMLType) got.getObjectPayload().getPayloadData()).getStringVal());
    assertEquals(1, got.getMessageProperty().getDelay());

    // object type, from XML and back, sent by an agent to one of the subscribers
    AQOracleQueue adt = queue("ADT_T");
    assertTrue(adt.isMultiConsumer());
    assertEquals("JMSUSER.PERSON", adt.getObjectPayloadType());
    OracleXMLUtil util = new OracleXMLUtil(conn);
    AQMessage m4 = message(adt, "p1", 2);
    m4.getObjectPayload().setPayloadData(
        util.getStructFromXML("<PERSON><NAME>Ann</NAME><AGE>41</AGE></PERSON>",
                              adt.getObjectPayloadType()));
    m4.getMessageProperty().setSender(new AQAgent("ME", "here", 0));
    Vector recipients = new Vector();
    // Only SUB2 is named as recipient, so SUB1's dequeue on this multi-consumer queue finds
    // nothing.
    recipients.addElement(new AQAgent("SUB2", null, 0));
    m4.getMessageProperty().setRecipientList(recipients);
    adt.enqueue(enq, m4);
    conn.commit();
    assertNoMessage(adt, deqOption("SUB1", null, null, 0), STRUCT.class);
    // Class.forName yields the same STRUCT class, by name instead of by literal.
    got = adt.dequeue(deqOption("SUB2", null, "p1", 0), Class.forName("oracle.sql.STRUCT"));
    assertEquals("ME", got.getMessageProperty().getSender().getName());
    assertEquals("here", got.getMessageProperty().getSender().getAddress());
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element body = doc.createElement("BODY");
    // Writes the STRUCT's attributes as child elements under BODY, which are then read back by tag
    // name.
    util.getXMLFromStruct((STRUCT) got.getObjectPayload().getPayloadData(), body, null);
    util.close();
    assertEquals("Ann", body.getElementsByTagName("NAME").item(0).getTextContent());
    assertEquals("41", body.getElementsByTagName("AGE").item(0).getTextContent());
    conn.commit();
    // Both RAW messages were dequeued and committed, so a further dequeue must report an empty
    // queue.
    assertNoMessage(raw, deqOption(null, null, null, 0), null);
  }

  /** The XML servlet commits on a later request: closing must leave the transaction open. */
  @Test
  public void closingSessionAndQueueLeavesTheTransactionToTheConnection() throws Exception {
    AQOracleQueue q = queue("ADT_Q");
    AQMessage msg = message(q, "c", 1);
    msg.getObjectPayload().setPayloadData(new STRUCT("JMSUSER.PERSON", new Object[] {"Bo", 7}));
    // Enqueued without a commit, so only this connection's transaction holds the message.
    byte[] id = q.enqueue(new AQEnqueueOption(2, null, null), msg);
    q.close();
    sess.close();

    Connection other = DriverManager.getConnection(URL, "JMSUSER", "jmspw");
    try {
      AQSession other_sess = new AQOracleDriver().createAQSession(other);
      AQOracleQueue other_q = (AQOracleQueue) other_sess.getQueue("JMSUSER", "ADT_Q");
      // A second connection cannot see the message, which shows that closing the queue and session
      // committed nothing.
      assertNoMessage(other_q, deqOption(null, id, null, 0), STRUCT.class);
      assertFalse(conn.isClosed());
      // Committing the original connection after its session closed makes the message visible to
      // the other connection.
      conn.commit();
      AQMessage got = other_q.dequeue(deqOption(null, id, null, 0), STRUCT.class);
      assertEquals("Bo", ((STRUCT) got.getObjectPayload().getPayloadData()).getAttributes()[0]);
      other.commit();
      other_sess.close();
    } finally {
      other.close();
    }
  }

  @Test
  public void unknownQueueIsAnAQException() throws Exception {
    try {
      sess.getQueue("JMSUSER", "NO_SUCH_Q");
      fail("no queue expected");
    } catch (AQException ex) {
      // An unknown queue must surface as an AQException with code 24010.
      assertEquals(24010, ex.getErrorCode());
    }
  }
}
