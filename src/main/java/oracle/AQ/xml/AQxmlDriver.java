/*
 * Parses an incoming request into a DOM and picks the converter registered for the namespace of
 * its root element. That converter turns the DOM into request objects. The same driver later
 * writes the responses, and generateDOMDocument reuses the converter that generateAQxmlDocument
 * chose. If no request was converted, for example because parsing failed, the responses go out in
 * the IDAP envelope.
 */
package oracle.AQ.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;

import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/********************************************************************/
/* class AQxmlDriver                                                */
/* Parses a request and turns it into request objects with the      */
/* converter of its envelope; writes the responses in the same      */
/* envelope (IDAP when the request was not read)                    */
/********************************************************************/
class AQxmlDriver
{
   static final String IDAP_NS = "http://ns.oracle.com/AQ/schemas/envelope";
   /**
    * Set by generateAQxmlDocument; while it is still null, generateDOMDocument falls back to the
    * IDAP converter.
    */
   AQxmlGenConverter conv = null;                             // converter of the request

   Document parseDocument(StringReader request, AQxmlServContext serv_ctx)
            throws IOException, AQxmlException
   {
      return parse(request, null);
   }

   Document parseDocument(HttpServletRequest request, AQxmlServContext serv_ctx)
            throws IOException, AQxmlException
   {
      if (request.getCharacterEncoding() == null)   // no charset: its XML declaration decides
         return parse(null, request.getInputStream());
      // With a declared charset, the reader from the servlet request decodes the characters.
      return parse(request.getReader(), null);
   }

   private Document parse(Reader in, InputStream bytes) throws IOException, AQxmlException
   {
      DOMParser parser = new DOMParser();
      try
      {
         if (in != null)
            parser.parse(in);
         else
            parser.parse(bytes);
      }
      catch (SAXException sax_ex)
      {
         AQxmlDebug.traceEx(3, "AQxmlDriver.parse", sax_ex);
         // A parse failure becomes error 401 with the SAX exception as its cause; throwAQEx always
         // throws, so the return below runs only after a successful parse.
         AQxmlError.throwAQEx(401, sax_ex);
      }
      return parser.getDocument();
   }

   AQxmlDocument[] generateAQxmlDocument(Document dom, AQxmlServContext serv_ctx)
                   throws AQxmlException
   {
      String namespace = dom.getDocumentElement().getNamespaceURI();
      // findConverter is checked first, so a missing or unregistered namespace gives error 401
      // before getConverter is called.
      if (namespace == null || serv_ctx.findConverter(namespace) == null)
         AQxmlError.throwAQEx(401, "unknown envelope namespace " + namespace);
      conv = serv_ctx.getConverter(namespace);
      return conv.toAQxmlDocuments(dom);
   }

   void generateDOMDocument(AQxmlDocument[] docs, Document resp_doc, AQxmlServContext serv_ctx)
        throws AQxmlException
   {
      if (conv == null)
         conv = serv_ctx.getConverter(IDAP_NS);
      conv.toDOMDocument(docs, resp_doc);
   }
}
