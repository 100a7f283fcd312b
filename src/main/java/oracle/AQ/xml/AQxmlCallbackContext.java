package oracle.AQ.xml;

import java.sql.Connection;

import org.w3c.dom.Document;

/**
 * What a callback sees of an operation: the request document, the database connection, the
 * response of the operation (after it), and the stylesheet processing instruction of the
 * response. A callback that writes the HTTP response itself sets the override flag.
 */
public class AQxmlCallbackContext
{
   Document      request_doc;
   Connection    db_conn;
   String        xsl_proc_instr;
   AQxmlDocument server_resp = null;
   boolean       override_resp = false;

   AQxmlCallbackContext(Document request_doc, Connection db_conn, String xsl_proc_instr)
   {
      this.request_doc = request_doc;
      this.db_conn = db_conn;
      this.xsl_proc_instr = xsl_proc_instr;
   }

   public Document getRequestDocument()
   {
      return request_doc;
   }

   public Connection getDBConnection()
   {
      return db_conn;
   }

   void setDBConnection(Connection db_conn)
   {
      this.db_conn = db_conn;
   }

   public AQxmlDocument getServerResponseDoc()
   {
      return server_resp;
   }

   void setServerResponseDoc(AQxmlDocument server_resp)
   {
      this.server_resp = server_resp;
   }

   public boolean getOverrideAQResponseFlag()
   {
      return override_resp;
   }

   public void setOverrideAQResponseFlag(boolean override_resp)
   {
      this.override_resp = override_resp;
   }

   public String getStyleSheetProcessingInstr()
   {
      return xsl_proc_instr;
   }

   public void setStyleSheetProcessingInstr(String xsl_proc_instr)
   {
      this.xsl_proc_instr = xsl_proc_instr;
   }
}
