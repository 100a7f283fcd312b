/* Stand-in for the vendor JDBC driver's oracle.jdbc.xa.client.OracleXADataSource: XA connections whose XAResource
 * drives the stand-in database's transaction branches. */
package oracle.jdbc.xa.client;

import java.sql.SQLException;
import java.util.Properties;
import javax.sql.XAConnection;
import oracle.jdbc.pool.OracleDataSource;

public class OracleXADataSource extends OracleDataSource implements javax.sql.XADataSource
{
  private Properties connectionProperties;

  public OracleXADataSource() throws SQLException
  {
  }

  /** The stand-in has one XA implementation, so there is nothing to choose. */
  public void setNativeXA(boolean nativeXA)
  {
  }

  public void setConnectionProperties(Properties properties)
  {
    connectionProperties = properties;
  }

  public XAConnection getXAConnection() throws SQLException
  {
    String u = user, p = password;
    if (u == null && connectionProperties != null)
    {
      u = connectionProperties.getProperty("user");
      p = connectionProperties.getProperty("password");
    }
    return getXAConnection(u, p);
  }

  public XAConnection getXAConnection(String user, String password) throws SQLException
  {
    return new stubs.db.DbXAConnection(getConnection(user, password));
  }
}
