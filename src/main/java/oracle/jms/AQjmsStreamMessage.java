/*
 * Holds a stream message's body as an in-memory list of boxed values and converts it to and from
 * one byte layout: a four-byte count, then each value as a one-byte tag and its data. Writes
 * append to the list, and reads walk it with a position index that advances only once a value
 * converts; readBytes keeps an extra offset for piecewise reads. getBody serializes the list for
 * the message containers and the LOB write. setBody parses a received body back into the list and
 * then rewinds for reading. writeValue, readValue and isValidValue are static and use no message
 * state.
 */
package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageNotReadableException;
import javax.jms.StreamMessage;

import oracle.sql.ORAData;

/**
 * A message whose body is a sequence of typed values. Stored as the count of values, then each
 * value as a type tag and its data (see writeValue); the map message stores its values the same
 * way.
 */
public class AQjmsStreamMessage extends AQjmsMessage implements StreamMessage
{
  AQjmsStreamMessage_C stream_msg_cont;
  AQjmsGenMessage_C    gen_msg_cont;

  private ArrayList elements = new ArrayList();
  /**
   * Index of the next value to read; reads never remove values from the list.
   */
  private int       position = 0;
  // read offset in the byte[] value at position, -1 when no readBytes is under way
  private int       bytes_offset = -1;

  public AQjmsStreamMessage() throws JMSException
  {
    super(true);
  }

  AQjmsStreamMessage(AQjmsSession session) throws JMSException
  {
    super(session, true);
  }

  AQjmsStreamMessage(AQjmsMessage msg) throws JMSException
  {
    super(msg);
  }

  /** A received message, from its container or from the generic one. */
  AQjmsStreamMessage(AQjmsSession session, AQjmsBytesMessage_C cont) throws JMSException
  {
    super(session, true);
    // The received body is parsed at once, leaving the message ready to read from the first value.
    setBody(readBytesContainer(cont));
  }

  private void setBody(byte[] data) throws JMSException
  {
    try
    {
      // A null body becomes four zero bytes, which read as a count of 0 and so give an empty list.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data == null ? new byte[4] : data));
      for (int n = in.readInt(); n > 0; n--)
        elements.add(readValue(in));
    }
    catch (IOException ioe)
    {
      AQjmsError.throwEx(157, ioe.getMessage());
    }
    // Rewinding after parsing puts the message in the access mode that reset uses, so the first
    // read returns the first value.
    reset();
  }

  private byte[] getBody() throws JMSException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try
    {
      DataOutputStream out = new DataOutputStream(bytes);
      // The count goes first so setBody knows how many tagged values to read back.
      out.writeInt(elements.size());
      for (int i = 0; i < elements.size(); i++)
        writeValue(out, elements.get(i));
    }
    catch (IOException ioe)
    {
      AQjmsError.throwEx(157, ioe.getMessage());
    }
    return bytes.toByteArray();
  }

  /** Writes a value: tag 0 null, 1 Boolean ... 8 Double, 9 String, 10 byte[]. */
  static void writeValue(DataOutputStream out, Object value) throws IOException
  {
    if (value == null) out.writeByte(0);
    else if (value instanceof Boolean) { out.writeByte(1); out.writeBoolean((Boolean)value); }
    else if (value instanceof Byte) { out.writeByte(2); out.writeByte((Byte)value); }
    else if (value instanceof Short) { out.writeByte(3); out.writeShort((Short)value); }
    else if (value instanceof Character) { out.writeByte(4); out.writeChar((Character)value); }
    else if (value instanceof Integer) { out.writeByte(5); out.writeInt((Integer)value); }
    else if (value instanceof Long) { out.writeByte(6); out.writeLong((Long)value); }
    else if (value instanceof Float) { out.writeByte(7); out.writeFloat((Float)value); }
    else if (value instanceof Double) { out.writeByte(8); out.writeDouble((Double)value); }
    else
    {
      // Strings are stored as UTF-8 with a byte-length prefix; for example "hé" is written as tag
      // 9, the int 3, then three bytes.
      byte[] data = (value instanceof String)
                    ? ((String)value).getBytes(StandardCharsets.UTF_8) : (byte[])value;
      out.writeByte(value instanceof String ? 9 : 10);
      out.writeInt(data.length);
      out.write(data);
    }
  }

  static Object readValue(DataInputStream in) throws IOException
  {
    byte tag = in.readByte();
    switch (tag)
    {
      case 0: return null;
      case 1: return Boolean.valueOf(in.readBoolean());
      case 2: return Byte.valueOf(in.readByte());
      case 3: return Short.valueOf(in.readShort());
      case 4: return Character.valueOf(in.readChar());
      case 5: return Integer.valueOf(in.readInt());
      case 6: return Long.valueOf(in.readLong());
      case 7: return Float.valueOf(in.readFloat());
      case 8: return Double.valueOf(in.readDouble());
      // Every tag other than 0 to 8 reads a length-prefixed byte block; only tag 9 turns it into a
      // String, so any other tag yields a byte[].
      default:
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return tag == 9 ? new String(data, StandardCharsets.UTF_8) : data;
    }
  }

  /** Whether a value may be written to a stream or map body. */
  static boolean isValidValue(Object value)
  {
    return value == null || value instanceof Boolean || value instanceof Byte
        || value instanceof Short || value instanceof Character || value instanceof Integer
        || value instanceof Long || value instanceof Float || value instanceof Double
        || value instanceof String || value instanceof byte[];
  }

  public void reset() throws JMSException
  {
    setAccessMode(1);
    position = 0;
    bytes_offset = -1;
  }

  public void clearBody() throws JMSException
  {
    // Unlike reset, this discards the values; the container built from the old body is closed as
    // well.
    elements.clear();
    position = 0;
    bytes_offset = -1;
    setAccessMode(2);
    setPropReadOnly(false);
    closeContainer();
  }

  /** The value at the read position; the position moves only once the value converts. */
  private Object next() throws JMSException
  {
    if (!isBodyReadOnly())
      throw new MessageNotReadableException(AQjmsError.getMessage(162), "162");
    // Reading past the last value raises MessageEOFException with code 160, not a conversion
    // error.
    if (position >= elements.size())
      throw new MessageEOFException(AQjmsError.getMessage(160, new Object[] { "" }), "160");
    return elements.get(position);
  }

  /**
   * Each read converts before advancing, so a conversion that throws leaves the position on that
   * value and another read method can try it.
   */
  public boolean readBoolean() throws JMSException { boolean v = toBoolean(next()); position++; return v; }
  public byte readByte() throws JMSException { byte v = toByte(next()); position++; return v; }
  public short readShort() throws JMSException { short v = toShort(next()); position++; return v; }
  public char readChar() throws JMSException { char v = toChar(next()); position++; return v; }
  public int readInt() throws JMSException { int v = toInt(next()); position++; return v; }
  public long readLong() throws JMSException { long v = toLong(next()); position++; return v; }
  public float readFloat() throws JMSException { float v = toFloat(next()); position++; return v; }
  public double readDouble() throws JMSException { double v = toDouble(next()); position++; return v; }
  public String readString() throws JMSException { String v = toStr(next()); position++; return v; }
  public Object readObject() throws JMSException { Object v = next(); position++; return v; }

  /**
   * Reads a byte[] value in pieces: each call copies the next part and returns its length; the
   * call after the last part returns -1 and moves on. A null value returns -1.
   */
  public int readBytes(byte[] value) throws JMSException
  {
    byte[] data = toBytes(next());
    // A null value ends at once; otherwise a fully copied array ends on the next call, which also
    // advances to the following value.
    if (data == null || (bytes_offset >= 0 && bytes_offset == data.length))
    {
      position++;
      bytes_offset = -1;
      return -1;
    }
    if (bytes_offset < 0)
      bytes_offset = 0;
    // Copies as much as fits: a 10-byte value read into a 4-byte buffer returns 4, 4, 2 and then
    // -1; an empty array returns 0 once before -1.
    int count = Math.min(value.length, data.length - bytes_offset);
    System.arraycopy(data, bytes_offset, value, 0, count);
    bytes_offset += count;
    return count;
  }

  public void writeBoolean(boolean value) throws JMSException { writeObject(Boolean.valueOf(value)); }
  public void writeByte(byte value) throws JMSException { writeObject(Byte.valueOf(value)); }
  public void writeShort(short value) throws JMSException { writeObject(Short.valueOf(value)); }
  public void writeChar(char value) throws JMSException { writeObject(Character.valueOf(value)); }
  public void writeInt(int value) throws JMSException { writeObject(Integer.valueOf(value)); }
  public void writeLong(long value) throws JMSException { writeObject(Long.valueOf(value)); }
  public void writeFloat(float value) throws JMSException { writeObject(Float.valueOf(value)); }
  public void writeDouble(double value) throws JMSException { writeObject(Double.valueOf(value)); }
  public void writeString(String value) throws JMSException { writeObject(value); }
  /**
   * The array is cloned so later changes by the caller do not alter the stored body.
   */
  public void writeBytes(byte[] value) throws JMSException { writeObject(value.clone()); }

  public void writeBytes(byte[] value, int offset, int length) throws JMSException
  {
    // Only the given slice is copied, so writeBytes(b, 2, 3) stores a new three-byte array holding
    // b[2] to b[4].
    byte[] part = new byte[length];
    System.arraycopy(value, offset, part, 0, length);
    writeObject(part);
  }

  public void writeObject(Object value) throws JMSException
  {
    if (isBodyReadOnly())
      AQjmsError.throwMsgNotWriteableEx(163);
    // null passes isValidValue and is stored as tag 0, so getClass is reached only for a non-null
    // value of an unsupported type.
    if (!isValidValue(value))
      AQjmsError.throwMsgFormatEx(161, value.getClass().getName());
    // Values always go to the end of the list; the read position is not used while writing.
    elements.add(value);
  }

  AQjmsGenMessage_C getGenMessageCont()
  {
    return gen_msg_cont;
  }

  protected ORAData getMessageCont()
  {
    return stream_msg_cont;
  }

  void populateGenMessageContainer(AQjmsSession session) throws JMSException
  {
    gen_msg_cont = new AQjmsGenMessage_C();
    // The body is serialized afresh by getBody on each call, so the container reflects the values
    // at that moment.
    populateGenBytesContainer(gen_msg_cont, 2, getBody(), session);
  }

  protected boolean populateMessageContainer(AQjmsSession session, boolean keep_lob)
    throws JMSException, SQLException
  {
    stream_msg_cont = new AQjmsStreamMessage_C();
    // Same byte layout as the generic container, placed in the stream-specific container; keep_lob
    // is passed on unchanged.
    return populateBytesContainer(stream_msg_cont, getBody(), session, keep_lob);
  }

  protected void write_lob(AQjmsSession session, String qtable, byte[] msgid,
                           boolean isGenMessage, boolean is_anydata_dest)
    throws JMSException
  {
    writeBytesLob(session, qtable, msgid, isGenMessage, is_anydata_dest, getBody(),
                  AQjmsStreamMessage_C.getFactory());
  }
}
