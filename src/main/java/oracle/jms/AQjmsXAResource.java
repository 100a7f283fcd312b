/*
 * Passes every XA call straight to a wrapped JDBC XAResource and adds only tracing around it. On
 * success it records entry and exit; on an XAException it logs the exception and rethrows the same
 * object, so the transaction manager still sees the driver's original error code. The owning
 * session is kept so that end can restart that session's consumers once the delegate has ended the
 * branch. isSameRM unwraps another instance of this class, so the resource-manager comparison is
 * always made between the underlying JDBC resources.
 */
package oracle.jms;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The AQ JMS XAResource is a thin wrapper around JDBC XAResource.
 */

public class AQjmsXAResource implements XAResource {

    /**
     * Receives every XA operation; getWrappedXARes exposes it so that isSameRM on another wrapper
     * can compare delegates rather than wrappers.
     */
    private XAResource         m_jdbcXAResource;  // JDBC XAResource
    /**
     * Read only by end, which restarts this session's consumers; no other method touches the
     * session.
     */
    private AQjmsXASession     m_jmsXASession;    // JMS XASession

    // Constructor
    AQjmsXAResource(AQjmsXASession jmsXASession,
        XAResource jdbcXAResource) {
        // Both references are stored as given and never reassigned, so a wrapper stays bound to
        // one delegate and one session for its whole life.
        m_jdbcXAResource = jdbcXAResource;
        m_jmsXASession = jmsXASession;
    }

    // XAResource methods

    public void commit(Xid xid, boolean onePhase) throws XAException {
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.commit",
            "enter: xid=" + xid + " onePhase=" + onePhase);
        try {
             m_jdbcXAResource.commit(xid, onePhase);
        }
        catch (XAException xae) {
             // This catch-trace-rethrow pattern repeats in every method; the exit trace runs only
             // when the delegate returned normally.
             AQjmsOracleDebug.traceEx(1,
               "AQjmsXAResource.commit", xae);
             throw (xae);
        }
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.commit", "exit");
    }

    /**
     * end is the only method here that does work beyond delegating.
     */
    public void end(Xid xid, int flags) throws XAException {
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.end",
            "enter: xid=" + xid + " flags=" + flags);
        try {
            // restartConsumers runs only after the delegate end returns normally; if end throws,
            // the consumers are not restarted.
            m_jdbcXAResource.end(xid, flags);

            // Restart all consumers for delayed redelivery messages
            m_jmsXASession.restartConsumers();
        }
        catch (XAException xae) {
             AQjmsOracleDebug.traceEx(1, "AQjmsXAResource.end", xae);
             throw (xae);
        }
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.end", "exit");
    }

    public void forget(Xid xid) throws XAException {
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.forget",
            "enter: xid=" + xid);
        try {
            m_jdbcXAResource.forget(xid);
        }
        catch (XAException xae) {
             AQjmsOracleDebug.traceEx(1, "AQjmsXAResource.forget", xae);
             throw (xae);
        }
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.forget", "exit");
    }

    public int getTransactionTimeout() throws XAException {
        AQjmsOracleDebug.trace(1,
            "AQjmsXAResource.getTransactionTimeout", "enter");
        // The 0 exists only so the variable is definitely assigned; whenever the method returns,
        // the value is the delegate's.
        int timeout = 0;
        try {
            timeout = m_jdbcXAResource.getTransactionTimeout();
        }
        catch (XAException xae) {
             AQjmsOracleDebug.traceEx(1,
                 "AQjmsXAResource.getTransactionTimeout", xae);
             throw (xae);
        }
        AQjmsOracleDebug.trace(1,
            "AQjmsXAResource.getTransactionTimeout", "exit");
        return timeout;
    }

    /**
     * Package-private accessor used by isSameRM on the other instance when both sides are wrappers
     * of this class.
     */
    XAResource getWrappedXARes() {
       return m_jdbcXAResource;
    }

    public boolean isSameRM(XAResource xares) throws XAException {
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.isSameRM", "enter");
        boolean isSame = false;
        try {
            // The checks run in a fixed order: null returns false without calling the delegate,
            // the same object returns true, another wrapper compares the two delegates, and
            // anything else goes to the delegate as is.
            if (xares == null) {
                isSame = false;
            }
            else if (this == xares) {
                // It's me
                isSame = true;
            }
            else if (xares instanceof AQjmsXAResource) {
                // Compare their delegate XAResources
                isSame = m_jdbcXAResource.isSameRM(((AQjmsXAResource)xares).getWrappedXARes());
            }
            else {
                // NOT my XAResource, compare with my delegate
                isSame = m_jdbcXAResource.isSameRM(xares);
            }
        }
        catch (XAException xae) {
             AQjmsOracleDebug.traceEx(1, "AQjmsXAResource.isSameRM", xae);
             throw (xae);
        }
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.isSameRM", "exit");
        return isSame;
    }

    public int prepare(Xid xid) throws XAException {
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.prepare", "enter: xid=" + xid);
        int result = 0;
        try {
            // The vote, such as XAResource.XA_OK or XA_RDONLY, is returned unchanged.
            result = m_jdbcXAResource.prepare(xid);
        }
        catch (XAException xae) {
            AQjmsOracleDebug.traceEx(1, "AQjmsXAResource.prepare", xae);
            throw (xae);
        }
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.prepare", "exit");
        return result;
    }

    public Xid[] recover(int flag) throws XAException {
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.recover", "enter: flag=" + flag);
        Xid[] xidList = null;
        try {
            // The delegate's array reference is returned directly; null stays null.
            xidList = m_jdbcXAResource.recover(flag);
        }
        catch (XAException xae) {
            AQjmsOracleDebug.traceEx(1, "AQjmsXAResource.recover", xae);
            throw (xae);
        }
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.recover", "exit");
        return xidList;
    }

    public void rollback(Xid xid) throws XAException {
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.rollback",
            "enter: xid=" + xid);
        try {
            m_jdbcXAResource.rollback(xid);
        }
        catch (XAException xae) {
             AQjmsOracleDebug.traceEx(1, "AQjmsXAResource.rollback", xae);
             throw (xae);
        }
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.rollback", "exit");
    }

    public boolean setTransactionTimeout(int seconds) throws XAException {
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.setTransactionTimeout",
            "enter: seconds=" + seconds);
        boolean result = false;
        try {
            // The delegate decides whether the timeout is accepted, and its answer is returned
            // unchanged.
            result = m_jdbcXAResource.setTransactionTimeout(seconds);
        }
        catch (XAException xae) {
             AQjmsOracleDebug.traceEx(1,
                 "AQjmsXAResource.setTransactionTimeout", xae);
             throw (xae);
        }
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.setTransactionTimeout",
            "exit");
        return result;
    }

    public void start(Xid xid, int flags) throws XAException {
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.start",
            "enter: xid=" + xid + " flags=" + flags);
        try {
            // Unlike end, start only delegates and does nothing with the session's consumers.
            m_jdbcXAResource.start(xid, flags);
        }
        catch (XAException xae) {
             AQjmsOracleDebug.traceEx(1, "AQjmsXAResource.start", xae);
             throw (xae);
        }
        AQjmsOracleDebug.trace(1, "AQjmsXAResource.start", "exit");
    }
}
