package oracle.AQ.xml;

/**
 * Where and how messages are enqueued: the destination (owner and name, or an LDAP alias), the
 * visibility (1 immediate, 2 with the transaction), the transformation; for a push, the source
 * queue id, database link and sequence number of the propagator's batch.
 */
public class AQxmlProducerOption extends AQxmlDestinationOption
{
   int     visibility = 2;
   String  transformation;
   int     sourceQid;
   String  dbLink;
   int     sequenceNumber;

   public int getVisibility()
   {
      return visibility;
   }

   public String getTransformation()
   {
      return transformation;
   }

   public int getSourceQid()
   {
      return sourceQid;
   }

   public String getDbLink()
   {
      return dbLink;
   }

   public int getSequenceNumber()
   {
      return sequenceNumber;
   }
}
