package oracle.AQ.xml;

/**
 * Asks for the last sequence number that was committed for pushes from a source queue (its id)
 * over a database link.
 */
public class AQxmlSequenceNumRequest extends AQxmlClientRequest
{
   int    qid;
   String databaseLink;

   public int getQid()
   {
      return qid;
   }

   public String getDatabaseLink()
   {
      return databaseLink;
   }
}
