/*
 * Tests bulk send and buffered send and publish on the BULKTEST database, with a fresh connection
 * and non-transacted session per test. Results are checked by receiving the messages back with
 * receiveNoWait, or by reading the stored row from the queue table through JmsSendTest.stored. One
 * test connects to its own SID, whose seed is edited so the message properties type is missing,
 * and expects bulk send to fail with nothing enqueued.
 */
package oracle.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

import oracle.sql.CLOB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Bulk send and buffered send and publish.
 */
public class JmsBulkSendTest
{
  private static final String URL = "jdbc:oracle:thin:@localhost:1521:BULKTEST";

  private Connection conn;
  private AQjmsSession sess;

  @Before
  public void open() throws Exception
  {
    conn = JmsSendTest.connect(URL);
    sess = (AQjmsSession) conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  @After
  public void close() throws Exception
  {
    conn.close();
  }

  @Test
  public void bulkSendOfEveryBodyTypeToAGenericQueue() throws Exception
  {
    Queue q = sess.getQueue("JMSUSER", "GEN_Q");
    StringBuilder big = new StringBuilder();
    // 600 repetitions of the five-character "bulk " make exactly 3000 characters. This text is
    // held in a CLOB, which the end of the test reads.
    while (big.length() < 3000)
      big.append("bulk ");
    BytesMessage bm = sess.createBytesMessage();
    bm.writeBytes(new byte[] { 4, 5 });
    MapMessage mm = sess.createMapMessage();
    mm.setInt("k", 6);
    StreamMessage sm = sess.createStreamMessage();
    sm.writeString("s");
    Message[] msgs = { sess.createTextMessage(big.toString()), bm, mm, sm,
                       sess.createObjectMessage(Integer.valueOf(8)) };
    // Every message is sent non-persistent, and priorities 1 to 5 go one per message.
    int[] modes = new int[msgs.length];
    Arrays.fill(modes, DeliveryMode.NON_PERSISTENT);

    ((AQjmsProducer) sess.createProducer(q)).bulkSend(q, msgs, modes, new int[] { 1, 2, 3, 4, 5 }, null);

    MessageConsumer c = sess.createConsumer(q);
    Message[] got = new Message[msgs.length];
    // The IDs must match in send order, so the consumer must return the five messages in the order
    // they were sent.
    for (int i = 0; i < msgs.length; i++)
    {
      got[i] = c.receiveNoWait();
      assertEquals(msgs[i].getJMSMessageID(), got[i].getJMSMessageID());
      assertEquals(DeliveryMode.NON_PERSISTENT, got[i].getJMSDeliveryMode());
    }
    // Exactly five messages were enqueued.
    assertNull(c.receiveNoWait());
    assertEquals(big.toString(), ((TextMessage) got[0]).getText());
    assertEquals(2, ((BytesMessage) got[1]).getBodyLength());
    assertEquals(6, ((MapMessage) got[2]).getInt("k"));
    assertEquals("s", ((StreamMessage) got[3]).readString());
    // 8 is boxed to an Integer, so the object comparison uses Integer equality with the returned
    // object.
    assertEquals(8, ((ObjectMessage) got[4]).getObject());

    // The CLOB behind the sent text message is taken before clearBody, which must empty it to
    // length 0.
    CLOB lob = ((AQjmsTextMessage) msgs[0]).getGenMessageCont().getTextLob();
    msgs[0].clearBody();
    assertEquals(0, lob.length());
  }

  @Test
  public void bulkSendFailsWhenThePropertyArrayCannotBeBuilt() throws Exception
  {
    // Copies the seed resource, turning the line that declares SYS.AQ$_JMS_MESSAGE_PROPERTIES into
    // a "# " line. The copy is named in a system property keyed by the NOPROPS SID, set before
    // connecting to that SID.
    Path seed = Files.createTempFile("seed", ".txt");
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("stubs/db/seed.txt"))
    {
      Files.writeString(seed, new String(in.readAllBytes(), StandardCharsets.UTF_8)
                              .replace("type SYS.AQ$_JMS_MESSAGE_PROPERTIES ", "# "));
    }
    System.setProperty("stubs.db.seed.NOPROPS", seed.toString());
    Connection c = JmsSendTest.connect("jdbc:oracle:thin:@localhost:1521:NOPROPS");
    AQjmsSession s = (AQjmsSession) c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue q = s.getQueue("JMSUSER", "TEXT_Q");
    try
    {
      ((AQjmsProducer) s.createProducer(q)).bulkSend(q, new Message[] { s.createTextMessage("lost") });
      fail("sent without its properties");
    }
    catch (JMSException e)
    {
    }
    // The failed bulk send must leave no message on the queue.
    assertNull(s.createConsumer(q).receiveNoWait());
    c.close();
  }

  @Test
  public void bulkSendConvertsForeignAndHeaderOnlyMessages() throws Exception
  {
    Queue q = sess.getQueue("JMSUSER", "TEXT_Q");
    // Neither message is a text message of this provider's own kind, so bulk send must convert
    // both: the foreign text keeps its text, and the body-less message is stored with the
    // header-only property.
    TextMessage foreign = JmsSendTest.foreignText("foreign");
    Message header = sess.createMessage();
    ((AQjmsProducer) sess.createSender(q)).bulkSend(new Message[] { foreign, header });

    AQjmsTextMessage_C text = (AQjmsTextMessage_C) JmsSendTest.stored(URL, "TEXT_Q_TAB", foreign,
                                                                      AQjmsTextMessage_C.getFactory());
    assertEquals("foreign", text.getTextVc());
    text = (AQjmsTextMessage_C) JmsSendTest.stored(URL, "TEXT_Q_TAB", header, AQjmsTextMessage_C.getFactory());
    // Element 2 of the property entry holds its value.
    assertEquals("yes", JmsSendTest.property(text.getHeader(), "JMS_OracleHeaderOnly")[2]);
  }

  @Test
  public void bufferedSendAndPublishAreDelivered() throws Exception
  {
    Queue q = sess.getQueue("JMSUSER", "BYTES_Q");
    BytesMessage bm = sess.createBytesMessage();
    bm.writeBytes(new byte[] { 9 });
    // A producer without a destination, so each buffered call names its own.
    AQjmsProducer producer = (AQjmsProducer) sess.createProducer(null);
    producer.bufferSend(q, bm, 4, 0);
    BytesMessage r = (BytesMessage) sess.createConsumer(q).receiveNoWait();
    assertEquals(bm.getJMSMessageID(), r.getJMSMessageID());
    // No delivery mode is set, yet the buffered message comes back non-persistent.
    assertEquals(DeliveryMode.NON_PERSISTENT, r.getJMSDeliveryMode());
    byte[] body = new byte[1];
    r.readBytes(body);
    assertArrayEquals(new byte[] { 9 }, body);

    Topic t = sess.getTopic("JMSUSER", "TEXT_T");
    producer.bufferPublish(t, sess.createTextMessage("buffered"), 4, 0);
    // SUB1's receiver gets the buffered publish at once with receiveNoWait.
    Message got = sess.createTopicReceiver(t, "SUB1", null).receiveNoWait();
    assertNotNull(got);
    assertEquals("buffered", ((TextMessage) got).getText());
  }
}
