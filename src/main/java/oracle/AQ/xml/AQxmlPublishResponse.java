/*
 * An enqueue response for a destination, adding nothing beyond its superclass constructor.
 */
package oracle.AQ.xml;

public class AQxmlPublishResponse extends AQxmlEnqueueResponse
{
   public AQxmlPublishResponse(String destination)
   {
      super(destination);
   }
}
