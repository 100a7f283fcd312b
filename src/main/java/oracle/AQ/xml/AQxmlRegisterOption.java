package oracle.AQ.xml;

/**
 * A notification registration: the queue (owner and name, or an LDAP alias), the consumer name
 * (for a multi-consumer queue) and the URL that is notified.
 */
public class AQxmlRegisterOption
{
   String  destinationOwner;
   String  destinationName;
   String  destinationAlias;
   String  consumerName;
   String  url;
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

   /** "OWNER.NAME" */
   public String getCompleteDestName()
   {
      return destinationOwner + "." + destinationName;
   }

   public String getConsumerName()
   {
      return consumerName;
   }

   public String getUrl()
   {
      return url;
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
