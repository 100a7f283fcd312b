/*
 * Keeps a bytes message body in one of two states: writable, held in bytes_out and data_out, or
 * read-only, held in bytes_data with data_in positioned inside it. setBody moves to the read-only
 * state at offset 0 and clearBody returns to an empty writable body. Every typed read passes
 * through read(), which checks readability and turns an early end into MessageEOFException, and
 * every typed write passes through write(), which refuses a read-only body. getBody hands the
 * current bytes to the methods that fill the bytes or generic container and that write the LOB.
 */
package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.sql.SQLException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageNotReadableException;

import oracle.sql.ORAData;

/**
 * A message whose body is a stream of bytes, written and read as with DataOutputStream and
 * DataInputStream. A new message is write-only; reset() (or receiving it) makes it read-only.
 */
public class AQjmsBytesMessage extends AQjmsMessage implements BytesMessage
{
  /**
   * populateMessageContainer fills bytes_msg_cont and populateGenMessageContainer fills
   * gen_msg_cont, and the two getters return them.
   */
  AQjmsBytesMessage_C bytes_msg_cont;
  AQjmsGenMessage_C   gen_msg_cont;

  /**
   * Only clearBody replaces this stream; reset leaves it alone and freezes what was written so
   * far.
   */
  private ByteArrayOutputStream bytes_out = new ByteArrayOutputStream();
  private DataOutputStream      data_out = new DataOutputStream(bytes_out);
  // the body while it is read-only
  private byte[]                bytes_data;
  /**
   * Null while the body is writable, including after clearBody.
   */
  private DataInputStream       data_in;

  public AQjmsBytesMessage() throws JMSException
  {
    super(true);
  }

  AQjmsBytesMessage(AQjmsSession session) throws JMSException
  {
    super(session, true);
  }

  AQjmsBytesMessage(AQjmsMessage msg) throws JMSException
  {
    super(msg);
  }

  /** A received message, from its container or from the generic one. */
  AQjmsBytesMessage(AQjmsSession session, AQjmsBytesMessage_C cont) throws JMSException
  {
    super(session, true);
    // The bytes read from the container become a read-only body positioned at its start.
    setBody(readBytesContainer(cont));
  }

  /** Makes the body read-only with the given bytes, positioned at the start. */
  private void setBody(byte[] data)
  {
    // A null body becomes an empty array, so getBodyLength returns 0 and the first read raises
    // MessageEOFException.
    bytes_data = (data == null ? new byte[0] : data);
    data_in = new DataInputStream(new ByteArrayInputStream(bytes_data));
    // Mode 1 is the read-only mode, the opposite of the mode 2 that clearBody sets.
    setAccessMode(1);
  }

  private byte[] getBody()
  {
    // In write mode toByteArray returns the bytes written so far; in read mode the held array is
    // returned.
    return isBodyReadOnly() ? bytes_data : bytes_out.toByteArray();
  }

  public void reset() throws JMSException
  {
    // On a read-only body this rewinds, because setBody wraps the same bytes in a new stream at
    // offset 0.
    setBody(getBody());
  }

  public void clearBody() throws JMSException
  {
    bytes_out = new ByteArrayOutputStream();
    data_out = new DataOutputStream(bytes_out);
    bytes_data = null;
    data_in = null;
    setAccessMode(2);
    setPropReadOnly(false);
    closeContainer();
  }

  public long getBodyLength() throws JMSException
  {
    checkReadable();
    // The full body length, however much of it has already been read.
    return bytes_data.length;
  }

  private void checkReadable() throws JMSException
  {
    if (!isBodyReadOnly())
      throw new MessageNotReadableException(AQjmsError.getMessage(162), "162");
  }

  /**
   * Each typed method passes its single stream call as a lambda, so the checks and the exception
   * mapping stay in read and write.
   */
  private interface Reader { Object read() throws IOException; }
  private interface Writer { void write() throws IOException; }

  private Object read(Reader reader) throws JMSException
  {
    checkReadable();
    try
    {
      return reader.read();
    }
    catch (EOFException eofe)
    {
      // DataInputStream signals a value cut off by the end of the body this way; for example,
      // readInt with 2 bytes left lands here.
      throw new MessageEOFException(AQjmsError.getMessage(160, new Object[] { "" }), "160");
    }
    catch (IOException ioe)
    {
      // Any other I/O failure is reported as error 157 with the stream's message.
      AQjmsError.throwEx(157, ioe.getMessage());
      return null;
    }
  }

  private void write(Writer writer) throws JMSException
  {
    if (isBodyReadOnly())
      AQjmsError.throwMsgNotWriteableEx(163);
    try
    {
      writer.write();
    }
    catch (IOException ioe)
    {
      AQjmsError.throwEx(157, ioe.getMessage());
    }
  }

  /**
   * The casts unbox the value that the lambda boxed; readUnsignedByte gives an int from 0 to 255.
   */
  public boolean readBoolean() throws JMSException { return (Boolean)read(() -> data_in.readBoolean()); }
  public byte readByte() throws JMSException { return (Byte)read(() -> data_in.readByte()); }
  public int readUnsignedByte() throws JMSException { return (Integer)read(() -> data_in.readUnsignedByte()); }
  public short readShort() throws JMSException { return (Short)read(() -> data_in.readShort()); }
  public int readUnsignedShort() throws JMSException { return (Integer)read(() -> data_in.readUnsignedShort()); }
  public char readChar() throws JMSException { return (Character)read(() -> data_in.readChar()); }
  public int readInt() throws JMSException { return (Integer)read(() -> data_in.readInt()); }
  public long readLong() throws JMSException { return (Long)read(() -> data_in.readLong()); }
  public float readFloat() throws JMSException { return (Float)read(() -> data_in.readFloat()); }
  public double readDouble() throws JMSException { return (Double)read(() -> data_in.readDouble()); }
  public String readUTF() throws JMSException { return (String)read(() -> data_in.readUTF()); }

  public int readBytes(byte[] value) throws JMSException
  {
    return readBytes(value, value.length);
  }

  /** Reads up to length bytes; -1 at the end of the body. */
  public int readBytes(byte[] value, int length) throws JMSException
  {
    // length must lie between 0 and value.length. The read may return fewer bytes than length, and
    // -1 at the end: from a 10-byte body, readBytes with a 16-byte array returns 10 and then -1.
    if (length < 0 || length > value.length)
      throw new IndexOutOfBoundsException();
    return (Integer)read(() -> data_in.read(value, 0, length));
  }

  public void writeBoolean(boolean value) throws JMSException { write(() -> data_out.writeBoolean(value)); }
  public void writeByte(byte value) throws JMSException { write(() -> data_out.writeByte(value)); }
  public void writeShort(short value) throws JMSException { write(() -> data_out.writeShort(value)); }
  public void writeChar(char value) throws JMSException { write(() -> data_out.writeChar(value)); }
  public void writeInt(int value) throws JMSException { write(() -> data_out.writeInt(value)); }
  public void writeLong(long value) throws JMSException { write(() -> data_out.writeLong(value)); }
  public void writeFloat(float value) throws JMSException { write(() -> data_out.writeFloat(value)); }
  public void writeDouble(double value) throws JMSException { write(() -> data_out.writeDouble(value)); }
  /**
   * DataOutputStream writes a 2-byte length and then modified UTF-8, which only readUTF reads back
   * correctly.
   */
  public void writeUTF(String value) throws JMSException { write(() -> data_out.writeUTF(value)); }
  public void writeBytes(byte[] value) throws JMSException { write(() -> data_out.write(value)); }

  public void writeBytes(byte[] value, int offset, int length) throws JMSException
  {
    // DataOutputStream.write throws IndexOutOfBoundsException when offset and length fall outside
    // value.
    write(() -> data_out.write(value, offset, length));
  }

  /** Writes a boxed primitive, a String or a byte[]. */
  public void writeObject(Object value) throws JMSException
  {
    // null is refused before the type checks; any type not listed raises error 161 with its class
    // name.
    if (value == null)
      throw new NullPointerException();
    if (value instanceof Boolean) writeBoolean((Boolean)value);
    else if (value instanceof Byte) writeByte((Byte)value);
    else if (value instanceof Short) writeShort((Short)value);
    else if (value instanceof Character) writeChar((Character)value);
    else if (value instanceof Integer) writeInt((Integer)value);
    else if (value instanceof Long) writeLong((Long)value);
    else if (value instanceof Float) writeFloat((Float)value);
    else if (value instanceof Double) writeDouble((Double)value);
    else if (value instanceof String) writeUTF((String)value);
    else if (value instanceof byte[]) writeBytes((byte[])value);
    else AQjmsError.throwMsgFormatEx(161, value.getClass().getName());
  }

  AQjmsGenMessage_C getGenMessageCont()
  {
    return gen_msg_cont;
  }

  protected ORAData getMessageCont()
  {
    return bytes_msg_cont;
  }

  /**
   * Code 1 is the generic container's bytes message type, the one the consumer's buildMessage
   * turns back into an AQjmsBytesMessage.
   */
  void populateGenMessageContainer(AQjmsSession session) throws JMSException
  {
    gen_msg_cont = new AQjmsGenMessage_C();
    populateGenBytesContainer(gen_msg_cont, 1, getBody(), session);
  }

  protected boolean populateMessageContainer(AQjmsSession session, boolean keep_lob)
    throws JMSException, SQLException
  {
    // A new container is built on each call; keep_lob and the return value pass straight through
    // populateBytesContainer.
    bytes_msg_cont = new AQjmsBytesMessage_C();
    return populateBytesContainer(bytes_msg_cont, getBody(), session, keep_lob);
  }

  protected void write_lob(AQjmsSession session, String qtable, byte[] msgid,
                           boolean isGenMessage, boolean is_anydata_dest)
    throws JMSException
  {
    // The current body is written to the LOB of the enqueued message msgid, using the bytes
    // container factory.
    writeBytesLob(session, qtable, msgid, isGenMessage, is_anydata_dest, getBody(),
                  AQjmsBytesMessage_C.getFactory());
  }
}
