package oracle.AQ.xml;

/**
 * How messages are received: the destination (owner and name, or an LDAP alias), the consumer
 * name (for a multi-consumer queue), the dequeue mode (1 browse, 2 locked browse, 3 remove), the
 * navigation (1 first message, 2 next transaction, 3 next message), the visibility (1 immediate,
 * 2 with the transaction), the wait in seconds, the message id, correlation or condition that
 * choose the messages, the signature, the transformation and the number of messages.
 */
public class AQxmlConsumerOption
{
   String  destinationOwner;
   String  destinationName;
   String  destinationAlias;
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
   transient boolean alias_resolved = false;

   public String getDestinationOwner()
   {
      return destinationOwner;
   }

   public String getDestinationName()
   {
      return destinationName;
   }

   public String getDestinationAlias()
   {
      return destinationAlias;
   }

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

   /** True while the destination is given by an alias that is not yet looked up. */
   public boolean aliasUnresolved()
   {
      return (destinationAlias != null) && !alias_resolved;
   }

   public void setAliasUnresolved(boolean unresolved)
   {
      alias_resolved = !unresolved;
   }

   public void setDestinationOwner(String owner)
   {
      destinationOwner = owner;
   }

   public void setDestinationName(String name)
   {
      destinationName = name;
   }
}
