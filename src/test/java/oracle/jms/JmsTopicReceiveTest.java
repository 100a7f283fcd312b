/*
 * Consumes from the JMSUSER.TEXT_T topic as a receiver for a named recipient, as durable and
 * non-durable subscribers, and with unsubscribe. open starts the connection from connect and looks
 * up the topic. publish sets the color property to the body text, sends either to the subscribers
 * or to a recipient list, closes the publisher and returns the message for its ID. id maps a
 * missing message to null so that assertEquals can compare it.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Topic receivers for a named recipient, durable and non-durable
 * subscribers, unsubscribe.
 */
public class JmsTopicReceiveTest
{
  private static final String URL = "jdbc:oracle:thin:@localhost:1521:TOPICRECV";

  private Connection conn;
  private AQjmsSession sess;
  private Topic topic;

  private static Connection connect() throws Exception
  {
    Properties info = new Properties();
    info.put("user", "JMSUSER");
    info.put("password", "jmspw");
    // The connection is returned unstarted. open starts it; the second connection in the no-local
    // test only sends, which needs no start.
    return AQjmsFactory.getTopicConnectionFactory(URL, info).createConnection();
  }

  @Before
  public void open() throws Exception
  {
    conn = connect();
    conn.start();
    sess = (AQjmsSession) conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
    topic = sess.getTopic("JMSUSER", "TEXT_T");
  }

  @After
  public void close() throws Exception
  {
    conn.close();
  }

  private TextMessage publish(String text, AQjmsAgent[] recipients) throws Exception
  {
    TextMessage m = sess.createTextMessage(text);
    // Color equals the text, so the selector color = 'blue' matches the message published as
    // "blue".
    m.setStringProperty("color", text);
    AQjmsTopicPublisher p = (AQjmsTopicPublisher) sess.createPublisher(topic);
    if (recipients == null)
      p.publish(m);
    else
      p.publish(m, recipients);
    p.close();
    return m;
  }

  private static String id(Message m) throws JMSException
  {
    return m == null ? null : m.getJMSMessageID();
  }

  @Test
  public void topicReceiverGetsWhatIsAddressedToItsRecipient() throws Exception
  {
    TextMessage m = publish("red", new AQjmsAgent[] { new AQjmsAgent("R1", null, 0) });
    String byId = "JMSMessageID = '" + m.getJMSMessageID() + "'";

    // The message is addressed only to R1, so a SUB1 receiver that selects its exact ID still
    // finds nothing.
    assertNull(sess.createTopicReceiver(topic, "SUB1", byId).receiveNoWait());
    TopicReceiver r = sess.createTopicReceiver(topic, "R1", null);
    Message got = r.receiveNoWait();
    assertEquals(m.getJMSMessageID(), got.getJMSMessageID());
    assertEquals("red", ((TextMessage) got).getText());
    assertNull(r.receiveNoWait());
  }

  @Test
  public void durableSubscriberGetsWhatWasPublishedAfterItSubscribed() throws Exception
  {
    publish("before", null);
    // "before" was published before DUR1 existed, so the first message DUR1 receives is the one
    // published while it is open.
    TopicSubscriber d = sess.createDurableSubscriber(topic, "DUR1");
    TextMessage m1 = publish("while open", null);
    assertEquals(m1.getJMSMessageID(), id(d.receiveNoWait()));
    assertNull(d.receiveNoWait());
    d.close();

    // While DUR1 is closed its messages are kept, and reopening it under the same name delivers
    // m2.
    TextMessage m2 = publish("while closed", null);
    d = sess.createDurableSubscriber(topic, "DUR1");
    assertEquals(m2.getJMSMessageID(), id(d.receiveNoWait()));
    d.close();

    // Unsubscribing drops the subscription, so a message published before the name is used again
    // is not kept for it. The final unsubscribe removes DUR1 for the next run.
    sess.unsubscribe("DUR1");
    publish("after unsubscribe", null);
    d = sess.createDurableSubscriber(topic, "DUR1");
    assertNull(d.receiveNoWait());
    d.close();
    sess.unsubscribe("DUR1");
  }

  @Test
  public void subscriberWithSelectorGetsMatchingMessages() throws Exception
  {
    // The subscriber exists before both publishes; the selector skips red and delivers only blue.
    MessageConsumer s = sess.createConsumer(topic, "color = 'blue'");
    publish("red", null);
    TextMessage blue = publish("blue", null);
    assertEquals(blue.getJMSMessageID(), id(s.receiveNoWait()));
    assertNull(s.receiveNoWait());
  }

  @Test
  public void noLocalSubscriberIsNotGivenItsOwnConnectionsMessages() throws Exception
  {
    // With noLocal true, QUIET is not given "own", which was published on this connection, but
    // does get the message sent from the other connection.
    TopicSubscriber quiet = sess.createDurableSubscriber(topic, "QUIET", null, true);
    publish("own", null);
    Connection other = connect();
    try
    {
      Session os = other.createSession(false, Session.AUTO_ACKNOWLEDGE);
      Message m = os.createTextMessage("other");
      os.createProducer(topic).send(m);
      assertEquals(m.getJMSMessageID(), id(quiet.receiveNoWait()));
      assertNull(quiet.receiveNoWait());
    }
    finally
    {
      other.close();
    }
  }

  @Test
  public void unsubscribeOfUnknownNameFails() throws Exception
  {
    try
    {
      // Unsubscribing a name that was never subscribed fails with error code 235.
      sess.unsubscribe("NOSUCH");
      fail();
    }
    catch (JMSException e)
    {
      assertEquals("235", e.getErrorCode());
    }
  }
}
