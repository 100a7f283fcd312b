package oracle.AQ.xml;

public class AQxmlCommitRequest extends AQxmlClientRequest
{
   public AQxmlCommitRequest()
   {
   }
}
