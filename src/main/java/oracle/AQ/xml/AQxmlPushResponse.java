/*
 * An enqueue response for a destination, adding nothing beyond its superclass constructor.
 */
package oracle.AQ.xml;

public class AQxmlPushResponse extends AQxmlEnqueueResponse
{
   public AQxmlPushResponse(String destination)
   {
      super(destination);
   }
}
