package oracle.AQ.xml;

/********************************************************************/
/* class AQxmlAuthContext                                           */
/* The database user that a session's operations run as           */
/********************************************************************/
class AQxmlAuthContext
{
   String cur_db_user = null;

   AQxmlAuthContext(String user)
   {
   }

   /**
    * The database user that runs an operation (oper, see AQxmlSessionMgr) on a queue: every
    * operation runs as the user of the current data source.
    */
   String getDBUser(AQxmlServContext serv_ctx, String owner, String queue, int oper,
                    String cur_db_user)
   {
      return serv_ctx.getDataSource().getUser();
   }

   String getCurrentDbUser()
   {
      return cur_db_user;
   }

   void setCurrentDbUser(String db_user)
   {
      cur_db_user = db_user;
   }
}
