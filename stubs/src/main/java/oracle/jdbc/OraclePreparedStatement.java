/* Stand-in for the vendor JDBC driver's oracle.jdbc.OraclePreparedStatement. */
package oracle.jdbc;

import java.sql.SQLException;
import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

public interface OraclePreparedStatement extends java.sql.PreparedStatement
{
  /** Binds x.toDatum(connection). */
  void setORAData(int parameterIndex, ORAData x) throws SQLException;

  /** Binds x.toDatum(connection). */
  void setCustomDatum(int parameterIndex, CustomDatum x) throws SQLException;
}
