package oracle.jms;

import oracle.sql.ORADataFactory;

/**
 * Container of an object message, the object type SYS.AQ$_JMS_OBJECT_MESSAGE
 * (HEADER, BYTES_LEN, BYTES_RAW, BYTES_LOB).
 */
public class AQjmsObjectMessage_C extends AQjmsBytesMessage_C
{
  private static final AQjmsObjectMessage_C _factory = new AQjmsObjectMessage_C();

  public static ORADataFactory getFactory()
  {
    return _factory;
  }

  String getSQLTypeName()
  {
    return "SYS.AQ$_JMS_OBJECT_MESSAGE";
  }

  AQjmsBytesMessage_C newContainer()
  {
    return new AQjmsObjectMessage_C();
  }
}
