/*
 * Stand-in for the vendor's XMLType (oracle.xdb): the value of a SYS.XMLTYPE column or payload,
 * here the XML text itself. The stand-in database stores and returns it as it is.
 */
package oracle.xdb;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

import org.xml.sax.InputSource;

public class XMLType extends Datum implements ORAData {

  private final String xml;

  private XMLType(String xml) {
    this.xml = xml;
  }

  /** An XMLType holding the text, which must be well-formed XML (else error 31011). */
  public static XMLType createXML(Connection conn, String xml) throws SQLException {
    try {
      DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(xml)));
    } catch (Exception ex) {
      throw new SQLException("XML parsing failed: " + ex.getMessage(), "99999", 31011, ex);
    }
    return new XMLType(xml);
  }

  public String getStringVal() throws SQLException {
    return xml;
  }

  public Datum toDatum(Connection conn) throws SQLException {
    return this;
  }

  /** Gives back the XMLType value that the database returned. */
  public static ORADataFactory getORADataFactory() {
    return new ORADataFactory() {
      public ORAData create(Datum d, int sqlType) throws SQLException {
        return (XMLType) d;
      }
    };
  }

  public String toString() {
    return xml;
  }
}
