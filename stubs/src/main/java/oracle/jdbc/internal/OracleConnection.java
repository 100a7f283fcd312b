/* Stand-in for the vendor JDBC driver's oracle.jdbc.internal.OracleConnection: every connection the stand-in driver
 * hands out implements it. */
package oracle.jdbc.internal;

import java.sql.SQLException;

public interface OracleConnection extends oracle.jdbc.OracleConnection
{
  /** The database version, release * 1000 + minor * 100 (10200 for 10.2). */
  short getVersionNumber() throws SQLException;

  String getUserName() throws SQLException;

  /** "jdbc:oracle:<driver>:..." */
  String getURL() throws SQLException;
}
