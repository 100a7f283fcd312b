/* Stand-in for the vendor JDBC driver's oracle.sql.CustomDatum: the older form of ORAData. */
package oracle.sql;

import java.sql.SQLException;

public interface CustomDatum
{
  Datum toDatum(oracle.jdbc.OracleConnection c) throws SQLException;
}
