/*
 * Stand-in for the vendor's XML SQL utility (oracle.xml.sql.core): turns XML into database objects
 * (STRUCT) and back, by the object types' attributes as the stand-in database defines them.
 * XML is parsed with the JDK's DOM parser.
 */
package oracle.xml.sql.core;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.HexFormat;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.jdbc.util.RepConversion;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class OracleXMLUtil {

  static final String TYPE_ATTRS_STMT =
    "SELECT attr_name, attr_type_name FROM all_type_attrs " +
    "WHERE owner = ? AND type_name = ? ORDER BY attr_no";

  private Connection conn;
  /** "OWNER.TYPE" to its attributes, each { name, type name }, as read from the database. */
  private Hashtable types = new Hashtable();

  public OracleXMLUtil(Connection conn) {
    this.conn = conn;
  }

  /**
   * The object of type typeName ("OWNER.TYPE", or "TYPE" of the connection's user) that the XML
   * describes: the root element holds one child element per attribute, named as the attribute.
   * Nested object types recurse; numbers become BigDecimal, RAW hex text bytes; a missing or
   * empty element gives null.
   */
  public STRUCT getStructFromXML(String xml, String typeName) throws SQLException {
    Document doc;
    try {
      doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(xml)));
    } catch (Exception ex) {
      throw new SQLException("XML parsing failed: " + ex.getMessage(), "99999", 31011, ex);
    }
    return toStruct(doc.getDocumentElement(), qualify(typeName));
  }

  /**
   * Appends the object's attributes under parent, one element per non-null attribute named as
   * the attribute; nested objects become nested elements. The elements are made by doc, or by
   * parent's document when doc is null.
   */
  public void getXMLFromStruct(STRUCT struct, Node parent, Document doc) throws SQLException {
    if (doc == null)
      doc = parent.getOwnerDocument();
    List attrs = getAttributes(struct.getSQLTypeName());
    Object[] values = struct.getAttributes();
    for (int i = 0; i < attrs.size(); i++) {
      if (values[i] == null)
        continue;
      Element elem = doc.createElement(((String[]) attrs.get(i))[0]);
      if (values[i] instanceof STRUCT)
        getXMLFromStruct((STRUCT) values[i], elem, doc);
      else
        elem.appendChild(doc.createTextNode(toText(values[i])));
      parent.appendChild(elem);
    }
  }

  /** Forgets the type definitions read so far; the connection stays as it is. */
  public void close() {
    types.clear();
  }

  private STRUCT toStruct(Element elem, String type_name) throws SQLException {
    List attrs = getAttributes(type_name);
    if (attrs.isEmpty())
      throw new SQLException("object type " + type_name + " does not exist", "99999", 4043);
    Object[] values = new Object[attrs.size()];
    for (int i = 0; i < values.length; i++) {
      String[] attr = (String[]) attrs.get(i);
      Element child = findChild(elem, attr[0]);
      if (child == null)
        continue;
      String text = child.getTextContent().trim();
      String type = attr[1].toUpperCase();
      if (type.indexOf('.') >= 0)
        values[i] = toStruct(child, type);
      else if (text.length() == 0)
        values[i] = null;
      else if (type.equals("NUMBER") || type.equals("INTEGER") || type.equals("FLOAT"))
        values[i] = new BigDecimal(text);
      else if (type.equals("RAW"))
        values[i] = HexFormat.of().parseHex(text);
      else if (type.equals("DATE") || type.startsWith("TIMESTAMP"))
        values[i] = Timestamp.valueOf(text);
      else
        values[i] = text;
    }
    return new STRUCT(type_name, values);
  }

  /** The child element named name (case and any prefix ignored), or null. */
  private static Element findChild(Element elem, String name) {
    for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE)
        continue;
      String local = n.getNodeName().substring(n.getNodeName().indexOf(':') + 1);
      if (local.equalsIgnoreCase(name))
        return (Element) n;
    }
    return null;
  }

  private static String toText(Object value) throws SQLException {
    if (value instanceof byte[])
      return RepConversion.bArray2String((byte[]) value);
    if (value instanceof BigDecimal)
      return ((BigDecimal) value).toPlainString();
    if (value instanceof CLOB)
      return ((CLOB) value).getSubString(1, (int) ((CLOB) value).length());
    return value.toString();
  }

  /** "OWNER.TYPE" for a type name that may lack its owner (then the connection's user). */
  private String qualify(String type_name) throws SQLException {
    if (type_name.indexOf('.') >= 0)
      return type_name.toUpperCase();
    return ((oracle.jdbc.internal.OracleConnection) conn).getUserName() + "." + type_name.toUpperCase();
  }

  /** The attributes of the type, in order, each { name, type name }. */
  private List getAttributes(String type_name) throws SQLException {
    List attrs = (List) types.get(type_name);
    if (attrs != null)
      return attrs;
    attrs = new ArrayList();
    int dot = type_name.indexOf('.');
    PreparedStatement stmt = conn.prepareStatement(TYPE_ATTRS_STMT);
    try {
      stmt.setString(1, type_name.substring(0, dot));
      stmt.setString(2, type_name.substring(dot + 1));
      ResultSet rs = stmt.executeQuery();
      while (rs.next())
        attrs.add(new String[] { rs.getString(1), rs.getString(2) });
      rs.close();
    } finally {
      stmt.close();
    }
    types.put(type_name, attrs);
    return attrs;
  }
}
