package oracle.AQ.xml;

import java.io.IOException;
import java.io.StringReader;

import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A message of an object (ADT), XMLType or (received) RAW queue: its body is one element, the
 * object with its attributes as child elements, the XML document, or the hex bytes.
 */
public class AQxmlAdtMessage extends AQxmlMessage
{
   Node body;

   public AQxmlAdtMessage()
   {
   }

   public AQxmlAdtMessage(AQxmlMessageHeader header, Node body)
   {
      this.messageHeader = header;
      this.body = body;
   }

   /** The body is the document of the XML text. */
   public AQxmlAdtMessage(AQxmlMessageHeader header, String xml_text)
                          throws AQxmlException
   {
      DOMParser parser = new DOMParser();
      this.messageHeader = header;
      try
      {
         parser.parse(new StringReader(xml_text));
      }
      catch (SAXException sax_ex)
      {
         AQxmlError.throwAQEx(401, sax_ex);
      }
      catch (IOException io_ex)
      {
         AQxmlError.throwAQEx(401, io_ex);
      }
      this.body = parser.getDocument().getDocumentElement();
   }

   public Node getBodyNode()
   {
      return body;
   }
}
