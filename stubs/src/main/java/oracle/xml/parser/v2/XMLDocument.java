/*
 * Stand-in for the vendor's XML parser document (oracle.xml.parser.v2.XMLDocument), built on the
 * Xerces DOM document: its elements are XMLElements, and print writes the document as XML text.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class XMLDocument extends DocumentImpl implements XMLNode {

  /** An element in no namespace. */
  public Element createElement(String tagName) throws DOMException {
    return new XMLElement(this, null, tagName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
    return new XMLElement(this, namespaceURI, qualifiedName);
  }

  /** The form the Xerces parser calls while it builds a document. */
  public Element createElementNS(String namespaceURI, String qualifiedName, String localName)
      throws DOMException {
    return new XMLElement(this, namespaceURI, qualifiedName, localName);
  }

  public void print(Writer out) throws IOException {
    print(this, out);
  }

  public void print(OutputStream out) throws IOException {
    LSOutput output = ((DOMImplementationLS) getImplementation()).createLSOutput();
    output.setByteStream(out);
    write(this, output);
    out.flush();
  }

  /** Writes node, this document or a node of it, as XML text. */
  void print(Node node, Writer out) throws IOException {
    LSOutput output = ((DOMImplementationLS) getImplementation()).createLSOutput();
    output.setCharacterStream(out);
    write(node, output);
    out.flush();
  }

  private void write(Node node, LSOutput output) throws IOException {
    LSSerializer serializer = ((DOMImplementationLS) getImplementation()).createLSSerializer();
    serializer.getDomConfig().setParameter("xml-declaration", Boolean.valueOf(node instanceof Document));
    try {
      serializer.write(node, output);
    } catch (LSException ex) {
      throw new IOException(ex.getMessage(), ex);
    }
  }
}
