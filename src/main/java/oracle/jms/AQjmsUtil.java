package oracle.jms;

import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Helpers of the provider.
 */
class AQjmsUtil
{
  /**
   * Looks a name up in the initial JNDI context; the object found must be
   * of the expected class (error 156 otherwise).
   */
  static Object lookupObject(String jndiName, Class expected)
    throws JMSException
  {
    Object obj = null;

    try
    {
      obj = new InitialContext().lookup(jndiName);
    }
    catch (NamingException ne)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsUtil.lookupObject", ne);
      AQjmsError.throwEx(205, ne);
    }

    if (!expected.isInstance(obj))
      AQjmsError.throwEx(156, (obj == null) ? "null" : obj.getClass().getName());

    return obj;
  }
}
