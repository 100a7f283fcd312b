package oracle.AQ.xml;

import java.util.Vector;

/** The JMS properties of a message: reply-to agent, JMS type and user properties (AQxmlItem). */
public class AQxmlMessagePropertyList
{
   AQxmlAgent        replyTo;
   String            type;
   Vector<AQxmlItem> properties = new Vector<AQxmlItem>();

   public AQxmlAgent getReplyTo()
   {
      return replyTo;
   }
}
