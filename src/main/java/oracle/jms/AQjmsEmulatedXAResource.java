package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * AQjmsEmulatedXAResource is used by Oracle AQ JMS provider to emulate
 * an XA resource in a local JMS transaction
 */

public class AQjmsEmulatedXAResource implements XAResource
{
  /**
   * All transactional work is delegated to this session's local transaction; the Xid is only
   * traced.
   */
  private Session m_session;
  /**
   * Zero until setTransactionTimeout is called.
   */
  private int m_transactionTimeout;

  /**
   * Creates a new AQjmsEmulatedXAResource
   * @param sess the session holdng the local transaction
   */
  public AQjmsEmulatedXAResource(Session sess)
  {
    m_session = sess;
  }


  /**
   * commits the local transaction. 
   * 
   * @param xid a global transaction id
   * @param onePhase true if one phase commit protocol is used
   */
  public void commit(Xid xid,
                     boolean onePhase)
                     throws XAException
  {
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.commit",
                 "enter: xid=" + xid + " onePhase=" + onePhase);
    try
    {
      // The same local commit runs whether onePhase is true or false.
      if (m_session instanceof AQjmsSession)
        ((AQjmsSession)m_session).localCommit();
      else
        m_session.commit();
    }
    catch(JMSException jmse)
    {
      AQjmsOracleDebug.traceEx(1, "AQjmsEmulatedXAResource.commit", jmse);
      throw new AQjmsXAException(jmse, "AQjmsEmulatedXAResource.commit failed. xid="+
                                       xid + ", onePhase=" + onePhase);
    }
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.commit", "exit");
  }


  /**
   * disassociates the transction with this XA resource
   *
   * @param xid a global transction id
   * @param flags TMSUCCESS, TMSUSPEND, or TMFAIL
   */
  public void end(Xid xid, int flags)
                  throws XAException
  {
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.end",
                 "enter: xid=" + xid +
                 " flags=" + flags);

    // restart message consumers
    if (m_session instanceof AQjmsSession)
      ((AQjmsSession)m_session).restartConsumers();

    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.end", "exit");
  }

  /**
   * forgets about the heuristically completed transction
   *
   * @param xid a global transction id
   */
  public void forget(Xid xid)
                     throws XAException
  {
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.forget", "enter: xid="+xid);
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.forget", "exit");
  }

  /**
   * returns the transaction timeout value
   */
  public int getTransactionTimeout()
                                   throws XAException
  {

    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.getTransactionTimeout",
                 "enter");
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.getTransactionTimeout",
                 "exit: transaction timeout="+m_transactionTimeout);
    return m_transactionTimeout;
  }


  /**
   * returns true if xares refers to the same XA resource manager
   *
   * @param xares another XA resource
   *
   * @return true if xares refers to the same local JMS transaction
   * holder as this resource. We do not check for global transaction
   * identity as we are not really enlisting into a distributed
   * transaction.
   */
  public boolean isSameRM(XAResource xares)
                          throws XAException
  {
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.isSameRM", "enter");

    boolean isSame = false;

    // Two emulated resources are the same manager only when they wrap the same session object, so
    // a transaction manager may join them into one branch.
    if (xares == null)
      isSame = false;
    else if  (this == xares)
      isSame = true;
    else if  (xares instanceof AQjmsEmulatedXAResource)
      isSame = (m_session == ((AQjmsEmulatedXAResource)xares).m_session);
    else
      isSame = false;

    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.isSameRM: isSameRM=" + isSame,
                 "exit");

    return isSame;
  }


  /**
   * Does nothing. Always returns XA_OK
   *
   * @param xid a global transction id
   */
  public int prepare(Xid xid)
                     throws XAException
  {
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.prepare",
                 "enter: xid=" + xid);

    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.prepare", "exit");

    // No vote is cast here; the work is only made durable by the later commit, so a failure can
    // surface only there.
    return XA_OK;
  }


  /**
   * Does nothing. Always returns an empty recovery list
   *
   * @param flag XA recovery flag
   * @return recovery list
   */
  public Xid[] recover(int flag)
                       throws XAException
  {
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.recover",
                 "enter: flag=" + flag);
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.recover", "exit");

    // Nothing is kept in a prepared state, so there is never anything to recover.
    return new Xid[0];
  }


  /**
   * rollsback the transaction
   *
   * @param xid a global transction id
   */
  public void rollback(Xid xid)
                       throws XAException
  {
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.rollback",
                 "enter: xid=" + xid);
    try
    {
      if (m_session instanceof AQjmsSession)
        ((AQjmsSession)m_session).localRollback();
      else
        m_session.rollback();
    }
    catch(JMSException jmse)
    {
      AQjmsOracleDebug.traceEx(1, "AQjmsEmulatedXAResource.rollback", jmse);
      throw new AQjmsXAException(jmse, "AQjmsEmulatedXAResource.rollback failed. xid="+xid);
    }
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.rollback", "exit");
  }

  /**
   * sets the transaction timeout value in seconds;
   * the value is only stored, not enforced
   *
   * @param seconds timeout value
   */
  public boolean setTransactionTimeout(int seconds)
                                       throws XAException
  {
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.setTransactionTimeout",
                 "enter: seconds=" + seconds);
    m_transactionTimeout = seconds;
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.setTransactionTimeout",
                 "exit");
    return true;
  }

  /**
   * associates the transction with this XA resource
   *
   * @param xid a global transction id
   * @param flags TMNOFLAGS, TMRESUME or TMJOIN
   */
  public void start(Xid xid,
                    int flags)
                    throws XAException
  {
    // Nothing to associate: the session's local transaction is already active and flags are
    // ignored.
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.start",
                 "enter: xid=" + xid +
                 " flags=" + flags);
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.start", "exit");
  }
}
