/*
 * Holds everything of a JMS message except its body: the headers, the AQ enqueue options (delay,
 * exception queue, sender), a table of typed properties, and the value conversions that the map
 * and stream bodies reuse. On send, body subclasses override populateMessageContainer,
 * getMessageCont and write_lob, and use populateBytesContainer and writeBytesLob here for bodies
 * kept as bytes. Properties reach the database as a STRUCT list from
 * convertHashtableToPropertyList. On receive, setReceivedHeaders fills the fields from the
 * dequeued AQ header, turns the stored properties back into Java values, then locks the body and
 * properties. The reply-to, JMS type, group id and group sequence live in header_ext rather than
 * in fields here.
 */
package oracle.jms;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.util.RepConversion;
import oracle.sql.BLOB;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * The JMS message: its headers, properties and AQ message properties. Created by
 * AQjmsSession.createMessage it is a header-only message, which the producer turns into the body
 * type of the destination when it is sent. The body types extend it.
 * <P>Access mode 1 is a read-only body (a received message), 2 a writable one.
 */
public class AQjmsMessage implements Message
{
  /**
   * Holds the reply-to, type, group id, group sequence and property list sent with the message.
   * The copy constructor shares this object instead of copying it, so a body message made from a
   * header-only one writes into the same header.
   */
  AQjmsMessageHeaderExt header_ext;
  AQjmsSession jms_sess;
  boolean jms_body;
  boolean header_only;

  /**
   * The raw AQ message id; msgid_str is its "ID:" string. Setting the string form clears the
   * bytes.
   */
  private byte[]      msgid;
  private String      msgid_str;
  private long        timestamp;
  private String      correlation;
  private Destination replyto;
  private Destination destination;
  /**
   * Defaults for a new message: persistent delivery and the JMS default priority of 4.
   */
  private int         delivery_mode = DeliveryMode.PERSISTENT;
  private boolean     redelivered;
  private long        expiration;
  private int         priority = Message.DEFAULT_PRIORITY;

  /**
   * Zero means no delay; JMS_OracleDelay then reads as absent.
   */
  private int            delay;
  private String         exception_queue;
  private AQjmsAgent     sender_id;

  /**
   * User properties only. The four settable system properties are kept in header_ext and the
   * fields above, not here.
   */
  private Hashtable properties = new Hashtable();
  /**
   * Starts writable; setReceivedHeaders sets it to 1, and clearBody sets it back to 2.
   */
  private int       access_mode = 2;
  private boolean   prop_read_only = false;

  // temporary LOB of a bytes, map or stream body; freed by closeContainer
  private BLOB temp_lob;

  AQjmsMessage(boolean jms_body) throws JMSException
  {
    this.jms_body = jms_body;
    // A message made without a JMS body is header-only until a body message replaces it.
    this.header_only = !jms_body;
    this.header_ext = new AQjmsMessageHeaderExt();
  }

  AQjmsMessage(AQjmsSession sess, boolean jms_body) throws JMSException
  {
    this(jms_body);
    this.jms_sess = sess;
  }

  /**
   * Copies the headers and properties of a header-only message for the body message that replaces
   * it; the copy keeps the header-only flag.
   */
  AQjmsMessage(AQjmsMessage msg) throws JMSException
  {
    // this(true) sets jms_body, while header_only is then overwritten with the source's value.
    this(true);
    jms_sess = msg.jms_sess;
    header_only = msg.header_only;
    header_ext = msg.header_ext;
    msgid = msg.msgid;
    msgid_str = msg.msgid_str;
    timestamp = msg.timestamp;
    correlation = msg.correlation;
    replyto = msg.replyto;
    destination = msg.destination;
    delivery_mode = msg.delivery_mode;
    redelivered = msg.redelivered;
    expiration = msg.expiration;
    priority = msg.priority;
    delay = msg.delay;
    exception_queue = msg.exception_queue;
    sender_id = msg.sender_id;
    // The property table is copied, so changes to the new message's properties do not reach the
    // old one.
    properties = new Hashtable(msg.properties);
  }

  /**
   * Sets the AQ header of a received message, then makes its body and properties read-only. The
   * delivery mode is the AQ one (1 persistent, 2 buffered) unless the message carries the JMS
   * delivery mode it was sent with.
   */
  void setReceivedHeaders(byte[] msgid, String correlation, int priority, long enqTimeMs,
                          long expirationMs, int delay, int attempts, AQjmsAgent sender,
                          String exceptionQueue, AQjmsDestination dest, int deliveryMode)
    throws JMSException
  {
    setJMSMessageID(msgid);
    this.correlation = correlation;
    // In a JMS-compliant session the AQ priority p becomes 9 - p; for example, a stored 2 reads as
    // JMS priority 7. Otherwise the AQ value is kept as is.
    this.priority = (jms_sess != null && jms_sess.getCompliant())
                      ? toJMSPriority(priority) : priority;
    this.timestamp = enqTimeMs;
    this.expiration = expirationMs;
    this.delay = delay;
    // The first delivery has zero attempts; any retry marks the message redelivered.
    this.redelivered = attempts > 0;
    this.sender_id = sender;
    this.exception_queue = exceptionQueue;
    this.destination = dest;
    // Only AQ mode 2 maps to NON_PERSISTENT; any other value counts as persistent.
    this.delivery_mode = (deliveryMode == 2 ? DeliveryMode.NON_PERSISTENT
                                            : DeliveryMode.PERSISTENT);

    // A name made of spaces counts as blank too, but only when the address is also null.
    AQjmsAgent agent = header_ext.getReplyto();
    // the producer stores a blank agent when no JMSReplyTo was set
    if (agent != null && (agent.getName() == null || agent.getName().trim().length() == 0)
        && agent.getAddress() == null)
      agent = null;
    this.replyto = agent;

    // The table is cleared first, so it holds exactly the stored properties.
    properties.clear();
    STRUCT[] props = header_ext.getProperties();
    // A null list means the message has no properties.
    for (int i = 0; props != null && i < props.length; i++)
    {
      // Attribute 0 is the property name and becomes the key in the table.
      Object[] attrs = props[i].getAttributes();
      Object value = toPropertyValue(attrs);
      // an empty string comes back from the database as null
      if (value != null)
        properties.put(attrs[0], value);
    }
    // A JMS_OracleDeliveryMode property overrides the AQ mode set above and stays in the table. A
    // non-numeric value makes parseInt throw NumberFormatException.
    String mode = (String)properties.get("JMS_OracleDeliveryMode");
    if (mode != null)
      this.delivery_mode = Integer.parseInt(mode);

    // The puts above bypass setProperty, so the properties are locked only now; clearBody and
    // clearProperties unlock them.
    setAccessMode(1);
    setPropReadOnly(true);
  }

  /*
   * JMS priority 0..9 (9 first) and AQ priority (lower first) in a JMS-compliant session; the
   * mapping is its own inverse.
   */
  static int toJMSPriority(int priority)
  {
    // Applying it twice gives the priority back; for example 9 - 2 = 7 and 9 - 7 = 2.
    return 9 - priority;
  }

  boolean isJMSBody()
  {
    return jms_body;
  }

  boolean isHeaderOnly()
  {
    return header_only;
  }

  AQjmsMessageHeaderExt getMessageHeaderExt()
  {
    return header_ext;
  }

  void setAccessMode(int mode)
  {
    access_mode = mode;
  }

  boolean isBodyReadOnly()
  {
    return access_mode == 1;
  }

  void setPropReadOnly(boolean read_only)
  {
    prop_read_only = read_only;
  }

  /*===================================================================
   *  Message id, AQ message properties
   *====================================================================*/

  void setJMSMessageID(byte[] msgid)
  {
    this.msgid = msgid;
    // A null id clears both forms. Otherwise the string is "ID:" followed by the RepConversion
    // form of the bytes.
    this.msgid_str = (msgid == null ? null : "ID:" + RepConversion.bArray2String(msgid));
  }

  byte[] getJMSMessageIDAsBytes()
  {
    return msgid;
  }

  public int getDelay()
  {
    return delay;
  }

  /** Seconds before the message can be dequeued. */
  public void setDelay(int delay)
  {
    this.delay = delay;
  }

  public String getExceptionQueue()
  {
    return exception_queue;
  }

  /** The queue an expired message moves to. */
  public void setExceptionQueue(String exception_queue)
  {
    this.exception_queue = exception_queue;
  }

  public AQjmsAgent getSenderID()
  {
    return sender_id;
  }

  public void setSenderID(AQjmsAgent sender_id)
  {
    this.sender_id = sender_id;
  }

  /** A JMS message carries no signature of its own. */
  AQjmsSignature getSignature()
  {
    return null;
  }

  /*===================================================================
   *  JMS headers
   *====================================================================*/

  public String getJMSMessageID() throws JMSException
  {
    return msgid_str;
  }

  public void setJMSMessageID(String id) throws JMSException
  {
    // A string id has no byte form, so getJMSMessageIDAsBytes returns null after this call.
    msgid_str = id;
    msgid = null;
  }

  public long getJMSTimestamp() throws JMSException { return timestamp; }
  public void setJMSTimestamp(long timestamp) throws JMSException { this.timestamp = timestamp; }

  public byte[] getJMSCorrelationIDAsBytes() throws JMSException
  {
    return correlation == null ? null
                               : correlation.getBytes(StandardCharsets.ISO_8859_1);
  }

  public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException
  {
    correlation = correlationID == null ? null
                    : new String(correlationID, StandardCharsets.ISO_8859_1);
  }

  public String getJMSCorrelationID() throws JMSException { return correlation; }
  public void setJMSCorrelationID(String correlationID) throws JMSException { correlation = correlationID; }

  public Destination getJMSReplyTo() throws JMSException { return replyto; }

  /**
   * The reply-to destination is stored in the message header as an agent, so it must be an
   * AQjmsAgent.
   */
  public void setJMSReplyTo(Destination replyTo) throws JMSException
  {
    // throwEx always throws, so a destination of another type never reaches the fields. A null
    // clears the reply-to in both places.
    if (replyTo != null && !(replyTo instanceof AQjmsAgent))
      AQjmsError.throwEx(147);
    replyto = replyTo;
    header_ext.setReplyto((AQjmsAgent)replyTo);
  }

  public Destination getJMSDestination() throws JMSException { return destination; }
  public void setJMSDestination(Destination destination) throws JMSException { this.destination = destination; }

  public int getJMSDeliveryMode() throws JMSException { return delivery_mode; }
  public void setJMSDeliveryMode(int deliveryMode) throws JMSException { delivery_mode = deliveryMode; }

  public boolean getJMSRedelivered() throws JMSException { return redelivered; }
  public void setJMSRedelivered(boolean redelivered) throws JMSException { this.redelivered = redelivered; }

  /**
   * The type is kept only in header_ext, so it is sent with that header.
   */
  public String getJMSType() throws JMSException { return header_ext.getType(); }
  public void setJMSType(String type) throws JMSException { header_ext.setType(type); }

  public long getJMSExpiration() throws JMSException { return expiration; }
  public void setJMSExpiration(long expiration) throws JMSException { this.expiration = expiration; }

  public int getJMSPriority() throws JMSException { return priority; }
  public void setJMSPriority(int priority) throws JMSException { this.priority = priority; }

  /*===================================================================
   *  Properties
   *====================================================================*/

  /** Names starting with JMSX or JMS_ are reserved for the system. */
  static boolean isSystemProperty(String name)
  {
    // For example, "JMSXGroupID" and "JMS_OracleDelay" are system names, while "JMSType" is not,
    // because it has neither prefix.
    return name.startsWith("JMSX") || name.startsWith("JMS_");
  }

  /** The system properties a client may set. */
  static boolean isSettableSystemProperty(String name)
  {
    // setProperty sends these four to header fields; any other system name is refused there.
    return name.equals("JMSXGroupID") || name.equals("JMSXGroupSeq")
        || name.equals("JMS_OracleExcpQ") || name.equals("JMS_OracleDelay");
  }

  /**
   * Returns the live table itself, so changes made by a caller change this message.
   */
  Hashtable getPropertiesHashtable()
  {
    return properties;
  }

  /** Sets a system property, bypassing the read-only and name checks. */
  void setStringProperty2(String name, String value)
  {
    // Lets the provider store a system name that setProperty would refuse; it goes straight into
    // the table.
    properties.put(name, value);
  }

  /**
   * The properties as SYS.AQ$_JMS_USERPROPERTY objects (NAME, TYPE, STR_VALUE, NUM_VALUE,
   * JAVA_TYPE): type 100 holds the value as text, 200 as a number.
   */
  static STRUCT[] convertHashtableToPropertyList(Hashtable props) throws SQLException
  {
    // One entry per key, in the Hashtable's enumeration order.
    STRUCT[] list = new STRUCT[props.size()];
    int i = 0;
    for (Enumeration e = props.keys(); e.hasMoreElements(); i++)
    {
      String name = (String)e.nextElement();
      Object value = props.get(name);
      Object[] attrs;
      // The last attribute records the Java type for toPropertyValue: 27 String, 20 Boolean, 21
      // Byte, 22 Short, 23 Integer, 24 Long, 25 Float, and 26 for any other value. For example,
      // Integer 5 becomes {name, 200, null, 5, 23}, and Boolean true is stored as the number 1.
      if (value instanceof String)
        attrs = new Object[] { name, 100, value, null, 27 };
      else if (value instanceof Boolean)
        attrs = new Object[] { name, 200, null, BigDecimal.valueOf(((Boolean)value) ? 1 : 0), 20 };
      else
      {
        int java_type = (value instanceof Byte) ? 21 : (value instanceof Short) ? 22
                      : (value instanceof Integer) ? 23 : (value instanceof Long) ? 24
                      : (value instanceof Float) ? 25 : 26;
        // The number is built from the value's decimal text; for example, Float 1.5f becomes
        // BigDecimal 1.5.
        attrs = new Object[] { name, 200, null, new BigDecimal(value.toString()), java_type };
      }
      list[i] = new STRUCT("SYS.AQ$_JMS_USERPROPERTY", attrs);
    }
    return list;
  }

  /** The value of a stored SYS.AQ$_JMS_USERPROPERTY, as the Java type it was set with. */
  private static Object toPropertyValue(Object[] attrs)
  {
    Number num = (Number)attrs[3];
    // A null Java type is read as 27, so the text value is returned. For example, type 23 with
    // NUM_VALUE 5 gives Integer 5.
    switch (attrs[4] == null ? 27 : ((Number)attrs[4]).intValue())
    {
      case 20: return Boolean.valueOf(num.intValue() != 0);
      case 21: return Byte.valueOf(num.byteValue());
      case 22: return Short.valueOf(num.shortValue());
      case 23: return Integer.valueOf(num.intValue());
      case 24: return Long.valueOf(num.longValue());
      case 25: return Float.valueOf(num.floatValue());
      case 26: return Double.valueOf(num.doubleValue());
      // A text property comes back as stored, which may be null; setReceivedHeaders then drops it.
      default: return attrs[2];
    }
  }

  public void clearProperties() throws JMSException
  {
    properties.clear();
    // Only the table is cleared; the group id, group sequence, exception queue and delay keep
    // their values.
    prop_read_only = false;
  }

  public boolean propertyExists(String name) throws JMSException
  {
    // A system property exists only while its header field is non-null, and a zero delay counts as
    // absent.
    return getObjectProperty(name) != null;
  }

  public Object getObjectProperty(String name) throws JMSException
  {
    // The four settable system names are read from the header fields they stand for, not from the
    // table.
    if (name.equals("JMSXGroupID"))
      return header_ext.getGroupid();
    if (name.equals("JMSXGroupSeq"))
      return header_ext.getGroupseq();
    if (name.equals("JMS_OracleExcpQ"))
      return exception_queue;
    if (name.equals("JMS_OracleDelay"))
      return delay == 0 ? null : Integer.valueOf(delay);
    return properties.get(name);
  }

  /**
   * A missing property gives null to the conversion: getBooleanProperty returns false, while the
   * numeric getters throw NumberFormatException from parsing null.
   */
  public boolean getBooleanProperty(String name) throws JMSException { return toBoolean(getObjectProperty(name)); }
  public byte getByteProperty(String name) throws JMSException { return toByte(getObjectProperty(name)); }
  public short getShortProperty(String name) throws JMSException { return toShort(getObjectProperty(name)); }
  public int getIntProperty(String name) throws JMSException { return toInt(getObjectProperty(name)); }
  public long getLongProperty(String name) throws JMSException { return toLong(getObjectProperty(name)); }
  public float getFloatProperty(String name) throws JMSException { return toFloat(getObjectProperty(name)); }
  public double getDoubleProperty(String name) throws JMSException { return toDouble(getObjectProperty(name)); }
  public String getStringProperty(String name) throws JMSException { return toStr(getObjectProperty(name)); }

  public Enumeration getPropertyNames() throws JMSException
  {
    // A snapshot of the table's names plus each of the four system names that currently has a
    // value.
    ArrayList names = new ArrayList(properties.keySet());
    String[] system = { "JMSXGroupID", "JMSXGroupSeq", "JMS_OracleExcpQ", "JMS_OracleDelay" };
    for (int i = 0; i < system.length; i++)
      if (getObjectProperty(system[i]) != null)
        names.add(system[i]);
    return Collections.enumeration(names);
  }

  public void setBooleanProperty(String name, boolean value) throws JMSException { setProperty(name, Boolean.valueOf(value)); }
  public void setByteProperty(String name, byte value) throws JMSException { setProperty(name, Byte.valueOf(value)); }
  public void setShortProperty(String name, short value) throws JMSException { setProperty(name, Short.valueOf(value)); }
  public void setIntProperty(String name, int value) throws JMSException { setProperty(name, Integer.valueOf(value)); }
  public void setLongProperty(String name, long value) throws JMSException { setProperty(name, Long.valueOf(value)); }
  public void setFloatProperty(String name, float value) throws JMSException { setProperty(name, Float.valueOf(value)); }
  public void setDoubleProperty(String name, double value) throws JMSException { setProperty(name, Double.valueOf(value)); }
  public void setStringProperty(String name, String value) throws JMSException { setProperty(name, value); }

  public void setObjectProperty(String name, Object value) throws JMSException
  {
    // Null passes the type check and then removes a user property.
    if (value != null && !(value instanceof String) && !(value instanceof Boolean)
        && !(value instanceof Byte) && !(value instanceof Short) && !(value instanceof Integer)
        && !(value instanceof Long) && !(value instanceof Float) && !(value instanceof Double))
      AQjmsError.throwMsgFormatEx(117, value.getClass().getName());
    setProperty(name, value);
  }

  /**
   * A property set by the client: the read-only and name checks, then the settable system
   * properties go to the header fields they stand for.
   */
  private void setProperty(String name, Object value) throws JMSException
  {
    // The checks run in order: read-only first, then the name, then routing by name.
    if (prop_read_only)
      AQjmsError.throwMsgNotWriteableEx(163);
    if (name == null || name.length() == 0)
      AQjmsError.throwEx(139);
    // Names without the JMSX or JMS_ prefix go to the table. Of the reserved names, only the four
    // settable ones are accepted, and their values are stored in header fields after conversion.
    // Any other reserved name throws.
    if (!isSystemProperty(name))
    {
      if (value == null)
        properties.remove(name);
      else
        properties.put(name, value);
    }
    else if (name.equals("JMSXGroupID"))
      header_ext.setGroupid(toStr(value));
    else if (name.equals("JMSXGroupSeq"))
      header_ext.setGroupseq(value == null ? null : Integer.valueOf(toInt(value)));
    else if (name.equals("JMS_OracleExcpQ"))
      exception_queue = toStr(value);
    else if (name.equals("JMS_OracleDelay"))
      delay = (value == null ? 0 : toInt(value));
    else
      AQjmsError.throwEx(140);
  }

  /*===================================================================
   *  Value conversions of properties, map and stream bodies (the JMS table)
   *====================================================================*/

  private static void badType(Object value) throws JMSException
  {
    // Throws a MessageFormatException naming the class of the value that cannot be converted.
    AQjmsError.throwMsgFormatEx(117, value.getClass().getName());
  }

  /**
   * Each conversion accepts its own type, narrower types that widen to it, or a String to parse.
   * Here null reads as false, and "TRUE" reads as true because Boolean.valueOf ignores case.
   */
  static boolean toBoolean(Object value) throws JMSException
  {
    if (value instanceof Boolean)
      return ((Boolean)value).booleanValue();
    if (value != null && !(value instanceof String))
      badType(value);
    return Boolean.valueOf((String)value).booleanValue();
  }

  static byte toByte(Object value) throws JMSException
  {
    if (value instanceof Byte)
      return ((Byte)value).byteValue();
    if (value != null && !(value instanceof String))
      badType(value);
    // A null or out-of-range string throws NumberFormatException; for example "300" does not fit
    // in a byte.
    return Byte.parseByte((String)value);
  }

  static short toShort(Object value) throws JMSException
  {
    // Only widening is allowed: an Integer given to toShort is rejected, even if it is small.
    if (value instanceof Byte || value instanceof Short)
      return ((Number)value).shortValue();
    if (value != null && !(value instanceof String))
      badType(value);
    return Short.parseShort((String)value);
  }

  static int toInt(Object value) throws JMSException
  {
    // A Long is rejected here even when its value would fit in an int.
    if (value instanceof Byte || value instanceof Short || value instanceof Integer)
      return ((Number)value).intValue();
    if (value != null && !(value instanceof String))
      badType(value);
    return Integer.parseInt((String)value);
  }

  static long toLong(Object value) throws JMSException
  {
    if (value instanceof Byte || value instanceof Short || value instanceof Integer
        || value instanceof Long)
      return ((Number)value).longValue();
    if (value != null && !(value instanceof String))
      badType(value);
    return Long.parseLong((String)value);
  }

  static float toFloat(Object value) throws JMSException
  {
    // Only a Float or a String is accepted; a Double is rejected because narrowing is not allowed.
    if (value instanceof Float)
      return ((Float)value).floatValue();
    if (value != null && !(value instanceof String))
      badType(value);
    return Float.parseFloat((String)value);
  }

  static double toDouble(Object value) throws JMSException
  {
    // A Float widens to double; Double and Float are the only numbers accepted.
    if (value instanceof Float || value instanceof Double)
      return ((Number)value).doubleValue();
    if (value != null && !(value instanceof String))
      badType(value);
    return Double.parseDouble((String)value);
  }

  static char toChar(Object value) throws JMSException
  {
    // A char has no string form to parse, so a missing value throws NullPointerException instead
    // of a parse error.
    if (value == null)
      throw new NullPointerException();
    if (!(value instanceof Character))
      badType(value);
    return ((Character)value).charValue();
  }

  static String toStr(Object value) throws JMSException
  {
    // Any value except a byte[] is turned into its string; for example Integer 5 gives "5".
    if (value instanceof byte[])
      badType(value);
    return value == null ? null : value.toString();
  }

  static byte[] toBytes(Object value) throws JMSException
  {
    // Only a byte[] converts, and it is returned as is, not copied.
    if (value != null && !(value instanceof byte[]))
      badType(value);
    return (byte[])value;
  }

  /*===================================================================
   *  Body
   *====================================================================*/

  public void acknowledge() throws JMSException
  {
    // the messages received in a session that is not transacted stay locked until its commit
    if (jms_sess != null && !jms_sess.isTransacted())
      jms_sess.forceCommit();
  }

  public void clearBody() throws JMSException
  {
    // The base class has no body to empty, so this only makes it writable again; the properties
    // keep their state.
    setAccessMode(2);
  }

  /**
   * Fills the container of the message for a single enqueue; returns true when the body needs a
   * LOB. A header-only message has no container.
   */
  protected boolean populateMessageContainer(AQjmsSession session, boolean keep_lob)
    throws JMSException, SQLException
  {
    // The base header-only message has no container, needs no LOB, and so returns false.
    return false;
  }

  protected ORAData getMessageCont()
  {
    return null;
  }

  protected void write_lob(AQjmsSession session, String qtable, byte[] msgid,
                           boolean isGenMessage, boolean is_anydata_dest)
    throws JMSException
  {
  }

  /**
   * A failure to free the LOB is traced, not thrown. temp_lob is cleared either way, so a later
   * call does not free it again.
   */
  protected void closeContainer()
  {
    if (temp_lob != null)
    {
      try
      {
        temp_lob.freeTemporary();
      }
      catch (SQLException sqle)
      {
        AQjmsOracleDebug.traceEx(1, "AQjmsMessage.closeContainer (LOB Leak!!)", sqle);
      }
    }
    temp_lob = null;
  }

  /*===================================================================
   *  Bodies kept as bytes (bytes, map and stream messages)
   *====================================================================*/

  /**
   * Fills a bytes-type container with the body: inline up to 2000 bytes, else in a LOB; the
   * temporary LOB is made only when keep_lob is set (otherwise write_lob fills the stored one).
   */
  boolean populateBytesContainer(AQjmsBytesMessage_C cont, byte[] data,
                                 AQjmsSession session, boolean keep_lob)
    throws JMSException, SQLException
  {
    // A null body is treated as length 0 and stored as a null raw value.
    int len = (data == null ? 0 : data.length);
    cont.setHeader(header_ext);
    cont.setBytesLen(Integer.valueOf(len));
    cont.setBytesLob(null);
    // The 2000-byte limit is the same one used by readBytesContainer and writeBytesLob. For
    // example, 2000 bytes go inline, while 2001 need a LOB.
    if (len <= 2000)
    {
      cont.setBytesRaw(data);
      return false;
    }
    // With a LOB, the raw attribute stays null so the body is not stored twice.
    cont.setBytesRaw(null);
    if (keep_lob)
    {
      // Made on the session's connection and remembered in temp_lob so that closeContainer can
      // free it.
      temp_lob = BLOB.createTemporary(session.getDBConnection(), false, 10);
      temp_lob.putBytes(1, data);
      cont.setBytesLob(temp_lob);
    }
    // True even when no LOB was made here; the caller then has to call write_lob after the
    // enqueue.
    return true;
  }

  /** Fills the generic container with a bytes-type body of the given message type. */
  void populateGenBytesContainer(AQjmsGenMessage_C gen, int msg_type, byte[] data,
                                 AQjmsSession session)
    throws JMSException
  {
    try
    {
      gen.setMessageType(Integer.valueOf(msg_type));
      // keep_lob is true, so a long generic body travels in a temporary LOB inside the container
      // itself.
      populateBytesContainer(gen, data, session, true);
    }
    catch (SQLException sqle)
    {
      throw new AQjmsException(sqle);
    }
  }

  /** Takes the header of a received bytes-type or generic container; returns its body bytes. */
  byte[] readBytesContainer(AQjmsBytesMessage_C cont) throws JMSException
  {
    try
    {
      // The received container's header replaces the message's own.
      header_ext = cont.getHeader();
      Integer len = cont.getBytesLen();
      // A length over 2000 means the body is in the LOB, read from position 1 because LOB
      // positions start at 1. A missing LOB gives a null body.
      if (len != null && len.intValue() > 2000)
        return cont.getBytesLob() == null ? null : cont.getBytesLob().getBytes(1, len.intValue());
      return cont.getBytesRaw();
    }
    catch (SQLException sqle)
    {
      throw new AQjmsException(sqle);
    }
  }

  /**
   * After an enqueue without temporary LOBs, writes a body of more than 2000 bytes into the LOB
   * of the stored message.
   */
  void writeBytesLob(AQjmsSession session, String qtable, byte[] nqmsgid, boolean gen_message,
                     boolean is_anydata_dest, byte[] data, ORADataFactory factory)
    throws JMSException
  {
    // Bodies of 2000 bytes or less were already stored inline, so there is nothing to write.
    if (data == null || data.length <= 2000)
      return;
    if (qtable == null)
      AQjmsError.throwEx(122, "qtable is null");
    OracleCallableStatement stmt = null;
    try
    {
      Connection db_con = session.getDBConnection();
      // For a queue of ANYDATA, a database function extracts the BLOB from user_data. Otherwise
      // the user_data object is read through a container factory and its bytes LOB is taken.
      if (is_anydata_dest)
        stmt = (OracleCallableStatement)db_con.prepareCall(
          "SELECT dbms_aqin.aq$_getblob_from_jmsanydata(user_data) FROM " + qtable
          + " where msgid = ?");
      else
        stmt = (OracleCallableStatement)db_con.prepareCall(
          "SELECT user_data FROM " + qtable + " where msgid = ?");
      // The id of the message just enqueued selects its row; the table name is part of the SQL
      // text.
      stmt.setBytes(1, nqmsgid);
      ResultSet rs = stmt.executeQuery();
      BLOB lob = null;
      if (rs.next())
      {
        if (is_anydata_dest)
          lob = ((OracleResultSet)rs).getBLOB(1);
        else
          lob = ((AQjmsBytesMessage_C)((OracleResultSet)rs).getORAData(1,
                   gen_message ? AQjmsGenMessage_C.getFactory() : factory)).getBytesLob();
      }
      // No matching row, or a row without a LOB, ends in error 122.
      if (lob == null)
        AQjmsError.throwEx(122, "blob is null");
      // Writes the whole body from the first position of the stored LOB.
      lob.putBytes(1, data);
    }
    catch (SQLException sqle)
    {
      throw new AQjmsException(sqle);
    }
    finally
    {
      // Close errors are ignored so that they do not replace an exception already being thrown.
      try
      {
        if (stmt != null)
          stmt.close();
      }
      catch (Exception ex)
      {
      }
    }
  }
}
