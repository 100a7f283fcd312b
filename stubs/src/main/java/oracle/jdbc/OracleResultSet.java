/* Stand-in for the vendor JDBC driver's oracle.jdbc.OracleResultSet. */
package oracle.jdbc;

import java.sql.SQLException;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * Declares only three typed getters; the driver's real OracleResultSet has many more, such as
 * getARRAY and getSTRUCT.
 */
public interface OracleResultSet extends java.sql.ResultSet
{
  CLOB getCLOB(int columnIndex) throws SQLException;

  BLOB getBLOB(int columnIndex) throws SQLException;

  ORAData getORAData(int columnIndex, ORADataFactory factory) throws SQLException;
}
