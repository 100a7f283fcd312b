/*
 * Stand-in for the vendor's XML parser element (oracle.xml.parser.v2.XMLElement), built on the
 * Xerces DOM element, so that the elements of an XMLDocument are XMLNodes.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Writer;

import org.apache.xerces.dom.ElementNSImpl;

public class XMLElement extends ElementNSImpl implements XMLNode {

  XMLElement(XMLDocument doc, String namespaceURI, String qualifiedName) {
    super(doc, namespaceURI, qualifiedName);
  }

  XMLElement(XMLDocument doc, String namespaceURI, String qualifiedName, String localName) {
    super(doc, namespaceURI, qualifiedName, localName);
  }

  public void print(Writer out) throws IOException {
    ((XMLDocument) getOwnerDocument()).print(this, out);
  }
}
