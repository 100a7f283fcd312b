/* Stand-in for the vendor JDBC driver's oracle.sql.ArrayDescriptor: names a collection type of the database. */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor
{
  private ArrayDescriptor()
  {
  }

  /** The collection type must exist in the database behind conn. */
  public static ArrayDescriptor createDescriptor(String sqlCollectionName, Connection conn) throws SQLException
  {
    stubs.db.DbConnection.of(conn).database().collectionType(sqlCollectionName);
    return new ArrayDescriptor();
  }
}
