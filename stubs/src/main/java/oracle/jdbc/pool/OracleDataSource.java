/* Stand-in for the vendor JDBC driver's oracle.jdbc.pool.OracleDataSource: opens connections of the stand-in driver. */
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

public class OracleDataSource implements javax.sql.DataSource
{
  protected String url;
  protected String user;
  protected String password;
  private PrintWriter logWriter;
  private int loginTimeout;

  public void setURL(String url)
  {
    this.url = url;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public String getUser()
  {
    return user;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  /** The driver part of the URL: "thin" or "oci8". */
  public String getDriverType()
  {
    if (url == null || !url.startsWith("jdbc:oracle:"))
      return null;
    String rest = url.substring("jdbc:oracle:".length());
    return rest.indexOf(':') < 0 ? rest : rest.substring(0, rest.indexOf(':'));
  }

  public Connection getConnection() throws SQLException
  {
    return getConnection(user, password);
  }

  public Connection getConnection(String user, String password) throws SQLException
  {
    return stubs.db.Database.connect(url, user, password);
  }

  public PrintWriter getLogWriter()
  {
    return logWriter;
  }

  public void setLogWriter(PrintWriter out)
  {
    logWriter = out;
  }

  public void setLoginTimeout(int seconds)
  {
    // This stub only stores the timeout and never applies it when connecting, whereas the
    // DataSource contract has a real login wait at most this long.
    loginTimeout = seconds;
  }

  public int getLoginTimeout()
  {
    return loginTimeout;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("OracleDataSource.getParentLogger");
  }

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    if (iface.isInstance(this))
      return iface.cast(this);
    throw new SQLException("not a wrapper for " + iface.getName());
  }

  public boolean isWrapperFor(Class<?> iface)
  {
    return iface.isInstance(this);
  }
}
