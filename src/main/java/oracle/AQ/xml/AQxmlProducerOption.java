package oracle.AQ.xml;

/**
 * Where and how messages are enqueued: the destination (owner and name, or an LDAP alias), the
 * visibility (1 immediate, 2 with the transaction), the transformation; for a push, the source
 * queue id, database link and sequence number of the propagator's batch.
 */
public class AQxmlProducerOption
{
   String  destinationOwner;
   String  destinationName;
   String  destinationAlias;
   int     visibility = 2;
   String  transformation;
   int     sourceQid;
   String  dbLink;
   int     sequenceNumber;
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
