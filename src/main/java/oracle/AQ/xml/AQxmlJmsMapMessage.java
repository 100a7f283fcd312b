/*
 * Carries the entries of a JMS map message as AQxmlItems. A received map is read name by name, and
 * each value is typed by its class. A map to send is rebuilt from each item's typed value.
 */
package oracle.AQ.xml;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;

import oracle.jms.AQjmsMapMessage;
import oracle.jms.AQjmsMessage;

/** The entries of the map are AQxmlItems. */
public class AQxmlJmsMapMessage extends AQxmlJmsMessage
{
   Vector<AQxmlItem> map = new Vector<AQxmlItem>();

   public AQxmlJmsMapMessage()
   {
   }

   public AQxmlJmsMapMessage(AQjmsMapMessage msg) throws JMSException
   {
      super(msg);
      Enumeration names = msg.getMapNames();
      while (names.hasMoreElements())
      {
         String name = (String) names.nextElement();
         // Each entry keeps its Java type, so an int entry comes back as an Integer when the map
         // is sent again.
         map.addElement(new AQxmlItem(name, msg.getObject(name)));
      }
   }

   AQjmsMessage newJmsMessage() throws JMSException, AQxmlException
   {
      AQjmsMapMessage msg = new AQjmsMapMessage();
      for (int i = 0; i < map.size(); i++)
         msg.setObject(map.elementAt(i).name,
                       map.elementAt(i).getValue());
      return msg;
   }
}
