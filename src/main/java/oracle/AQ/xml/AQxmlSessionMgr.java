package oracle.AQ.xml;

import java.sql.Connection;
import java.sql.SQLException;

/********************************************************************/
/* class AQxmlSessionMgr                                            */
/* Gives a session its database connection for a request and takes */
/* it back after; commits and rolls back the user's work            */
/********************************************************************/
class AQxmlSessionMgr
{
   static final int OTHER_OPERATION = 0;
   static final int ENQUEUE_OPERATION = 1;
   static final int DEQUEUE_OPERATION = 2;
   static final int REGISTER_OPERATION = 3;

   void initializeUserSession(AQxmlServContext serv_ctx, AQxmlSessionContext sess_ctx,
                              AQxmlProcessor proc, AQxmlDocument doc, boolean is_ddl)
        throws AQxmlException, SQLException
   {
      String[] own_queue = new String[2];
      int oper = getUserOperation(doc, own_queue);
      AQxmlAuthContext auth_ctx = sess_ctx.getAuthContext();

      initializeUserSession(serv_ctx, sess_ctx, proc, doc,
                            auth_ctx.getDBUser(serv_ctx, own_queue[0], own_queue[1], oper,
                                               auth_ctx.getCurrentDbUser()),
                            is_ddl);
   }

   /**
    * A DDL request gets a connection of its own; any other request the connection that holds the
    * user's open transaction on the current data source, or a new one.
    */
   void initializeUserSession(AQxmlServContext serv_ctx, AQxmlSessionContext sess_ctx,
                              AQxmlProcessor proc, AQxmlDocument doc, String db_user,
                              boolean is_ddl)
        throws AQxmlException, SQLException
   {
      AQxmlDataSource db_src = serv_ctx.getDataSource();
      Connection conn = is_ddl ? null : (Connection) sess_ctx.held_conns.remove(db_src);

      AQxmlDebug.trace(4, "AQxmlSessionMgr.initializeUserSession",
                       "user: " + db_user + " ddl: " + is_ddl);
      if (conn == null)
      {
         conn = serv_ctx.getParentDBConnection();
         conn.setAutoCommit(false);
      }
      sess_ctx.db_conn = conn;
      sess_ctx.db_src = db_src;
      sess_ctx.sess_xid = is_ddl ? "DDL" : null;
      sess_ctx.getAuthContext().setCurrentDbUser(db_user);
   }

   /** The operation of a request; own_queue gets the owner and name of its destination. */
   int getUserOperation(AQxmlDocument doc, String[] own_queue)
   {
      own_queue[0] = null;
      own_queue[1] = null;
      if (doc instanceof AQxmlEnqueueRequest)
      {
         own_queue[0] = ((AQxmlEnqueueRequest) doc).getProducerOption().getDestinationOwner();
         own_queue[1] = ((AQxmlEnqueueRequest) doc).getProducerOption().getDestinationName();
         return ENQUEUE_OPERATION;
      }
      if (doc instanceof AQxmlReceiveRequest)
      {
         own_queue[0] = ((AQxmlReceiveRequest) doc).getConsumerOption().getDestinationOwner();
         own_queue[1] = ((AQxmlReceiveRequest) doc).getConsumerOption().getDestinationName();
         return DEQUEUE_OPERATION;
      }
      if (doc instanceof AQxmlRegisterRequest)
      {
         own_queue[0] = ((AQxmlRegisterRequest) doc).getRegisterOption().getDestinationOwner();
         own_queue[1] = ((AQxmlRegisterRequest) doc).getRegisterOption().getDestinationName();
         return REGISTER_OPERATION;
      }
      return OTHER_OPERATION;
   }

   /**
    * Ends the request's use of the connection. A DDL session commits and gives its connection
    * back; the user's open transaction is kept for the session's next request, or, when no HTTP
    * session holds the session, rolled back. The last argument is not used.
    */
   void detachUserSession(AQxmlServContext serv_ctx, AQxmlSessionContext sess_ctx,
                          AQxmlProcessor proc, Object unused)
        throws AQxmlException
   {
      Connection conn = (sess_ctx == null) ? null : sess_ctx.db_conn;

      if (conn == null)
         return;
      try
      {
         if (sess_ctx.sess_xid != null)
            conn.commit();
         else if (!sess_ctx.http_bound)
            conn.rollback();
         else
         {
            sess_ctx.held_conns.put(sess_ctx.db_src, conn);
            conn = null;
         }
         if (conn != null)
            sess_ctx.db_src.returnDBConnectionToPool(conn);
      }
      catch (SQLException sql_ex)
      {
         AQxmlError.throwAQEx(410, sql_ex);
      }
      finally
      {
         sess_ctx.db_conn = null;
         sess_ctx.sess_xid = null;
      }
   }

   void commitUserSession(AQxmlServContext serv_ctx, AQxmlSessionContext sess_ctx,
                          AQxmlProcessor proc)
        throws AQxmlException
   {
      try
      {
         sess_ctx.getCurrentDBConnection().commit();
      }
      catch (SQLException sql_ex)
      {
         AQxmlError.throwAQEx(410, sql_ex);
      }
   }

   void rollbackUserSession(AQxmlServContext serv_ctx, AQxmlSessionContext sess_ctx,
                            AQxmlProcessor proc)
        throws AQxmlException
   {
      try
      {
         sess_ctx.getCurrentDBConnection().rollback();
      }
      catch (SQLException sql_ex)
      {
         AQxmlError.throwAQEx(410, sql_ex);
      }
   }
}
