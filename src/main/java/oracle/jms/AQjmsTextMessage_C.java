/*
 * Maps a JMS text message between Java and the database object type SYS.AQ$_JMS_TEXT_MESSAGE. One
 * shared instance acts as the ORADataFactory. create reads the four attributes of a fetched STRUCT
 * into a fresh container, and the header's own factory decodes the header. toDatum writes the
 * attributes back in the same order, and the accessors only hold values between the two
 * conversions.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * Container of a text message, the object type SYS.AQ$_JMS_TEXT_MESSAGE
 * (HEADER, TEXT_LEN, TEXT_VC, TEXT_LOB).
 */
public class AQjmsTextMessage_C implements ORAData, ORADataFactory
{
  /**
   * Stateless instance returned by getFactory; create builds a new container each time and never
   * changes this one.
   */
  private static final AQjmsTextMessage_C _factory = new AQjmsTextMessage_C();

  /**
   * The four fields follow the object type's attribute order (header, length, inline text, LOB
   * text), and both toDatum and create depend on that order.
   */
  private AQjmsMessageHeaderExt header;
  private Integer text_len;
  private String  text_vc;
  private CLOB    text_lob;

  public static ORADataFactory getFactory()
  {
    return _factory;
  }

  public AQjmsMessageHeaderExt getHeader() throws SQLException { return header; }
  public void setHeader(AQjmsMessageHeaderExt header) throws SQLException { this.header = header; }

  public Integer getTextLen() throws SQLException { return text_len; }
  public void setTextLen(Integer text_len) throws SQLException { this.text_len = text_len; }

  public String getTextVc() throws SQLException { return text_vc; }
  public void setTextVc(String text_vc) throws SQLException { this.text_vc = text_vc; }

  public CLOB getTextLob() throws SQLException { return text_lob; }
  public void setTextLob(CLOB text_lob) throws SQLException { this.text_lob = text_lob; }

  public Datum toDatum(Connection conn) throws SQLException
  {
    // A null header stays a null attribute instead of being converted; the other three values go
    // into the STRUCT as they are.
    return new STRUCT("SYS.AQ$_JMS_TEXT_MESSAGE", new Object[] {
        header == null ? null : header.toDatum(conn), text_len, text_vc, text_lob });
  }

  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    // A SQL NULL object gives no container at all.
    if (d == null)
      return null;
    Object[] attrs = ((STRUCT)d).getAttributes();
    AQjmsTextMessage_C cont = new AQjmsTextMessage_C();
    // Attribute 0 is the header STRUCT, decoded by the header's factory with the caller's sqlType
    // passed through.
    cont.header = (AQjmsMessageHeaderExt)AQjmsMessageHeaderExt.getFactory().create((Datum)attrs[0], sqlType);
    // Unlike the other attributes, the length is not cast directly but goes through the bytes
    // container's toInteger helper.
    cont.text_len = AQjmsBytesMessage_C.toInteger(attrs[1]);
    cont.text_vc = (String)attrs[2];
    cont.text_lob = (CLOB)attrs[3];
    return cont;
  }
}
