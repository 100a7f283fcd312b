package oracle.jms;

import javax.jms.JMSException;

import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

/**
 * A message for a queue of a user object type: the body is the object, a CustomDatum or ORAData
 * when sent, the object received otherwise. It carries no JMS header or properties to the
 * database.
 */
public class AQjmsAdtMessage extends AQjmsMessage implements AdtMessage
{
  private Object adt_payload;

  AQjmsAdtMessage(AQjmsSession session) throws JMSException
  {
    super(session, false);
    header_only = false;
  }

  AQjmsAdtMessage(AQjmsSession session, Object payload) throws JMSException
  {
    this(session);
    adt_payload = payload;
  }

  public void setAdtPayload(CustomDatum adtPayload) throws JMSException
  {
    setPayload(adtPayload);
  }

  public void setAdtPayload(ORAData adtPayload) throws JMSException
  {
    setPayload(adtPayload);
  }

  private void setPayload(Object adtPayload) throws JMSException
  {
    if (isBodyReadOnly())
      AQjmsError.throwMsgNotWriteableEx(163);
    adt_payload = adtPayload;
  }

  public Object getAdtPayload() throws JMSException
  {
    return adt_payload;
  }

  public void clearBody() throws JMSException
  {
    adt_payload = null;
    setAccessMode(2);
    setPropReadOnly(false);
  }
}
