package oracle.AQ.xml;

import java.util.Vector;

/**
 * A request that enqueues the messages of its list (AQxmlMessage elements) to the destination
 * of its producer option.
 */
public abstract class AQxmlEnqueueRequest extends AQxmlClientRequest
{
   AQxmlProducerOption  producerOption = new AQxmlProducerOption();
   Vector<AQxmlMessage> messageList = new Vector<AQxmlMessage>();

   public AQxmlProducerOption getProducerOption()
   {
      return producerOption;
   }

   public Vector getMessageList()
   {
      return messageList;
   }

   /** True for JMS messages, false for RAW and object (ADT, XMLType) messages. */
   public boolean isJmsRequest()
   {
      return (messageList.size() > 0) &&
             (messageList.elementAt(0) instanceof AQxmlJmsMessage);
   }
}
