/*
 * Exercises the receiving side of queues in the JMSUSER schema: the typed bodies, selectors,
 * browsing with and without locks, navigation, transformations, rollback, client acknowledgement
 * and connection stop. Each test gets a started connection and an auto-acknowledge session. send
 * enqueues a text message with a correlation ID and a color property and returns it, so the
 * message ID assigned on send can be matched later. The tests expect their own messages to be
 * first on each queue and the queue to be empty once drained, so leftovers from an earlier run
 * would break them.
 */
package oracle.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Receiving from queues (receive, selectors, browse, navigation,
 * rollback of a transacted session).
 */
public class JmsReceiveTest
{
  private static final String URL = "jdbc:oracle:thin:@localhost:1521:RECVTEST";

  private Connection conn;
  private AQjmsSession sess;

  /**
   * Starts the connection before returning it; a stopped connection delivers nothing, as the last
   * test shows.
   */
  private static Connection connect() throws Exception
  {
    Properties info = new Properties();
    info.put("user", "JMSUSER");
    info.put("password", "jmspw");
    Connection c = AQjmsFactory.getQueueConnectionFactory(URL, info).createConnection();
    c.start();
    return c;
  }

  @Before
  public void open() throws Exception
  {
    conn = connect();
    sess = (AQjmsSession) conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  @After
  public void close() throws Exception
  {
    conn.close();
  }

  private Queue queue(String name) throws Exception
  {
    return sess.getQueue("JMSUSER", name);
  }

  /**
   * Uses a new producer on each call; the returned message carries the ID that send assigned to
   * it.
   */
  private TextMessage send(Queue q, String text, String corr, String color) throws Exception
  {
    TextMessage m = sess.createTextMessage(text);
    m.setJMSCorrelationID(corr);
    m.setStringProperty("color", color);
    sess.createProducer(q).send(m);
    return m;
  }

  @Test
  public void eachMessageTypeComesBackWithBodyHeadersAndProperties() throws Exception
  {
    ArrayList<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
    BytesMessage bm = sess.createBytesMessage();
    bm.writeBytes(new byte[] { 1, 2, 3 });
    MapMessage mm = sess.createMapMessage();
    mm.setInt("k", 7);
    StreamMessage sm = sess.createStreamMessage();
    sm.writeString("s");
    sm.writeInt(5);
    Message[] sent = { sess.createTextMessage("hello"), bm, mm, sm, sess.createObjectMessage(list) };
    String[] names = { "TEXT_Q", "BYTES_Q", "MAP_Q", "STREAM_Q", "OBJECT_Q" };

    // Each message goes to the queue at the same index and is received straight back before the
    // next queue is used.
    for (int i = 0; i < sent.length; i++)
    {
      Queue q = queue(names[i]);
      sent[i].setJMSCorrelationID("corr" + i);
      sent[i].setIntProperty("n", i);
      sess.createProducer(q).send(sent[i], DeliveryMode.PERSISTENT, 3, 0);

      MessageConsumer c = sess.createConsumer(q);
      // i % 3 rotates the receive style: i = 0 and 3 use a blocking receive, i = 1 and 4 a 2000 ms
      // timed receive, and i = 2 receiveNoWait. The blocking form would hang if the message were
      // never delivered.
      Message r = (i % 3 == 0) ? c.receive() : (i % 3 == 1) ? c.receive(2000) : c.receiveNoWait();
      assertEquals(names[i], sent[i].getJMSMessageID(), r.getJMSMessageID());
      assertEquals("corr" + i, r.getJMSCorrelationID());
      assertEquals(3, r.getJMSPriority());
      assertEquals(i, r.getIntProperty("n"));
      // A second read must find the queue empty; for the text queue a 1 ms timed receive must also
      // return null.
      assertNull(c.receiveNoWait());
      if (i == 0)
        assertNull(c.receive(1));
      c.close();

      // The branch goes by the runtime type of the received message; the last branch casts to
      // ObjectMessage because that is the only type left.
      if (r instanceof TextMessage)
        assertEquals("hello", ((TextMessage) r).getText());
      else if (r instanceof BytesMessage)
      {
        // The buffer is larger than the body, so readBytes returns the 3 bytes it read, and only
        // those are compared.
        byte[] b = new byte[10];
        assertEquals(3, ((BytesMessage) r).readBytes(b));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(b, 3));
      }
      else if (r instanceof MapMessage)
        assertEquals(7, ((MapMessage) r).getInt("k"));
      else if (r instanceof StreamMessage)
      {
        assertEquals("s", ((StreamMessage) r).readString());
        assertEquals(5, ((StreamMessage) r).readInt());
      }
      else
        assertEquals(list, ((ObjectMessage) r).getObject());
    }
  }

  @Test
  public void selectorsOnMessageIdCorrelationAndProperty() throws Exception
  {
    Queue q = queue("TEXT_Q");
    TextMessage red = send(q, "1", "A", "red");
    TextMessage blue = send(q, "2", "B", "blue");
    TextMessage green = send(q, "3", "C", "green");

    // Each selector skips messages ahead of its match: the ID picks blue although red is first,
    // and correlation C picks green.
    Message r = sess.createConsumer(q, "JMSMessageID= '" + blue.getJMSMessageID() + "'").receiveNoWait();
    assertEquals(blue.getJMSMessageID(), r.getJMSMessageID());
    r = sess.createConsumer(q, "JMSCorrelationID='C'").receiveNoWait();
    assertEquals(green.getJMSMessageID(), r.getJMSMessageID());
    MessageConsumer c = sess.createConsumer(q, "color = 'red'");
    assertEquals(red.getJMSMessageID(), c.receiveNoWait().getJMSMessageID());
    assertNull(c.receiveNoWait());
    // All three messages have been taken by their selectors, so an unfiltered consumer finds
    // nothing.
    assertNull(sess.createConsumer(q).receiveNoWait());
  }

  @Test
  public void browseLeavesMessagesAndLockedBrowseHoldsThemUntilRollback() throws Exception
  {
    Queue q = queue("TEXT_Q");
    TextMessage m1 = send(q, "1", "A", "red");
    TextMessage m2 = send(q, "2", "B", "blue");

    // Browsing does not remove messages, and each getEnumeration starts again from the head, so
    // both passes see m1 and then m2.
    QueueBrowser b = sess.createBrowser(q);
    for (int pass = 0; pass < 2; pass++)
    {
      Enumeration e = b.getEnumeration();
      assertEquals(m1.getJMSMessageID(), ((Message) e.nextElement()).getJMSMessageID());
      assertEquals(m2.getJMSMessageID(), ((Message) e.nextElement()).getJMSMessageID());
      assertFalse(e.hasMoreElements());
    }
    assertFalse(sess.createBrowser(q, "color = 'green'").getEnumeration().hasMoreElements());

    // A second connection with a transacted session makes the browse with locking true. m1 is
    // hidden from this session's consumer until that transaction rolls back.
    Connection other = connect();
    try
    {
      Session ts = other.createSession(true, Session.SESSION_TRANSACTED);
      AQjmsConsumer locker = (AQjmsConsumer) ts.createConsumer(q);
      assertEquals(m1.getJMSMessageID(), locker.browseNoWait(true).getJMSMessageID());

      MessageConsumer c = sess.createConsumer(q);
      // The consumer skips the locked m1 and takes m2, then finds nothing.
      assertEquals(m2.getJMSMessageID(), c.receiveNoWait().getJMSMessageID());
      assertNull(c.receiveNoWait());
      ts.rollback();
      // After the rollback releases it, m1 can be received again.
      assertEquals(m1.getJMSMessageID(), c.receiveNoWait().getJMSMessageID());
    }
    finally
    {
      other.close();
    }
  }

  @Test
  public void navigationModeChoosesFirstOrNextMessage() throws Exception
  {
    Queue q = queue("TEXT_Q");
    TextMessage m1 = send(q, "1", "A", "red");
    TextMessage m2 = send(q, "2", "B", "blue");

    AQjmsConsumer c = (AQjmsConsumer) sess.createConsumer(q);
    // Without locking, each browse moves past the last message browsed: the first call gives m1
    // and the next gives m2.
    assertEquals(m1.getJMSMessageID(), c.browseNoWait(false).getJMSMessageID());
    assertEquals(m2.getJMSMessageID(), c.browse(1000, false).getJMSMessageID());
    // FIRST_MESSAGE sends the next browse back to the head. Because browsing removed nothing, the
    // receives still get m1 and then m2.
    c.setNavigationMode(AQjmsConsumer.FIRST_MESSAGE);
    assertEquals(m1.getJMSMessageID(), c.browseNoWait(false).getJMSMessageID());
    assertEquals(m1.getJMSMessageID(), c.receiveNoWait().getJMSMessageID());
    assertEquals(m2.getJMSMessageID(), c.receiveNoWait().getJMSMessageID());
    assertNull(c.receiveNoWait());
  }

  @Test
  public void transformationIsAppliedOnReceive() throws Exception
  {
    Queue q = queue("TEXT_Q");
    send(q, "hello", "A", "red");

    AQjmsConsumer c = (AQjmsConsumer) sess.createConsumer(q);
    // Receiving with an unknown transformation throws, but the message is not consumed; the next
    // receive with a valid transformation still finds it.
    c.setTransformation("JMSUSER.NO_SUCH");
    try
    {
      c.receiveNoWait();
      fail("an unknown transformation");
    }
    catch (JMSException e)
    {
    }
    c.setTransformation("JMSUSER.TEXT_UPPER");
    assertEquals("HELLO", ((TextMessage) c.receiveNoWait()).getText());
  }

  @Test
  public void rollbackOfTransactedSessionGivesReceivedMessageBack() throws Exception
  {
    Queue q = queue("TEXT_Q");
    TextMessage m = send(q, "1", "A", "red");

    // Transacted session on the same connection: the first delivery is not marked redelivered,
    // rollback returns the message, and the second delivery is marked. The commit then consumes
    // it, which leaves the queue empty.
    Session ts = conn.createSession(true, Session.SESSION_TRANSACTED);
    MessageConsumer c = ts.createConsumer(q);
    Message r = c.receiveNoWait();
    assertEquals(m.getJMSMessageID(), r.getJMSMessageID());
    assertFalse(r.getJMSRedelivered());
    ts.rollback();

    r = c.receiveNoWait();
    assertEquals(m.getJMSMessageID(), r.getJMSMessageID());
    assertTrue(r.getJMSRedelivered());
    ts.commit();
    assertNull(sess.createConsumer(q).receiveNoWait());
  }

  @Test
  public void clientAcknowledgeKeepsMessagesUntilAcknowledged() throws Exception
  {
    Queue q = queue("TEXT_Q");
    TextMessage m = send(q, "1", "A", "red");

    Session cs = conn.createSession(false, Session.CLIENT_ACKNOWLEDGE);
    MessageConsumer c = cs.createConsumer(q);
    // Until it is acknowledged, the message received in the client-acknowledge session is
    // invisible to the auto-acknowledge session.
    assertEquals(m.getJMSMessageID(), c.receiveNoWait().getJMSMessageID());
    assertNull(sess.createConsumer(q).receiveNoWait());
    // recover redelivers the unacknowledged message with the redelivered flag set.
    cs.recover();

    Message r = c.receiveNoWait();
    assertEquals(m.getJMSMessageID(), r.getJMSMessageID());
    assertTrue(r.getJMSRedelivered());
    // Once acknowledged, a further recover brings nothing back and the message is gone for every
    // session.
    r.acknowledge();
    cs.recover();
    assertNull(c.receiveNoWait());
    assertNull(sess.createConsumer(q).receiveNoWait());
  }

  @Test
  public void stoppedConnectionDeliversNothingUntilStarted() throws Exception
  {
    Queue q = queue("TEXT_Q");
    TextMessage m = send(q, "1", "A", "red");

    // While the connection is stopped, neither a no-wait receive nor a 100 ms receive returns the
    // waiting message; start makes it available at once.
    conn.stop();
    MessageConsumer c = sess.createConsumer(q);
    assertNull(c.receiveNoWait());
    assertNull(c.receive(100));
    conn.start();
    assertEquals(m.getJMSMessageID(), c.receiveNoWait().getJMSMessageID());
  }
}
