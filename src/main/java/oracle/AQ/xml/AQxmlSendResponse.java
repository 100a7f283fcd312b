/*
 * An enqueue response for a destination, adding nothing beyond its superclass constructor.
 */
package oracle.AQ.xml;

public class AQxmlSendResponse extends AQxmlEnqueueResponse
{
   public AQxmlSendResponse(String destination)
   {
      super(destination);
   }
}
