package oracle.jms;

import java.sql.SQLException;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * The AQ JMS XASession interface simplifies the process of using
 * Oracle extensions in an XA environment.
 */

public class AQjmsXASession extends AQjmsSession
    implements XASession, XAQueueSession, XATopicSession {

    private XAResource      m_jmsXAResource;

  /* Package Private Constructor */
  AQjmsXASession(AQjmsXAConnection jms_conn,
                         int sess_type,
                         AQjmsGeneralDBConnection genConn,
                         AQjmsXAResourceFactory xaresFactory) throws JMSException
  {
      // Always transacted, so work is bound to the global transaction; local commit and rollback
      // are rejected below.
      super(jms_conn, Session.SESSION_TRANSACTED,
            true, sess_type, genConn);

      XAConnection xaConn = genConn.getXAConnection();

      try {
          // The XAResource is chosen once per session. With no JDBC XAConnection, a null factory
          // gives the emulated resource and a factory gives an application-made one. Otherwise the
          // JDBC XAConnection's resource is wrapped.
          if (xaConn == null) {
             if (xaresFactory == null)
                // Emulated XAResource
                m_jmsXAResource = new AQjmsEmulatedXAResource(this);
             else
                // XAResource created by the app (from DataSource)
                m_jmsXAResource = xaresFactory.createXAResource(this);
 
          }
          else {
             // JDBC XAConnection
             m_jmsXAResource =
                new AQjmsXAResource(this, xaConn.getXAResource());
          }
      }
      catch (SQLException sqle) {
          // Checked SQL and XA failures while obtaining the XAResource reach the caller as
          // JMSException.
          throw new AQjmsException(sqle);
      }
      catch (XAException xe) {
          throw new AQjmsException(xe);
      }
  }

  // XASession methods

  public synchronized void commit() throws JMSException
  {
     // commit and rollback are not allowed
     // for XASession and XAXXXXSession

     // Throw a TransactionInProgressException
     AQjmsError.throwTranInProgressEx(239, "commit");
  }

  public QueueSession getQueueSession () throws JMSException
  {
     // Only a session of type 10 can be returned as a queue session; type 20 is reported as
     // XATopicSession, any other as XASession.
     if (super.sess_type != 10)
         AQjmsError.throwEx(107, (sess_type == 20) ?
                            "XATopicSession" : "XASession");
     return this;
  }

  public Session getSession () throws JMSException
  {
     // No type check: any XA session can be returned as a plain Session.
     return this;
  }

  public TopicSession getTopicSession () throws JMSException
  {
     if (super.sess_type != 20)
         AQjmsError.throwEx(107, (sess_type == 10) ?
                            "XAQueueSession" : "XASession");
     return this;
  }

  public XAResource getXAResource () 
  {
     return m_jmsXAResource;
  }

  public synchronized void rollback() throws JMSException
  {
     // commit and rollback are not allowed
     // for XASession

     // Throw a TransactionInProgressException
     AQjmsError.throwTranInProgressEx(239, "rollback");
  }
}
