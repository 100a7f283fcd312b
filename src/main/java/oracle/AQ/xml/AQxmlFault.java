package oracle.AQ.xml;

/**
 * The response to a request that failed: the fault code (110 client, 100 server), its text and,
 * as the detail, the failed status.
 */
public class AQxmlFault extends AQxmlDocument
{
   int                 faultcode;
   String              faultstring;
   AQxmlStatusResponse detail;

   public AQxmlFault(int faultcode, String faultstring, AQxmlStatusResponse detail)
   {
      this.faultcode = faultcode;
      this.faultstring = faultstring;
      this.detail = detail;
   }
}
