package oracle.AQ.xml;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import oracle.jdbc.OracleDriver;

/********************************************************************/
/* class AQxmlDataSource                                            */
/* The database the servlet works on: JDBC URL, user and password,  */
/* with a pool of its connections                                   */
/********************************************************************/
public class AQxmlDataSource
{
   String url;
   String user;
   String password;
   Vector free_conns = new Vector();                          // connections given back

   public AQxmlDataSource(String url, String user, String password)
   {
      this.url = url;
      this.user = user;
      this.password = password;
   }

   /**
    * A connection given back earlier, or a new one. info holds connection properties besides
    * the user and password, or is null.
    */
   synchronized Connection getDBConnectionFromPool(Properties info)
            throws SQLException
   {
      Properties props = new Properties();

      if (!free_conns.isEmpty())
         return (Connection) free_conns.remove(free_conns.size() - 1);
      if (info != null)
         props.putAll(info);
      props.put("user", user);
      props.put("password", password);
      return new OracleDriver().connect(url, props);
   }

   /** Takes back a connection that holds no open work. */
   synchronized void returnDBConnectionToPool(Connection conn)
   {
      free_conns.addElement(conn);
   }

   String getUser()
   {
      return user;
   }
}
