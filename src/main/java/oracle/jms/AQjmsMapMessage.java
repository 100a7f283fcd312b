/*
 * Keeps a map body as an insertion-ordered map of names to values, and turns it into bytes only
 * when the message is sent or stored. On send, populateMessageContainer or
 * populateGenMessageContainer serializes the map with getBody and hands the bytes to the base
 * class, which keeps them inline or in a LOB. write_lob then writes a long body into the stored
 * LOB after the enqueue. On receive, the constructor reads the container's bytes back into the map
 * and marks the body read-only.
 */
package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;

import oracle.sql.ORAData;

/**
 * A message whose body is a set of named, typed values. Stored as the count of entries, then each
 * name (writeUTF) and its value as in AQjmsStreamMessage.writeValue.
 */
public class AQjmsMapMessage extends AQjmsMessage implements MapMessage
{
  /**
   * Filled anew by each populateMessageContainer call, for an enqueue to a queue of map messages;
   * gen_msg_cont is the one for the generic message type.
   */
  AQjmsMapMessage_C map_msg_cont;
  AQjmsGenMessage_C gen_msg_cont;

  /**
   * Insertion order makes getMapNames and the serialized body list names in the order they were
   * first set. Setting an existing name again replaces its value but keeps its place.
   */
  private LinkedHashMap map = new LinkedHashMap();

  public AQjmsMapMessage() throws JMSException
  {
    super(true);
  }

  AQjmsMapMessage(AQjmsSession session) throws JMSException
  {
    super(session, true);
  }

  /**
   * Takes the headers and properties of a header-only message; the body starts as an empty map.
   */
  AQjmsMapMessage(AQjmsMessage msg) throws JMSException
  {
    super(msg);
  }

  /** A received message, from its container or from the generic one. */
  AQjmsMapMessage(AQjmsSession session, AQjmsBytesMessage_C cont) throws JMSException
  {
    super(session, true);
    // readBytesContainer also replaces the header with the one in the container before the body
    // bytes are parsed.
    setBody(readBytesContainer(cont));
  }

  private void setBody(byte[] data) throws JMSException
  {
    try
    {
      // A null body is read as four zero bytes, which is a count of zero and gives an empty map.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data == null ? new byte[4] : data));
      // Reads the entry count, then that many name/value pairs. For example, a count of 2 reads
      // two names and two values. A name repeated in the data keeps its last value, and a count of
      // zero or less reads nothing.
      for (int n = in.readInt(); n > 0; n--)
        map.put(in.readUTF(), AQjmsStreamMessage.readValue(in));
    }
    catch (IOException ioe)
    {
      // An EOFException from data shorter than its count lands here. throwEx always throws, so the
      // access mode is not set.
      AQjmsError.throwEx(157, ioe.getMessage());
    }
    // A received body is read-only until clearBody.
    setAccessMode(1);
  }

  private byte[] getBody() throws JMSException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try
    {
      DataOutputStream out = new DataOutputStream(bytes);
      // The count goes first so that setBody knows how many pairs follow. For example, {a=1} is
      // written as the int 1, then "a" with writeUTF, then the value.
      out.writeInt(map.size());
      for (Iterator it = map.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry entry = (Map.Entry)it.next();
        out.writeUTF((String)entry.getKey());
        AQjmsStreamMessage.writeValue(out, entry.getValue());
      }
    }
    catch (IOException ioe)
    {
      // writeUTF fails on a name whose encoding exceeds 65535 bytes.
      AQjmsError.throwEx(157, ioe.getMessage());
    }
    return bytes.toByteArray();
  }

  /**
   * Besides emptying the map, this makes the properties writable again and frees any temporary LOB
   * made for an earlier send.
   */
  public void clearBody() throws JMSException
  {
    map.clear();
    setAccessMode(2);
    setPropReadOnly(false);
    closeContainer();
  }

  /**
   * A missing name passes null to the conversion. getBoolean then returns false, getInt throws
   * NumberFormatException from parsing null, and getChar throws NullPointerException.
   */
  public boolean getBoolean(String name) throws JMSException { return toBoolean(map.get(name)); }
  public byte getByte(String name) throws JMSException { return toByte(map.get(name)); }
  public short getShort(String name) throws JMSException { return toShort(map.get(name)); }
  public char getChar(String name) throws JMSException { return toChar(map.get(name)); }
  public int getInt(String name) throws JMSException { return toInt(map.get(name)); }
  public long getLong(String name) throws JMSException { return toLong(map.get(name)); }
  public float getFloat(String name) throws JMSException { return toFloat(map.get(name)); }
  public double getDouble(String name) throws JMSException { return toDouble(map.get(name)); }
  public String getString(String name) throws JMSException { return toStr(map.get(name)); }
  public byte[] getBytes(String name) throws JMSException { return toBytes(map.get(name)); }
  public Object getObject(String name) throws JMSException { return map.get(name); }

  public Enumeration getMapNames() throws JMSException
  {
    return Collections.enumeration(map.keySet());
  }

  public boolean itemExists(String name) throws JMSException
  {
    return map.containsKey(name);
  }

  public void setBoolean(String name, boolean value) throws JMSException { setObject(name, Boolean.valueOf(value)); }
  public void setByte(String name, byte value) throws JMSException { setObject(name, Byte.valueOf(value)); }
  public void setShort(String name, short value) throws JMSException { setObject(name, Short.valueOf(value)); }
  public void setChar(String name, char value) throws JMSException { setObject(name, Character.valueOf(value)); }
  public void setInt(String name, int value) throws JMSException { setObject(name, Integer.valueOf(value)); }
  public void setLong(String name, long value) throws JMSException { setObject(name, Long.valueOf(value)); }
  public void setFloat(String name, float value) throws JMSException { setObject(name, Float.valueOf(value)); }
  public void setDouble(String name, double value) throws JMSException { setObject(name, Double.valueOf(value)); }
  public void setString(String name, String value) throws JMSException { setObject(name, value); }
  /**
   * The array is copied, so later changes by the caller do not reach the body.
   */
  public void setBytes(String name, byte[] value) throws JMSException { setObject(name, value == null ? null : value.clone()); }

  /**
   * Copies length bytes starting at offset into a new array. A range outside value makes
   * System.arraycopy throw an IndexOutOfBoundsException.
   */
  public void setBytes(String name, byte[] value, int offset, int length) throws JMSException
  {
    byte[] part = new byte[length];
    System.arraycopy(value, offset, part, 0, length);
    setObject(name, part);
  }

  /**
   * The read-only check comes first, so a received message rejects any write before its name or
   * value is looked at. A value that AQjmsStreamMessage.isValidValue rejects is reported with its
   * class name.
   */
  public void setObject(String name, Object value) throws JMSException
  {
    if (isBodyReadOnly())
      AQjmsError.throwMsgNotWriteableEx(163);
    if (name == null || name.length() == 0)
      throw new IllegalArgumentException("name must be given");
    if (!AQjmsStreamMessage.isValidValue(value))
      AQjmsError.throwMsgFormatEx(161, value.getClass().getName());
    map.put(name, value);
  }

  AQjmsGenMessage_C getGenMessageCont()
  {
    return gen_msg_cont;
  }

  protected ORAData getMessageCont()
  {
    return map_msg_cont;
  }

  void populateGenMessageContainer(AQjmsSession session) throws JMSException
  {
    // Uses a new generic container each time, with message type 3, the map type of the generic
    // container.
    gen_msg_cont = new AQjmsGenMessage_C();
    populateGenBytesContainer(gen_msg_cont, 3, getBody(), session);
  }

  protected boolean populateMessageContainer(AQjmsSession session, boolean keep_lob)
    throws JMSException, SQLException
  {
    map_msg_cont = new AQjmsMapMessage_C();
    // True means the body is over 2000 bytes and needs a LOB. When keep_lob is false, write_lob
    // must fill that LOB after the enqueue.
    return populateBytesContainer(map_msg_cont, getBody(), session, keep_lob);
  }

  protected void write_lob(AQjmsSession session, String qtable, byte[] msgid,
                           boolean isGenMessage, boolean is_anydata_dest)
    throws JMSException
  {
    // Serializes the map again, so the body must not change between the enqueue and this call. The
    // map factory is used to read the stored row unless the message was sent as generic.
    writeBytesLob(session, qtable, msgid, isGenMessage, is_anydata_dest, getBody(),
                  AQjmsMapMessage_C.getFactory());
  }
}
