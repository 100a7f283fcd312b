/*
 * Maps the generic JMS message object type to and from Java, so that a body of any of the five
 * kinds can travel in one column. toDatum builds a STRUCT of the nine attributes in their declared
 * order, and create reads a STRUCT back by the same positions. The two methods must stay in step
 * with each other and with the database type. The text attributes are held here; the header and
 * bytes attributes are inherited from the bytes container.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * Container of any JMS message, the object type SYS.AQ$_JMS_MESSAGE (HEADER, SENDERID,
 * MESSAGE_TYPE, TEXT_LEN, BYTES_LEN, TEXT_VC, BYTES_RAW, TEXT_LOB, BYTES_LOB). Message types:
 * 0 text, 1 bytes, 2 stream, 3 map, 4 object. The header and the bytes attributes are those of
 * the bytes container.
 */
public class AQjmsGenMessage_C extends AQjmsBytesMessage_C
{
  /**
   * Serves only as the ORADataFactory: create never changes it and builds a new container for each
   * value read, so this one shared instance holds no message data.
   */
  private static final AQjmsGenMessage_C _factory = new AQjmsGenMessage_C();

  /**
   * Kept as the raw Datum read from the row and passed back unchanged by toDatum.
   */
  private Datum   senderid;
  private Integer message_type;
  private Integer text_len;
  private String  text_vc;
  private CLOB    text_lob;

  public static ORADataFactory getFactory()
  {
    return _factory;
  }

  public void setMessageType(Integer message_type) throws SQLException { this.message_type = message_type; }

  public Integer getTextLen() throws SQLException { return text_len; }
  public void setTextLen(Integer text_len) throws SQLException { this.text_len = text_len; }

  public String getTextVc() throws SQLException { return text_vc; }
  public void setTextVc(String text_vc) throws SQLException { this.text_vc = text_vc; }

  public CLOB getTextLob() throws SQLException { return text_lob; }
  public void setTextLob(CLOB text_lob) throws SQLException { this.text_lob = text_lob; }

  public Datum toDatum(Connection conn) throws SQLException
  {
    // The attribute order must match the database type and the positions that create reads. A
    // missing header is sent as a null attribute.
    return new STRUCT("SYS.AQ$_JMS_MESSAGE", new Object[] {
        header == null ? null : header.toDatum(conn), senderid, message_type,
        text_len, bytes_len, text_vc, bytes_raw, text_lob, bytes_lob });
  }

  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    // A null column value gives a null container rather than an empty one.
    if (d == null)
      return null;
    Object[] attrs = ((STRUCT)d).getAttributes();
    AQjmsGenMessage_C cont = new AQjmsGenMessage_C();
    // The header attribute is turned into its own Java object by the header factory, with the same
    // SQL type code.
    cont.header = (AQjmsMessageHeaderExt)AQjmsMessageHeaderExt.getFactory().create((Datum)attrs[0], sqlType);
    cont.senderid = (Datum)attrs[1];
    cont.message_type = toInteger(attrs[2]);
    cont.text_len = toInteger(attrs[3]);
    cont.bytes_len = toInteger(attrs[4]);
    cont.text_vc = (String)attrs[5];
    cont.bytes_raw = (byte[])attrs[6];
    cont.text_lob = (CLOB)attrs[7];
    cont.bytes_lob = (BLOB)attrs[8];
    return cont;
  }
}
