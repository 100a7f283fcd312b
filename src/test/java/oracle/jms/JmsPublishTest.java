/*
 * Publishes to the JMSUSER.TEXT_T topic and reads back per consumer name, on a connection from
 * JmsSendTest.connect with a non-transacted auto-acknowledge session that open builds and close
 * tears down. The first test publishes one message to the topic's subscribers and a second one to
 * an explicit agent list, then drains each consumer through next. The second test checks that a
 * queue sender refuses topic-only calls.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Publishing to a topic's subscribers and to an explicit recipient list.
 */
public class JmsPublishTest
{
  private static final String URL = "jdbc:oracle:thin:@localhost:1521:PUBTEST";

  private Connection conn;
  private AQjmsSession sess;
  private Topic topic;

  @Before
  public void open() throws Exception
  {
    conn = JmsSendTest.connect(URL);
    sess = (AQjmsSession) conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
    topic = sess.getTopic("JMSUSER", "TEXT_T");
  }

  @After
  public void close() throws Exception
  {
    conn.close();
  }

  /**
   * Opens a new topic receiver for the given consumer name on each call, and returns null when
   * nothing is waiting, otherwise the body text; a non-text message would fail the cast.
   */
  private String next(String consumer) throws Exception
  {
    Message m = sess.createTopicReceiver(topic, consumer, null).receiveNoWait();
    return m == null ? null : ((TextMessage) m).getText();
  }

  @Test
  public void publishReachesEverySubscriberOrTheRecipientList() throws Exception
  {
    AQjmsTopicPublisher publisher = (AQjmsTopicPublisher) sess.createPublisher(topic);
    TextMessage all = sess.createTextMessage("all");
    publisher.publish(all);
    TextMessage some = sess.createTextMessage("some");
    // The agent list takes the place of the subscribers for this message: SUB2 and OTHER receive
    // "some" and SUB1 does not.
    publisher.publish(some, new AQjmsAgent[] { new AQjmsAgent("SUB2", null, 0),
                                               new AQjmsAgent("OTHER", null, 0) },
                      DeliveryMode.PERSISTENT, 2, 0);
    assertNotNull(some.getJMSMessageID());

    Message got = sess.createTopicReceiver(topic, "SUB1", null).receiveNoWait();
    assertEquals(all.getJMSMessageID(), got.getJMSMessageID());
    // The received copy carries a connection ID property that the sender never set, so the publish
    // path adds it.
    assertNotNull(got.getStringProperty("JMS_OracleConnectionID"));
    assertNull(next("SUB1"));
    // SUB2 gets both messages in publish order, while OTHER gets only the one addressed to it.
    assertEquals("all", next("SUB2"));
    assertEquals("some", next("SUB2"));
    assertEquals("some", next("OTHER"));
    assertNull(next("OTHER"));
  }

  @Test
  public void aSenderRefusesTopicCalls() throws Exception
  {
    // The cast exposes publish and getTopic on a queue sender. Both must throw a JMSException
    // whose message ends in QueueSender, and that message doubles as the assertion text if the
    // check fails.
    AQjmsProducer sender = (AQjmsProducer) sess.createSender(sess.getQueue("JMSUSER", "TEXT_Q"));
    try
    {
      sender.publish(sess.createTextMessage("x"));
      fail();
    }
    catch (JMSException e)
    {
      assertTrue(e.getMessage(), e.getMessage().endsWith("QueueSender"));
    }
    try
    {
      sender.getTopic();
      fail();
    }
    catch (JMSException e)
    {
      assertTrue(e.getMessage(), e.getMessage().endsWith("QueueSender"));
    }
  }
}
