package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * Container of a bytes message, the object type SYS.AQ$_JMS_BYTES_MESSAGE
 * (HEADER, BYTES_LEN, BYTES_RAW, BYTES_LOB). The map, stream and object containers have the
 * same attributes under their own type names and extend this class; the generic container has them
 * among others.
 */
public class AQjmsBytesMessage_C implements ORAData, ORADataFactory
{
  private static final AQjmsBytesMessage_C _factory = new AQjmsBytesMessage_C();

  AQjmsMessageHeaderExt header;
  Integer bytes_len;
  byte[]  bytes_raw;
  BLOB    bytes_lob;

  public static ORADataFactory getFactory()
  {
    return _factory;
  }

  /** The SQL type name of this container. */
  String getSQLTypeName()
  {
    return "SYS.AQ$_JMS_BYTES_MESSAGE";
  }

  /** A new empty container of this class, for create. */
  AQjmsBytesMessage_C newContainer()
  {
    return new AQjmsBytesMessage_C();
  }

  public AQjmsMessageHeaderExt getHeader() throws SQLException { return header; }
  public void setHeader(AQjmsMessageHeaderExt header) throws SQLException { this.header = header; }

  public Integer getBytesLen() throws SQLException { return bytes_len; }
  public void setBytesLen(Integer bytes_len) throws SQLException { this.bytes_len = bytes_len; }

  public byte[] getBytesRaw() throws SQLException { return bytes_raw; }
  public void setBytesRaw(byte[] bytes_raw) throws SQLException { this.bytes_raw = bytes_raw; }

  public BLOB getBytesLob() throws SQLException { return bytes_lob; }
  public void setBytesLob(BLOB bytes_lob) throws SQLException { this.bytes_lob = bytes_lob; }

  public Datum toDatum(Connection conn) throws SQLException
  {
    return new STRUCT(getSQLTypeName(), new Object[] {
        header == null ? null : header.toDatum(conn), bytes_len, bytes_raw, bytes_lob });
  }

  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    if (d == null)
      return null;
    Object[] attrs = ((STRUCT)d).getAttributes();
    AQjmsBytesMessage_C cont = newContainer();
    cont.header = (AQjmsMessageHeaderExt)AQjmsMessageHeaderExt.getFactory().create((Datum)attrs[0], sqlType);
    cont.bytes_len = toInteger(attrs[1]);
    cont.bytes_raw = (byte[])attrs[2];
    cont.bytes_lob = (BLOB)attrs[3];
    return cont;
  }

  /** A NUMBER attribute as Integer (null stays null). */
  static Integer toInteger(Object num)
  {
    return num == null ? null : Integer.valueOf(((Number)num).intValue());
  }
}
