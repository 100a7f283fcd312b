/* Stand-in for the vendor JDBC driver's oracle.sql.ARRAY: a value of a collection type. Elements that are ORAData or
 * CustomDatum are turned into their SQL values when the ARRAY is built; other element arrays (byte[][] for a
 * collection of RAW) are kept as they are. */
package oracle.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

public class ARRAY extends Datum implements java.sql.Array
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

  public Object getArray(Map<String, Class<?>> map)
  {
    return elements;
  }

  public String getBaseTypeName() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("ARRAY.getBaseTypeName");
  }

  public int getBaseType() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("ARRAY.getBaseType");
  }

  public Object getArray(long index, int count) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("ARRAY.getArray(long, int)");
  }

  public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("ARRAY.getArray(long, int, Map)");
  }

  public ResultSet getResultSet() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("ARRAY.getResultSet");
  }

  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("ARRAY.getResultSet");
  }

  public ResultSet getResultSet(long index, int count) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("ARRAY.getResultSet");
  }

  public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("ARRAY.getResultSet");
  }

  public void free()
  {
  }
}
