package oracle.AQ.xml;

import java.util.Vector;

import javax.jms.JMSException;

import oracle.jms.AQjmsMessage;
import oracle.jms.AQjmsStreamMessage;

/** The elements of the stream are AQxmlItems, written in their order. */
public class AQxmlJmsStreamMessage extends AQxmlJmsMessage
{
   Vector<AQxmlItem> stream = new Vector<AQxmlItem>();

   AQjmsMessage newJmsMessage() throws JMSException, AQxmlException
   {
      AQjmsStreamMessage msg = new AQjmsStreamMessage();
      for (int i = 0; i < stream.size(); i++)
         msg.writeObject(((AQxmlItem) stream.elementAt(i)).getValue());
      return msg;
   }
}
