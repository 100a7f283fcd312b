/* Stand-in for the vendor JDBC driver's oracle.jdbc.OracleDriver: serves jdbc:oracle:thin: and jdbc:oracle:oci8: URLs
 * without any network; the SID names an in-process database (stubs.db.Database). Like a JDBC 4 driver it registers
 * itself when loaded (META-INF/services/java.sql.Driver names it). */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements java.sql.Driver
{
  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    return stubs.db.Database.connect(url, info == null ? null : info.getProperty("user"),
                                     info == null ? null : info.getProperty("password"));
  }

  public boolean acceptsURL(String url)
  {
    return url != null && (url.startsWith("jdbc:oracle:thin:") || url.startsWith("jdbc:oracle:oci8:"));
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 10;
  }

  public int getMinorVersion()
  {
    return 2;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("OracleDriver.getParentLogger");
  }
}
