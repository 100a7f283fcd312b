package oracle.jms;

import java.sql.SQLException;

import javax.jms.JMSException;

/**
 * A JMSException of the provider. Its error code is the provider's code,
 * or the database error code of the SQLException it wraps.
 */
public class AQjmsException extends JMSException
{
  public AQjmsException(String msg, int code)
  {
    super(msg, Integer.toString(code));
  }

  public AQjmsException(String msg, int code, Exception linked)
  {
    this(msg, code);
    setLinkedException(linked);
    initCause(linked);
  }

  public AQjmsException(String msg, Exception linked)
  {
    super(msg);
    setLinkedException(linked);
    initCause(linked);
  }

  /**
   * Wraps an exception: its message becomes the message, and a
   * SQLException's error code the error code.
   */
  public AQjmsException(Exception linked)
  {
    this(linked.getMessage(),
         (linked instanceof SQLException) ? ((SQLException)linked).getErrorCode() : 0,
         linked);
  }
}
