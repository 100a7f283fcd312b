package oracle.AQ.xml;

/**
 * A request from a client. With autoCommit the work of the request is committed after it; dbName
 * names the data source it runs on.
 */
public abstract class AQxmlClientRequest extends AQxmlDocument
{
   boolean autoCommit = false;
   String  dbName = "default";

   public boolean getAutoCommit()
   {
      return autoCommit;
   }

   public String getDBName()
   {
      return dbName;
   }
}
