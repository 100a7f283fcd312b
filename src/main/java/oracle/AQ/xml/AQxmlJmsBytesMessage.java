/*
 * Carries the body of a JMS bytes message as a byte array. The array is copied out of a received
 * message, and it is written into a new message to send.
 */
package oracle.AQ.xml;

import javax.jms.JMSException;

import oracle.jms.AQjmsBytesMessage;
import oracle.jms.AQjmsMessage;

/** The bytes are written in hex. */
public class AQxmlJmsBytesMessage extends AQxmlJmsMessage
{
   byte[] bytes;

   public AQxmlJmsBytesMessage()
   {
   }

   public AQxmlJmsBytesMessage(AQjmsBytesMessage msg) throws JMSException
   {
      super(msg);
      // reset puts the body in read mode at its start, so readBytes fills the array from the first
      // byte.
      msg.reset();
      bytes = new byte[(int) msg.getBodyLength()];
      msg.readBytes(bytes);
   }

   AQjmsMessage newJmsMessage() throws JMSException
   {
      AQjmsBytesMessage msg = new AQjmsBytesMessage();
      // A message with no bytes element is sent with an empty body.
      if (bytes != null)
         msg.writeBytes(bytes);
      return msg;
   }
}
