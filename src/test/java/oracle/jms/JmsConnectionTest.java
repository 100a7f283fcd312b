/*
 * Opens JMS connections on the CONNTEST database through each AQjmsFactory entry point and the
 * static methods of the queue and topic connection factories. checkWorks proves each one by
 * opening a session, looking up TEXT_Q and closing the connection. Other tests check the errors
 * for a wrong password and an unsupported driver. The last two check a connection over the
 * application's own JDBC connection: closing it neither commits nor closes that connection, and it
 * allows one session at a time.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.DriverManager;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.pool.OracleOCIConnectionPool;
import oracle.jdbc.xa.client.OracleXADataSource;

import org.junit.Test;

/**
 * JMS connections from every source AQjmsFactory and the factories
 * take, each checked by a session that looks a queue up in the database.
 */
public class JmsConnectionTest
{
  private static final String SID  = "CONNTEST";
  private static final String URL  = "jdbc:oracle:thin:@localhost:1521:" + SID;
  /**
   * Same host, port and SID as URL, through the oci8 driver instead of thin.
   */
  private static final String OCI  = "jdbc:oracle:oci8:@localhost:1521:" + SID;

  /**
   * Always the JMSUSER user, with the given password, passed as JDBC connection properties.
   */
  private static Properties credentials(String password)
  {
    Properties info = new Properties();
    info.put("user", "JMSUSER");
    info.put("password", password);
    return info;
  }

  /** A session of the connection finds TEXT_Q (or TEXT_T); then the connection is closed. */
  private static void checkWorks(Connection conn) throws Exception
  {
    try
    {
      AQjmsSession sess = (AQjmsSession)conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
      // The lower-case owner and name come back upper-cased in the complete name.
      AQjmsDestination q = (AQjmsDestination)sess.getQueue("jmsuser", "text_q");
      assertEquals("JMSUSER.TEXT_Q", q.getCompleteName());
      assertEquals("SYS.AQ$_JMS_TEXT_MESSAGE", q.getAdtType());
      // The version number that the session reads from the test database.
      assertEquals((short)10200, sess.getDBVersion());
    }
    finally
    {
      // Closed in finally so a failed check still releases the connection before the next source
      // is tried.
      conn.close();
    }
  }

  @Test
  public void connectionsFromEverySource() throws Exception
  {
    // JDBC url with properties
    checkWorks(AQjmsFactory.getQueueConnectionFactory(URL, credentials("jmspw"))
               .createQueueConnection());
    // url with user and password; an OCI url makes a connection pool
    checkWorks(AQjmsFactory.getQueueConnectionFactory(OCI, null)
               .createQueueConnection("JMSUSER", "jmspw"));
    // host, SID, port and driver
    checkWorks(AQjmsFactory.getTopicConnectionFactory("localhost", SID, 1521, "thin")
               .createTopicConnection("JMSUSER", "jmspw"));
    // DataSource
    OracleDataSource ds = new OracleDataSource();
    ds.setURL(URL);
    ds.setUser("JMSUSER");
    ds.setPassword("jmspw");
    checkWorks(AQjmsFactory.getQueueConnectionFactory(ds).createQueueConnection());
    // XADataSource
    OracleXADataSource xads = new OracleXADataSource();
    xads.setURL(URL);
    // The XA data source holds only the URL; the credentials come with the connection call.
    checkWorks(AQjmsFactory.getXATopicConnectionFactory(xads)
               .createXATopicConnection("JMSUSER", "jmspw"));
    // OCI connection pool
    OracleOCIConnectionPool pool = new OracleOCIConnectionPool("JMSUSER", "jmspw", OCI, null);
    checkWorks(AQjmsQueueConnectionFactory.createQueueConnection(pool));
    // an existing JDBC connection
    java.sql.Connection jdbc = DriverManager.getConnection(URL, "JMSUSER", "jmspw");
    checkWorks(AQjmsTopicConnectionFactory.createTopicConnection(jdbc));
    // checkWorks closed the JMS connection, but the application's JDBC connection must stay open,
    // so the test closes it itself.
    assertFalse(jdbc.isClosed());
    jdbc.close();
  }

  @Test
  public void wrongPasswordIsASecurityError() throws Exception
  {
    try
    {
      AQjmsFactory.getQueueConnectionFactory(URL, credentials("wrong")).createQueueConnection();
      fail("connected with a wrong password");
    }
    catch (JMSSecurityException e)
    {
      // The expected message is looked up by number in AQjmsError rather than written out.
      assertEquals(AQjmsError.getMessage(232), e.getMessage());
    }
  }

  @Test
  public void anUnsupportedDriverIsNamed() throws Exception
  {
    try
    {
      // "odbc" is not a supported driver, and the error message must name it.
      AQjmsFactory.getXATopicConnectionFactory("localhost", SID, 1521, "odbc")
        .createXATopicConnection("JMSUSER", "jmspw");
      fail("connected with an unsupported driver");
    }
    catch (JMSException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("odbc"));
    }
  }

  /**
   * Closing a session and connection over the application's JDBC connection
   * neither commits, rolls back nor closes it: the message sent is committed
   * later by the application.
   */
  @Test
  public void closingLeavesTheApplicationsConnectionAlone() throws Exception
  {
    java.sql.Connection jdbc = DriverManager.getConnection(URL, "JMSUSER", "jmspw");
    QueueConnection qc = AQjmsQueueConnectionFactory.createQueueConnection(jdbc);
    // A transacted session on the application's connection, so the send belongs to that JDBC
    // transaction.
    QueueSession qs = qc.createQueueSession(true, Session.SESSION_TRANSACTED);
    Queue q = ((AQjmsSession)qs).getQueue("JMSUSER", "TEXT_Q");
    qs.createSender(q).send(qs.createTextMessage("later"));
    // Closing the JMS connection must leave the JDBC connection open, with its transaction neither
    // committed nor rolled back.
    qc.close();
    assertFalse(jdbc.isClosed());

    Connection reader = AQjmsFactory.getQueueConnectionFactory(URL, credentials("jmspw"))
                        .createConnection();
    try
    {
      // Started so the reader's consumer can receive at all.
      reader.start();
      Session rs = reader.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageConsumer receiver = rs.createConsumer(q);
      // Nothing is visible until the application commits its own connection, and then the message
      // arrives.
      assertNull(receiver.receiveNoWait());
      jdbc.commit();
      assertEquals("later", ((TextMessage)receiver.receiveNoWait()).getText());
    }
    finally
    {
      reader.close();
      jdbc.close();
    }
  }

  /** The application's connection serves one session at a time. */
  @Test
  public void theApplicationsConnectionServesOneSessionAtATime() throws Exception
  {
    java.sql.Connection jdbc = DriverManager.getConnection(URL, "JMSUSER", "jmspw");
    QueueConnection qc = AQjmsQueueConnectionFactory.createQueueConnection(jdbc);
    try
    {
      QueueSession first = qc.createQueueSession(true, Session.SESSION_TRANSACTED);
      try
      {
        // A second session while the first is open must throw; any JMSException passes, and fail's
        // AssertionError is not caught.
        qc.createQueueSession(true, Session.SESSION_TRANSACTED);
        fail("a second session on the application's connection");
      }
      catch (JMSException e)
      {
      }
      first.close();
      // After the first session closes, a new one must be allowed.
      qc.createQueueSession(true, Session.SESSION_TRANSACTED);
    }
    finally
    {
      // The JMS connection is closed before the JDBC connection it wraps.
      qc.close();
      jdbc.close();
    }
  }
}
