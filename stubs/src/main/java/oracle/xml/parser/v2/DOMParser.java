/*
 * Stand-in for the vendor's DOM parser (oracle.xml.parser.v2.DOMParser): parses XML text with
 * Xerces into an XMLDocument whose elements are XMLElements.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DOMParser {

  private XMLDocument document = null;

  public void parse(Reader in) throws SAXException, IOException {
    parse(new InputSource(in));
  }

  public void parse(InputStream in) throws SAXException, IOException {
    parse(new InputSource(in));
  }

  private void parse(InputSource in) throws SAXException, IOException {
    // Unlike the vendor class, this stub parses with Xerces, told to build an XMLDocument so the
    // later cast holds.
    org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.DOMParser();
    parser.setFeature("http://xml.org/sax/features/namespaces", true);
    parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
    parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                       XMLDocument.class.getName());
    parser.setErrorHandler(new DefaultHandler());
    parser.parse(in);
    document = (XMLDocument) parser.getDocument();
  }

  public XMLDocument getDocument() {
    return document;
  }
}
