/*
 * Checks transacted JMS sessions on one queue. Sends from the transacted session stay invisible to
 * a second, auto-acknowledge session on the same connection until commit, and rollback discards
 * them. Closing the transacted session drops uncommitted sends. A non-transacted session refuses
 * commit and rollback with the AQjmsError texts 227 and 228. Each test gets a fresh connection and
 * both sessions from open, and close shuts the connection.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.IllegalStateException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Transacted sessions; commit makes the work of the session last,
 * rollback undoes it.
 */
public class JmsTransactionTest
{
  private static final String URL = "jdbc:oracle:thin:@localhost:1521:TXTEST";

  private Connection conn;
  private AQjmsSession tx;
  private AQjmsSession auto;
  private Queue queue;

  @Before
  public void open() throws Exception
  {
    Properties info = new Properties();
    info.put("user", "JMSUSER");
    info.put("password", "jmspw");
    conn = AQjmsFactory.getQueueConnectionFactory(URL, info).createConnection();
    conn.start();
    // tx holds its sends until commit, while auto acknowledges each receive at once and serves as
    // the independent observer of what tx has made final.
    tx = (AQjmsSession)conn.createSession(true, Session.SESSION_TRANSACTED);
    auto = (AQjmsSession)conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
    // Both sessions share the connection, so the queue looked up through auto is also usable by
    // tx's producer.
    queue = auto.getQueue("JMSUSER", "TEXT_Q");
  }

  @After
  public void close() throws Exception
  {
    // Closing the connection closes both sessions, which rolls back anything tx left uncommitted,
    // so no test leaks messages into the next.
    conn.close();
  }

  private String text(MessageConsumer c) throws Exception
  {
    // receiveNoWait gives null when no message is waiting, so text returns null for an empty queue
    // instead of blocking.
    TextMessage m = (TextMessage)c.receiveNoWait();
    return (m == null) ? null : m.getText();
  }

  @Test
  public void commitAndRollbackOfSends() throws Exception
  {
    MessageProducer sender = tx.createProducer(queue);
    MessageConsumer other = auto.createConsumer(queue);

    sender.send(tx.createTextMessage("undone"));
    // The rollback discards "undone" before it was ever visible, and the next send starts a new
    // transaction.
    tx.rollback();
    sender.send(tx.createTextMessage("kept"));
    // "kept" is sent but not committed, so the observer still finds nothing.
    assertNull(text(other));
    tx.commit();
    assertEquals("kept", text(other));
    // A second, empty receive shows that "undone" never arrived and "kept" came only once.
    assertNull(text(other));
  }

  @Test
  public void closingATransactedSessionRollsBack() throws Exception
  {
    tx.createProducer(queue).send(tx.createTextMessage("dropped"));
    // Closing a transacted session with an uncommitted send rolls it back, so a new consumer on
    // auto finds nothing.
    tx.close();
    assertNull(text(auto.createConsumer(queue)));
  }

  @Test
  public void aSessionWithoutTransactionRefusesCommitAndRollback() throws Exception
  {
    // Each refusal must be an IllegalStateException whose message equals the AQjmsError text for
    // its own number, not just any failure.
    try
    {
      auto.commit();
      fail("commit of a session without transaction");
    }
    catch (IllegalStateException e)
    {
      assertEquals(AQjmsError.getMessage(227), e.getMessage());
    }
    try
    {
      auto.rollback();
      fail("rollback of a session without transaction");
    }
    catch (IllegalStateException e)
    {
      assertEquals(AQjmsError.getMessage(228), e.getMessage());
    }
  }
}
