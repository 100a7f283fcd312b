/*
 * Sends messages whose body is an object of the JMSUSER.PERSON type, on the ADTTEST database. Each
 * test gets a fresh connection from JmsSendTest.connect with a non-transacted session, and closes
 * the connection afterwards. The payload is checked either in the queue table through
 * JmsSendTest.stored or as a received STRUCT, comparing its attributes. The last test checks that
 * ADT and JMS bodies are refused on the other kind of queue.
 */
package oracle.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sending a message whose body is an object of a user type.
 */
public class JmsAdtMessageTest
{
  private static final String URL = "jdbc:oracle:thin:@localhost:1521:ADTTEST";

  private Connection conn;
  private AQjmsSession sess;

  /** The object type JMSUSER.PERSON (NAME, AGE). */
  static class Person implements ORAData
  {
    private final String name;
    private final int age;

    Person(String name, int age)
    {
      this.name = name;
      this.age = age;
    }

    /**
     * Attribute order is NAME then AGE, matching the indexes 0 and 1 that attributes reads.
     */
    public Datum toDatum(java.sql.Connection c) throws SQLException
    {
      return new STRUCT("JMSUSER.PERSON", new Object[] { name, Integer.valueOf(age) });
    }
  }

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

  /**
   * The age goes through Number so the comparison with an int literal holds whatever Number
   * subclass the struct returns.
   */
  private static Object[] attributes(Object struct)
  {
    Object[] attrs = ((STRUCT) struct).getAttributes();
    return new Object[] { attrs[0], ((Number) attrs[1]).intValue() };
  }

  @Test
  public void adtMessageIsStoredAsItsObjectWithOrWithoutRecipients() throws Exception
  {
    AdtMessage m = sess.createAdtMessage();
    m.setAdtPayload(new Person("Ann", 41));
    sess.createSender(sess.getQueue("JMSUSER", "ADT_Q")).send(m);
    assertArrayEquals(new Object[] { "Ann", 41 },
                      attributes(JmsSendTest.stored(URL, "ADT_Q_TAB", m, null)));

    javax.jms.Topic t = sess.getTopic("JMSUSER", "ADT_T");
    m = sess.createAdtMessage();
    m.setAdtPayload(new Person("Bob", 7));
    ((AQjmsTopicPublisher) sess.createPublisher(t)).publish(m,
      new AQjmsAgent[] { new AQjmsAgent("SUB1", null, 0) }, DeliveryMode.PERSISTENT, 1, 0);
    // receiveNoWait works because the auto-acknowledge session has already made the published
    // message available.
    Message got = sess.createTopicReceiver(t, "SUB1", null).receiveNoWait();
    assertEquals(m.getJMSMessageID(), got.getJMSMessageID());
    assertArrayEquals(new Object[] { "Bob", 7 }, attributes(((AdtMessage) got).getAdtPayload()));
  }

  @Test
  public void adtAndJmsBodiesStayOnTheirOwnQueues() throws Exception
  {
    AdtMessage adt = sess.createAdtMessage();
    adt.setAdtPayload(new Person("Cy", 3));
    // The pairs are crossed: the ADT message goes to TEXT_Q and the text message to ADT_Q. Each
    // send must throw a JMSException with error code 108. fail throws an AssertionError, not a
    // JMSException, so the catch does not hide a send that succeeds.
    Message[] msgs = { adt, sess.createTextMessage("t") };
    String[] queues = { "TEXT_Q", "ADT_Q" };
    for (int i = 0; i < msgs.length; i++)
    {
      try
      {
        sess.createSender(sess.getQueue("JMSUSER", queues[i])).send(msgs[i]);
        fail(queues[i]);
      }
      catch (JMSException e)
      {
        assertEquals("108", e.getErrorCode());
      }
    }
  }
}
