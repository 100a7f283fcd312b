/* Stand-in for the vendor JDBC driver's oracle.jdbc.pool.OracleOCIConnectionPool. The stand-in database has no
 * sessions to pool: the pool checks the credentials when it is made and hands out a new connection on each call. */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class OracleOCIConnectionPool extends OracleDataSource
{
  public static final String CONNPOOL_MIN_LIMIT = "connpool_min_limit";
  public static final String CONNPOOL_INCREMENT = "connpool_increment";
  public static final String CONNPOOL_MAX_LIMIT = "connpool_max_limit";

  private boolean closed;

  public OracleOCIConnectionPool(String user, String password, String url, Properties info) throws SQLException
  {
    setURL(url);
    setUser(user);
    setPassword(password);
    getConnection().close();
  }

  /** The stand-in keeps no pool, so there is nothing to configure. */
  public void setPoolConfig(Properties config) throws SQLException
  {
  }

  public Connection getConnection(String user, String password) throws SQLException
  {
    if (closed)
      throw new SQLException("connection pool is closed");
    return super.getConnection(user, password);
  }

  public void close() throws SQLException
  {
    closed = true;
  }
}
