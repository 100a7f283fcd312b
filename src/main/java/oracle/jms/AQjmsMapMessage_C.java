package oracle.jms;

import oracle.sql.ORADataFactory;

/**
 * Container of a map message, the object type SYS.AQ$_JMS_MAP_MESSAGE
 * (HEADER, BYTES_LEN, BYTES_RAW, BYTES_LOB).
 */
public class AQjmsMapMessage_C extends AQjmsBytesMessage_C
{
  private static final AQjmsMapMessage_C _factory = new AQjmsMapMessage_C();

  public static ORADataFactory getFactory()
  {
    return _factory;
  }

  String getSQLTypeName()
  {
    return "SYS.AQ$_JMS_MAP_MESSAGE";
  }

  AQjmsBytesMessage_C newContainer()
  {
    return new AQjmsMapMessage_C();
  }
}
