package oracle.AQ.xml;

import java.util.Vector;

/** The messages received from a destination. */
public class AQxmlReceiveResponse extends AQxmlServerResponse
{
   String destination;
   Vector messageList = new Vector();

   public AQxmlReceiveResponse(String destination)
   {
      this.destination = destination;
   }

   public void setDestination(String destination)
   {
      this.destination = destination;
   }

   /** Adds a message to the list. */
   public void setMessage(AQxmlMessage message)
   {
      messageList.addElement(message);
   }
}
