package oracle.AQ.xml;

/**
 * The destination of an option: owner and name, or an LDAP alias that is looked up before the
 * request runs.
 */
public abstract class AQxmlDestinationOption
{
   String  destinationOwner;
   String  destinationName;
   String  destinationAlias;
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
