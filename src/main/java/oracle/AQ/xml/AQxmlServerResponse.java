package oracle.AQ.xml;

/** A response of the servlet to a request, with the status of the operation. */
public class AQxmlServerResponse extends AQxmlDocument
{
   AQxmlStatusResponse statusResponse;

   public void setStatusResponse(AQxmlStatusResponse statusResponse)
   {
      this.statusResponse = statusResponse;
   }
}
