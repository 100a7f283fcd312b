/* Stand-in for the vendor JDBC driver's oracle.sql.ARRAY: a value of a collection type. Elements that are ORAData or
 * CustomDatum are turned into their SQL values when the ARRAY is built; other element arrays (byte[][] for a
 * collection of RAW) are kept as they are. */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ARRAY extends Datum
{
  private final ArrayDescriptor descriptor;
  private final Object elements;

  public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException
  {
    this.descriptor = descriptor;
    if (elements instanceof Object[] && !(elements instanceof byte[][]))
    {
      Object[] given = (Object[]) elements;
      Object[] values = new Object[given.length];
      for (int i = 0; i < given.length; i++)
        values[i] = stubs.db.Values.datum(given[i], conn);
      this.elements = values;
    }
    else
      this.elements = elements;
  }

  public ArrayDescriptor getDescriptor()
  {
    return descriptor;
  }

  public Object getArray()
  {
    return elements;
  }
}
