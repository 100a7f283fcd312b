package oracle.AQ.xml;

import java.util.Date;
import java.util.Enumeration;
import java.util.HexFormat;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import oracle.jms.AQjmsAgent;
import oracle.jms.AQjmsMessage;

/**
 * A JMS message of a request or response: header, JMS properties and (in the subclasses) body.
 * A sent message builds its JMS message from these; a received one is read from its JMS message.
 */
public abstract class AQxmlJmsMessage extends AQxmlMessage
{
   AQxmlMessagePropertyList propertyList = new AQxmlMessagePropertyList();
   transient AQjmsMessage   jms_msg = null;

   public AQxmlJmsMessage()
   {
   }

   /** The header and properties of a received message. */
   AQxmlJmsMessage(AQjmsMessage msg) throws JMSException
   {
      String id = msg.getJMSMessageID();
      AQjmsAgent sender = msg.getSenderID();
      Destination reply_to = msg.getJMSReplyTo();
      Enumeration names = msg.getPropertyNames();

      jms_msg = msg;
      if (id != null)
         messageHeader = new AQxmlMessageHeader(
                            HexFormat.of().parseHex(id.startsWith("ID:") ? id.substring(3) : id));
      messageHeader.correlationID = msg.getJMSCorrelationID();
      messageHeader.priority = msg.getJMSPriority();
      if (msg.getJMSExpiration() != 0)
         messageHeader.expiration = (int) ((msg.getJMSExpiration() - msg.getJMSTimestamp()) / 1000);
      messageHeader.enqueueTime = new Date(msg.getJMSTimestamp());
      messageHeader.redelivered = msg.getJMSRedelivered();
      if (sender != null)
         messageHeader.senderId = new AQxmlAgent(sender.getName(), sender.getAddress(),
                                                 sender.getProtocol());
      if (reply_to instanceof AQjmsAgent)
         propertyList.replyTo = new AQxmlAgent(((AQjmsAgent) reply_to).getName(),
                                               ((AQjmsAgent) reply_to).getAddress(),
                                               ((AQjmsAgent) reply_to).getProtocol());
      propertyList.type = msg.getJMSType();
      while (names.hasMoreElements())
      {
         String name = (String) names.nextElement();
         propertyList.properties.addElement(new AQxmlItem(name, msg.getObjectProperty(name)));
      }
   }

   /**
    * The JMS message to send: the body, the correlation, priority, expiration (as the time to
    * live), delay and exception queue of the header, the JMS type and user properties.
    */
   public Message getJmsMessage() throws JMSException, AQxmlException
   {
      if (jms_msg == null)
      {
         jms_msg = newJmsMessage();
         jms_msg.setJMSCorrelationID(messageHeader.correlationID);
         jms_msg.setJMSPriority(messageHeader.priority);
         if (messageHeader.expiration > 0)
            jms_msg.setJMSExpiration(messageHeader.expiration * 1000L);
         jms_msg.setDelay(messageHeader.delay);
         jms_msg.setExceptionQueue(messageHeader.exceptionQueue);
         jms_msg.setJMSType(propertyList.type);
         for (int i = 0; i < propertyList.properties.size(); i++)
         {
            AQxmlItem item = propertyList.properties.elementAt(i);
            jms_msg.setObjectProperty(item.name, item.getValue());
         }
      }
      return jms_msg;
   }

   public AQxmlMessagePropertyList getPropertyList()
   {
      return propertyList;
   }

   /** A new JMS message holding the body. */
   abstract AQjmsMessage newJmsMessage() throws JMSException, AQxmlException;
}
