/*
 * Keeps a fixed table from error number to text and builds the AQxmlException for each error
 * raised through it. The messages read "AQxml-" followed by the code, a colon and the text. All
 * three throwAQEx forms always throw, so a return statement that follows one of their calls is
 * never reached.
 */
package oracle.AQ.xml;

import java.util.Hashtable;

/********************************************************************/
/* class AQxmlError                                                 */
/* Raises the errors of the XML servlet by number                   */
/********************************************************************/
class AQxmlError
{
   static final Hashtable messages = new Hashtable();
   static
   {
      messages.put(Integer.valueOf(401), "internal error or invalid argument");
      messages.put(Integer.valueOf(402), "class not found");
      messages.put(Integer.valueOf(406), "JMS error");
      messages.put(Integer.valueOf(410), "SQL error");
      messages.put(Integer.valueOf(414), "the destination owner must be given");
      messages.put(Integer.valueOf(427), "a consumer name must be given for a multi-consumer queue");
      messages.put(Integer.valueOf(434), "unknown data source name");
      messages.put(Integer.valueOf(436), "AQ error");
      messages.put(Integer.valueOf(437), "the destination alias cannot be resolved in LDAP");
      messages.put(Integer.valueOf(438), "the agent alias cannot be resolved in LDAP");
      messages.put(Integer.valueOf(443), "visibility IMMEDIATE is not allowed for JMS messages");
      messages.put(Integer.valueOf(447), "LDAP naming error");
   }

   static String getMessage(int code)
   {
      // A code missing from the table yields the text null: for example, 999 gives "AQxml-999:
      // null", because Hashtable.get returns null and string concatenation prints it.
      return "AQxml-" + code + ": " + messages.get(Integer.valueOf(code));
   }

   static void throwAQEx(int code) throws AQxmlException
   {
      throw new AQxmlException(getMessage(code), code, null);
   }

   static void throwAQEx(int code, String detail) throws AQxmlException
   {
      // The detail follows another colon: code 434 with detail X gives "AQxml-434: unknown data
      // source name: X".
      throw new AQxmlException(getMessage(code) + ": " + detail, code, null);
   }

   /** The cause's own message is appended to the text where the error is reported. */
   static void throwAQEx(int code, Exception next_ex) throws AQxmlException
   {
      // The text ends in ": ", and the cause is kept for getNextException.
      throw new AQxmlException(getMessage(code) + ": ", code, next_ex);
   }
}
