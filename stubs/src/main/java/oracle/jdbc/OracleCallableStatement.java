/* Stand-in for the vendor JDBC driver's oracle.jdbc.OracleCallableStatement: what Connection.prepareCall returns. */
package oracle.jdbc;

import java.sql.SQLException;
import oracle.sql.ARRAY;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

public interface OracleCallableStatement extends java.sql.CallableStatement, OraclePreparedStatement
{
  ARRAY getARRAY(int parameterIndex) throws SQLException;

  /** factory.create(value, Types.STRUCT); a SQL NULL gives factory.create(null, ...). */
  ORAData getORAData(int parameterIndex, ORADataFactory factory) throws SQLException;
}
