/*
 * Stand-in for the vendor's XML parser node type (oracle.xml.parser.v2.XMLNode): what every node
 * of an XMLDocument can do besides DOM, here printing itself as XML text.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Node;

public interface XMLNode extends Node {

  /** Writes the node and its subtree as XML text. */
  void print(Writer out) throws IOException;
}
