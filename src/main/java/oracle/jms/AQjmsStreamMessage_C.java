package oracle.jms;

import oracle.sql.ORADataFactory;

/**
 * Container of a stream message, the object type SYS.AQ$_JMS_STREAM_MESSAGE
 * (HEADER, BYTES_LEN, BYTES_RAW, BYTES_LOB).
 */
public class AQjmsStreamMessage_C extends AQjmsBytesMessage_C
{
  private static final AQjmsStreamMessage_C _factory = new AQjmsStreamMessage_C();

  public static ORADataFactory getFactory()
  {
    return _factory;
  }

  String getSQLTypeName()
  {
    return "SYS.AQ$_JMS_STREAM_MESSAGE";
  }

  AQjmsBytesMessage_C newContainer()
  {
    return new AQjmsStreamMessage_C();
  }
}
