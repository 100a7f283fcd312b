package oracle.AQ.xml;

/**
 * How messages are received: the destination (owner and name, or an LDAP alias), the consumer
 * name (for a multi-consumer queue), the dequeue mode (1 browse, 2 locked browse, 3 remove), the
 * navigation (1 first message, 2 next transaction, 3 next message), the visibility (1 immediate,
 * 2 with the transaction), the wait in seconds, the message id, correlation or condition that
 * choose the messages, the signature, the transformation and the number of messages.
 */
public class AQxmlConsumerOption extends AQxmlDestinationOption
{
   String  consumerName;
   int     dequeueMode = 3;
   int     navigationMode = 3;
   int     visibility = 2;
   int     waitTime = 0;
   byte[]  messageId;
   String  correlation;
   String  condition;
   AQxmlSignature signature;
   String  transformation;
   int     batchSize = 1;

   public String getConsumerName()
   {
      return consumerName;
   }

   public int getDequeueMode()
   {
      return dequeueMode;
   }

   public int getNavigationMode()
   {
      return navigationMode;
   }

   public int getVisibility()
   {
      return visibility;
   }

   public int getWaitTime()
   {
      return waitTime;
   }

   public byte[] getMessageId()
   {
      return messageId;
   }

   public String getCorrelation()
   {
      return correlation;
   }

   public String getCondition()
   {
      return condition;
   }

   public AQxmlSignature getSignature()
   {
      return signature;
   }

   public String getTransformation()
   {
      return transformation;
   }

   public int getBatchSize()
   {
      return batchSize;
   }
}
