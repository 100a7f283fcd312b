package oracle.jms;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Implemented by an application that gives the XA connections built over
 * its DataSource an XAResource of its own, one per XA session.
 */
public interface AQjmsXAResourceFactory
{
  /**
   * The XAResource for the work of this XA session
   */
  XAResource createXAResource(AQjmsXASession session) throws XAException;
}
