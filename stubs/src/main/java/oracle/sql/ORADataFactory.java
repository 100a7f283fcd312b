/* Stand-in for the vendor JDBC driver's oracle.sql.ORADataFactory: builds the Java object for a SQL value. */
package oracle.sql;

import java.sql.SQLException;

public interface ORADataFactory
{
  ORAData create(Datum d, int sqlType) throws SQLException;
}
