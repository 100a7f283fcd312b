/* Stand-in for the vendor JDBC driver's oracle.sql.CustomDatumFactory: the older form of ORADataFactory. */
package oracle.sql;

import java.sql.SQLException;

public interface CustomDatumFactory
{
  CustomDatum create(Datum d, int sqlType) throws SQLException;
}
