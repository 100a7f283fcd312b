package oracle.jms;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;

/**
 * An XAException raised when the JMS work behind an XA resource fails; it
 * reports a resource manager error and keeps the JMSException as its cause.
 */
public class AQjmsXAException extends XAException
{
  public AQjmsXAException(JMSException cause, String msg)
  {
    super(msg);
    errorCode = XAER_RMERR;
    initCause(cause);
  }
}
