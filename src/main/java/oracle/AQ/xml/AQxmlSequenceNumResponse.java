package oracle.AQ.xml;

/** The last sequence number committed for pushes from a source queue over a database link. */
public class AQxmlSequenceNumResponse extends AQxmlServerResponse
{
   String databaseLink;
   String qid;
   String sequenceNumber;

   public AQxmlSequenceNumResponse(String databaseLink, String qid, String sequenceNumber)
   {
      this.databaseLink = databaseLink;
      this.qid = qid;
      this.sequenceNumber = sequenceNumber;
   }
}
