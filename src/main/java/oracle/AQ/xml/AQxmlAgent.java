package oracle.AQ.xml;

/**
 * An agent (sender, recipient, reply-to): name, address and protocol, or an LDAP alias that
 * is looked up when the agent is used.
 */
public class AQxmlAgent
{
   String  name;
   String  address;
   int     protocol;
   String  alias;
   transient boolean alias_resolved = false;

   public AQxmlAgent()
   {
   }

   public AQxmlAgent(String name, String address, int protocol)
   {
      this.name = name;
      this.address = address;
      this.protocol = protocol;
   }

   public String getName()
   {
      return name;
   }

   public String getAddress()
   {
      return address;
   }

   public int getProtocol()
   {
      return protocol;
   }

   public String getAlias()
   {
      return alias;
   }

   /** True while only an alias is known. */
   public boolean aliasUnresolved()
   {
      return (alias != null) && !alias_resolved;
   }

   public void setAliasUnresolved(boolean unresolved)
   {
      alias_resolved = !unresolved;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public void setAddress(String address)
   {
      this.address = address;
   }

   public void setProtocol(int protocol)
   {
      this.protocol = protocol;
   }
}
