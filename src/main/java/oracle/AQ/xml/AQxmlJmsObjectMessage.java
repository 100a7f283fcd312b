package oracle.AQ.xml;

import javax.jms.JMSException;

import oracle.jms.AQjmsMessage;
import oracle.jms.AQjmsObjectMessage;

/**
 * The object is written as the hex of its Java serialization (a message received for the
 * servlet keeps these bytes).
 */
public class AQxmlJmsObjectMessage extends AQxmlJmsMessage
{
   byte[] object;

   public AQxmlJmsObjectMessage()
   {
   }

   public AQxmlJmsObjectMessage(AQjmsObjectMessage msg) throws JMSException
   {
      super(msg);
      object = msg.getBytesData();
   }

   AQjmsMessage newJmsMessage() throws JMSException
   {
      AQjmsObjectMessage msg = new AQjmsObjectMessage();
      msg.setBytesData(object);
      return msg;
   }
}
