package oracle.AQ.xml;

/**
 * A notification registration: the queue (owner and name, or an LDAP alias), the consumer name
 * (for a multi-consumer queue) and the URL that is notified.
 */
public class AQxmlRegisterOption extends AQxmlDestinationOption
{
   String  consumerName;
   String  url;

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
}
