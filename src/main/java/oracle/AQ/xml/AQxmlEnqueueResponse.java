package oracle.AQ.xml;

import java.util.Vector;

/** The destination and the ids (hex) of the messages that were enqueued. */
public abstract class AQxmlEnqueueResponse extends AQxmlServerResponse
{
   String destination;
   Vector messageId = new Vector();

   AQxmlEnqueueResponse(String destination)
   {
      this.destination = destination;
   }

   public void setDestination(String destination)
   {
      this.destination = destination;
   }

   /** Adds a message id to the list. */
   public void setMessageId(String messageId)
   {
      this.messageId.addElement(messageId);
   }
}
