/*
 * Carries a JMS text message's text to and from the XML layer: the constructor copies it out of a
 * message, and newJmsMessage builds a new one holding it.
 */
package oracle.AQ.xml;

import javax.jms.JMSException;

import oracle.jms.AQjmsMessage;
import oracle.jms.AQjmsTextMessage;

public class AQxmlJmsTextMessage extends AQxmlJmsMessage
{
   String text;

   public AQxmlJmsTextMessage()
   {
   }

   public AQxmlJmsTextMessage(AQjmsTextMessage msg) throws JMSException
   {
      super(msg);
      text = msg.getText();
   }

   AQjmsMessage newJmsMessage() throws JMSException
   {
      AQjmsTextMessage msg = new AQjmsTextMessage();
      msg.setText(text);
      return msg;
   }
}
