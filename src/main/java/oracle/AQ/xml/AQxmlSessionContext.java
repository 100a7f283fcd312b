package oracle.AQ.xml;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import oracle.xml.sql.core.OracleXMLUtil;

/********************************************************************/
/* class AQxmlSessionContext                                        */
/* The state of a user's session: its database connection, the     */
/* transaction it keeps open between requests and the push batch   */
/* it carries. Held in the HTTP session.                            */
/********************************************************************/
class AQxmlSessionContext implements HttpSessionBindingListener
{
   AQxmlAuthContext auth_ctx;
   Connection       db_conn = null;                           // connection of the request
   AQxmlDataSource  db_src = null;                            // its data source
   Object           sess_xid = null;                          // id of a DDL session
   Hashtable        held_conns = new Hashtable();             // data source -> connection with
                                                              // the open transaction
   boolean          http_bound = false;                       // held by an HTTP session
   OracleXMLUtil    xml_util = null;
   Connection       xml_util_conn = null;                     // the connection of xml_util
   boolean          push_req = false;
   int              src_qid = 0;
   String           src_db = null;
   int              batch_num = 0;

   AQxmlSessionContext(AQxmlAuthContext auth_ctx, AQxmlProcessor proc)
   {
      this.auth_ctx = auth_ctx;
   }

   AQxmlAuthContext getAuthContext()
   {
      return auth_ctx;
   }

   Connection getCurrentDBConnection()
   {
      return db_conn;
   }

   /**
    * Non-null while the session runs a DDL request on a connection of its own, apart from the
    * user's transaction.
    */
   Object getSessionXid()
   {
      return sess_xid;
   }

   /** The converter between XML and objects, kept while the session's connection stays. */
   OracleXMLUtil getXMLUtil()
   {
      return (xml_util_conn == db_conn) ? xml_util : null;
   }

   void setXMLUtil(OracleXMLUtil util)
   {
      xml_util = util;
      xml_util_conn = db_conn;
   }

   /** The source type ("SCHEMA.TYPE") of a transformation, named "[SCHEMA.]NAME". */
   String getTransfxmSrc(String transformation) throws SQLException
   {
      int dot = transformation.indexOf('.');
      PreparedStatement stmt = db_conn.prepareStatement(
         "SELECT from_type FROM all_transformations WHERE owner = ? AND name = ?");
      try
      {
         stmt.setString(1, (dot < 0) ? auth_ctx.getCurrentDbUser().toUpperCase()
                                     : transformation.substring(0, dot).toUpperCase());
         stmt.setString(2, transformation.substring(dot + 1).toUpperCase());
         ResultSet rset = stmt.executeQuery();
         return rset.next() ? rset.getString(1) : null;
      }
      finally
      {
         stmt.close();
      }
   }

   boolean isPushRequest()
   {
      return push_req;
   }

   /** Marks the session's transaction as holding a propagator's batch. */
   void set_push_req(int qid, String db_link, int seq_num)
   {
      push_req = true;
      src_qid = qid;
      src_db = db_link;
      batch_num = seq_num;
   }

   void clr_push_req()
   {
      push_req = false;
      src_qid = 0;
      src_db = null;
      batch_num = 0;
   }

   int getSourceQid()
   {
      return src_qid;
   }

   String getSourceDb()
   {
      return src_db;
   }

   int getBatchNum()
   {
      return batch_num;
   }

   public void valueBound(HttpSessionBindingEvent event)
   {
      http_bound = true;
   }

   /** The HTTP session ended: the work it left open is rolled back. */
   public void valueUnbound(HttpSessionBindingEvent event)
   {
      Enumeration srcs = held_conns.keys();
      while (srcs.hasMoreElements())
      {
         AQxmlDataSource src = (AQxmlDataSource) srcs.nextElement();
         Connection conn = (Connection) held_conns.remove(src);
         try
         {
            conn.rollback();
            src.returnDBConnectionToPool(conn);
         }
         catch (SQLException sql_ex)
         {
            AQxmlDebug.traceEx(3, "AQxmlSessionContext.valueUnbound", sql_ex);
         }
      }
   }
}
