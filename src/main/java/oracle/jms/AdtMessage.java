package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Message;

import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

/**
 * AdtMessage - JMS ADT Message .
 * This interface extends the JMS "Message" interface.
 *
 * <UL>
 * <LI> Simple payloads can be physically stored in a topic.
 * Default format for all payloads sent by ORACLE JMS
 *    will be as serialized java objects. <BR>
 * <LI> In certain interoperability scenarios, non-faithfulness
 * to the JMS interface specifications can be compromised as follows:
 * ORACLE topics can be configured with an optional  ADTs
 * payload which results in the sender sending a payload as an ADT
 * <LI> Sending and receiving ADTs is more for interoperability
 * across different applications where the sending and receiving
 * applications can be developed in non-JAVA.<BR>

 * <UL>
 * <LI> getAdtPayload() receives bytes message and converts it to the
 *   appropriate ADT corresponding to the destination.<BR>
 * <LI> setAdtPayload(oracle.sql.CustomDatum) for sending ADTs.<BR>
 * </UL>
 *
 * @see oracle.jms.AQjmsMessage
 * @see oracle.jms.AQjmsAdtMessage
 * @see oracle.jms.AQjmsTextMessage
 */
public interface AdtMessage extends Message
{
   /**
   * Sets the ADT payload in the message.
   *
   * @param adtPayload The ADT payload.
   */
   public void setAdtPayload(CustomDatum adtPayload)
      throws JMSException;

  /**
  * Sets the ADT payload in the message.
  *
  * @param adtPayload The ADT payload.
  */
  public void setAdtPayload(ORAData adtPayload)
     throws JMSException;

  /**
   * Returns the ADT  payload in the message.
   * If the return type is a byte array, then this method returns the
   * marshalled object in bytes.
   *
   * @return ADT payload of the message.
   */
   public Object getAdtPayload() throws JMSException;

}
