/*
 * Tests the XA side of the JMS provider: XA sessions from several XA topic connection factory
 * sources, two-phase commit and rollback through their XAResource, and a plain session whose JDBC
 * connection is in a global transaction. It also checks the factory's JNDI reference, credential
 * defaulting and an XA session's refusal of local transactions. open sets up a separate non-XA
 * reader connection whose consumer on JMSUSER.TEXT_Q sees only committed messages, and received
 * polls it without blocking. commitAndRollback holds the shared two-phase scenario and runs once
 * per data-source-based factory.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TransactionInProgressException;
import javax.jms.XAConnection;
import javax.jms.XASession;
import javax.jms.XATopicConnectionFactory;
import javax.jms.XATopicSession;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.xa.client.OracleXADataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * XA connections from each source of the XA topic connection
 * factory, and the XAResource of their sessions: the driver's, the
 * emulated one and an application's. The JNDI-name sources are not tested
 * (no JNDI provider in the tests).
 */
public class JmsXATest
{
  private static final String SID = "XATEST";
  private static final String URL = "jdbc:oracle:thin:@localhost:1521:" + SID;

  private Connection reader;
  private MessageConsumer receiver;

  /**
   * Minimal Xid with format 1, a global id of 'T' followed by n, and a constant branch qualifier.
   * For example, TestXid(1) gives {'T', 1} and TestXid(2) gives {'T', 2}, so the two branches in
   * commitAndRollback are distinct transactions.
   */
  private static class TestXid implements Xid
  {
    private final byte[] gtrid;

    TestXid(int n) { gtrid = new byte[] { 'T', (byte)n }; }
    public int getFormatId() { return 1; }
    public byte[] getGlobalTransactionId() { return gtrid; }
    public byte[] getBranchQualifier() { return new byte[] { 1 }; }
  }

  private static Properties credentials()
  {
    Properties info = new Properties();
    info.put("user", "JMSUSER");
    info.put("password", "jmspw");
    return info;
  }

  /**
   * Carries URL and credentials, so factories built from it can connect through the no-argument
   * createXAConnection.
   */
  private static OracleDataSource dataSource() throws Exception
  {
    OracleDataSource ds = new OracleDataSource();
    ds.setURL(URL);
    ds.setUser("JMSUSER");
    ds.setPassword("jmspw");
    return ds;
  }

  @Before
  public void open() throws Exception
  {
    // The reader is its own non-XA connection, so its consumer sees a message only after the
    // sending connection's work is committed.
    reader = AQjmsFactory.getQueueConnectionFactory(URL, credentials()).createConnection();
    reader.start();
    Session s = reader.createSession(false, Session.AUTO_ACKNOWLEDGE);
    receiver = s.createConsumer(((AQjmsSession)s).getQueue("JMSUSER", "TEXT_Q"));
  }

  @After
  public void close() throws Exception
  {
    reader.close();
  }

  private String received() throws Exception
  {
    TextMessage m = (TextMessage)receiver.receiveNoWait();
    return (m == null) ? null : m.getText();
  }

  /** Sends in one branch committed in two phases, then in one rolled back. */
  private void commitAndRollback(XATopicConnectionFactory factory) throws Exception
  {
    // Credentials are passed explicitly because the driver test's data source has only its URL
    // set.
    XAConnection conn = factory.createXAConnection("JMSUSER", "jmspw");
    try
    {
      XASession xs = conn.createXASession();
      XAResource res = xs.getXAResource();
      AQjmsSession sess = (AQjmsSession)xs.getSession();
      Queue q = sess.getQueue("JMSUSER", "TEXT_Q");

      Xid xid = new TestXid(1);
      res.start(xid, XAResource.TMNOFLAGS);
      sess.createProducer(q).send(sess.createTextMessage("committed"));
      res.end(xid, XAResource.TMSUCCESS);
      // After end the branch is finished but uncommitted, so the reader still sees nothing.
      assertNull(received());
      // Prepare must vote XA_OK, as the branch did work; commit then runs with onePhase false to
      // finish the two-phase protocol.
      assertEquals(XAResource.XA_OK, res.prepare(xid));
      res.commit(xid, false);
      assertEquals("committed", received());

      // A second branch with a new Xid is rolled back without prepare, so its message never
      // reaches the reader.
      xid = new TestXid(2);
      res.start(xid, XAResource.TMNOFLAGS);
      sess.createProducer(q).send(sess.createTextMessage("rolled back"));
      res.end(xid, XAResource.TMSUCCESS);
      res.rollback(xid);
      assertNull(received());
    }
    finally
    {
      // Closing in finally keeps a failed assertion from leaving the XA connection open.
      conn.close();
    }
  }

  @Test
  public void aSessionInAGlobalTransactionLeavesTheCommitToIt() throws Exception
  {
    // The JDBC connection is opened directly so the test can switch its XA flag and commit it
    // itself.
    java.sql.Connection db = java.sql.DriverManager.getConnection(URL, "JMSUSER", "jmspw");
    Connection conn = AQjmsQueueConnectionFactory.createQueueConnection(db);
    conn.start();
    AQjmsSession sess = (AQjmsSession)conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue q = sess.getQueue("JMSUSER", "TEXT_Q");
    sess.createProducer(q).send(sess.createTextMessage("taken"));
    ((oracle.jdbc.OracleConnection)db).setUsingXAFlag(true);
    // With the flag set, the connection counts as inside a global transaction, so the session
    // leaves the commit of this receive and the next send to the connection's owner.
    assertEquals("taken", ((TextMessage)sess.createConsumer(q).receiveNoWait()).getText());
    sess.createProducer(q).send(sess.createTextMessage("global"));
    conn.close();
    // Closing the JMS connection did not commit the send, so the reader sees nothing yet.
    assertNull(received());

    ((oracle.jdbc.OracleConnection)db).setUsingXAFlag(false);
    // The flag is cleared first because local commit is refused while it is set. This commit
    // publishes "global" and makes the receive of "taken" final, hence one message and then null.
    db.commit();
    db.close();
    assertEquals("global", received());
    assertNull(received());
  }

  @Test
  public void driversXAResourceCommitsAndRollsBack() throws Exception
  {
    OracleXADataSource xads = new OracleXADataSource();
    xads.setURL(URL);
    commitAndRollback(AQjmsFactory.getXATopicConnectionFactory(xads));
  }

  @Test
  public void emulatedXAResourceCommitsAndRollsBack() throws Exception
  {
    commitAndRollback(AQjmsFactory.getXATopicConnectionFactory(dataSource(), null));
  }

  @Test
  public void anApplicationsXAResourceFactoryIsUsed() throws Exception
  {
    // A one-element array lets the anonymous factory record what it made, since it can only
    // capture effectively final locals.
    final XAResource[] made = new XAResource[1];
    AQjmsXAResourceFactory appFactory = new AQjmsXAResourceFactory()
    {
      public XAResource createXAResource(AQjmsXASession s)
      {
        return made[0] = new AQjmsEmulatedXAResource(s);
      }
    };
    XAConnection conn = AQjmsFactory.getXATopicConnectionFactory(dataSource(), appFactory)
                        .createXAConnection();
    try
    {
      // Nothing is made when the connection is created; by the time getXAResource returns, the
      // application factory has run and its resource is the one returned.
      assertNull(made[0]);
      XAResource res = conn.createXASession().getXAResource();
      assertSame(made[0], res);
    }
    finally
    {
      conn.close();
    }
  }

  @Test
  public void xaTopicConnectionsFromEachSource() throws Exception
  {
    // Two sources: a URL with properties, and host, SID, port and driver type. Each must give
    // topic destinations and an AQjmsXAResource.
    XATopicConnectionFactory[] factories = {
      AQjmsFactory.getXATopicConnectionFactory(URL, credentials()),
      AQjmsFactory.getXATopicConnectionFactory("localhost", SID, 1521, "thin"),
    };
    for (int i = 0; i < factories.length; i++)
    {
      javax.jms.XATopicConnection conn = factories[i].createXATopicConnection("JMSUSER", "jmspw");
      try
      {
        XATopicSession xs = conn.createXATopicSession();
        AQjmsSession sess = (AQjmsSession)xs.getTopicSession();
        assertTrue(sess.getTopic("JMSUSER", "TEXT_T") instanceof AQjmsDestination);
        assertTrue(xs.getXAResource() instanceof AQjmsXAResource);
      }
      finally
      {
        conn.close();
      }
    }
  }

  /** The factory's JNDI reference names an object factory that makes a factory of its class. */
  @Test
  public void referenceMakesTheFactoryAgain() throws Exception
  {
    Reference ref = new AQjmsXATopicConnectionFactory().getReference();
    // The object factory is created reflectively through its no-argument constructor; null name,
    // context and environment suffice because the reference carries everything needed.
    ObjectFactory maker = (ObjectFactory)Class.forName(ref.getFactoryClassName()).newInstance();
    assertTrue(maker.getObjectInstance(ref, null, null, null) instanceof AQjmsXATopicConnectionFactory);
  }

  /**
   * One credential may be left out: with properties the other comes from
   * them; without, the connection is refused as a security error.
   */
  @Test
  public void oneNullCredential() throws Exception
  {
    // The properties supply the missing password in the first call and the missing user in the
    // second; each connection is closed at once since only connecting is checked.
    AQjmsFactory.getXATopicConnectionFactory(URL, credentials())
      .createXAConnection("JMSUSER", null).close();
    AQjmsFactory.getXATopicConnectionFactory(URL, credentials())
      .createXAConnection(null, "jmspw").close();
    try
    {
      // The cast selects the Properties overload for the null. With no properties there is no
      // password to fall back on, so only a JMSSecurityException counts as a pass.
      AQjmsFactory.getXATopicConnectionFactory(URL, (Properties)null).createXAConnection("JMSUSER", null);
      fail("connected without a password");
    }
    catch (JMSSecurityException e)
    {
    }
  }

  @Test
  public void xaSessionRefusesLocalTransactionsAndChecksItsType() throws Exception
  {
    XAConnection conn = AQjmsFactory.getXATopicConnectionFactory(dataSource(), null)
                        .createXAConnection();
    try
    {
      // The cast is needed because javax.jms.XAConnection declares only createXASession, not
      // createXATopicSession.
      XATopicSession xs = ((AQjmsXAConnection)conn).createXATopicSession();
      try
      {
        // An XA session's work belongs to the global transaction, so local commit and rollback
        // must throw TransactionInProgressException.
        xs.commit();
        fail("commit on an XA session");
      }
      catch (TransactionInProgressException e)
      {
      }
      try
      {
        xs.rollback();
        fail("rollback on an XA session");
      }
      catch (TransactionInProgressException e)
      {
      }
      // getTopicSession gives the XA session itself, while asking it for a queue session fails
      // with error 107 naming XATopicSession.
      assertSame(xs, xs.getTopicSession());
      try
      {
        ((AQjmsXASession)xs).getQueueSession();
        fail("a topic XA session as queue session");
      }
      catch (JMSException e)
      {
        assertEquals(AQjmsError.getMessage(107, new Object[] { "XATopicSession" }), e.getMessage());
      }
    }
    finally
    {
      conn.close();
    }
  }
}
