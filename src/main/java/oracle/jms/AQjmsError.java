package oracle.jms;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TransactionInProgressException;

/**
 * Builds and throws the provider's errors. The text of a code comes from
 * the bundle oracle.jms.AQjmsMessages in the default locale; every throw
 * method throws, none returns normally.
 */
public class AQjmsError
{
  private static final String BUNDLE = "oracle.jms.AQjmsMessages";

  /**
   * The text of a code, with no arguments filled in
   */
  public static String getMessage(int code)
  {
    return ResourceBundle.getBundle(BUNDLE).getString(Integer.toString(code));
  }

  /**
   * The text of a code with {0}, {1}... replaced by the arguments
   */
  static String getMessage(int code, Object[] args)
  {
    return MessageFormat.format(getMessage(code), args);
  }

  public static void throwEx(int code) throws JMSException
  {
    throw new AQjmsException(getMessage(code), code);
  }

  public static void throwEx(int code, String arg) throws JMSException
  {
    throw new AQjmsException(getMessage(code, new Object[] { arg }), code);
  }

  public static void throwEx(int code, String arg1, String arg2)
    throws JMSException
  {
    throw new AQjmsException(getMessage(code, new Object[] { arg1, arg2 }),
                             code);
  }

  /**
   * Throws the error of a code caused by another exception, which becomes
   * the linked exception; its message fills {0}.
   */
  public static void throwEx(int code, Exception cause) throws JMSException
  {
    throw new AQjmsException(getMessage(code, new Object[] { cause.getMessage() }),
                             code, cause);
  }

  public static void throwInvalidDestEx(int code) throws JMSException
  {
    throw new InvalidDestinationException(getMessage(code),
                                          Integer.toString(code));
  }

  public static void throwIllegalStateEx(int code) throws JMSException
  {
    throw new IllegalStateException(getMessage(code), Integer.toString(code));
  }

  public static void throwMsgNotWriteableEx(int code) throws JMSException
  {
    throw new MessageNotWriteableException(getMessage(code),
                                           Integer.toString(code));
  }

  public static void throwMsgFormatEx(int code, String arg) throws JMSException
  {
    throw new MessageFormatException(getMessage(code, new Object[] { arg }),
                                     Integer.toString(code));
  }

  public static void throwTranInProgressEx(int code, String arg)
    throws JMSException
  {
    throw new TransactionInProgressException(getMessage(code, new Object[] { arg }),
                                             Integer.toString(code));
  }
}
