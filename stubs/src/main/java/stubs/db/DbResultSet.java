/* Part of the stand-in JDBC driver: the rows of a query, handed out as a proxy implementing
 * oracle.jdbc.OracleResultSet; columns by 1-based index, converted as JDBC does. */
package stubs.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Collections;
import java.util.List;
import oracle.jdbc.OracleResultSet;
import oracle.sql.Datum;
import oracle.sql.ORADataFactory;

final class DbResultSet implements InvocationHandler
{
  private final String[] columns;
  private final List<Object[]> rows;
  final OracleResultSet proxy;
  private int row = -1;
  private boolean closed;

  DbResultSet(String[] columns, List<Object[]> rows)
  {
    this.columns = columns;
    this.rows = rows;
    proxy = (OracleResultSet) Proxy.newProxyInstance(
      DbResultSet.class.getClassLoader(), new Class<?>[] {OracleResultSet.class}, this);
  }

  /** The result of a PL/SQL block. */
  static DbResultSet empty()
  {
    return new DbResultSet(null, Collections.emptyList());
  }

  boolean isQuery()
  {
    return columns != null;
  }

  private Object column(int index) throws SQLException
  {
    if (closed || row < 0 || row >= rows.size())
      throw new SQLException("ResultSet.next was not called or there is no current row", "99999", 17289);
    if (index < 1 || index > rows.get(row).length)
      throw new SQLException("Invalid column index " + index, "99999", 17003);
    return rows.get(row)[index - 1];
  }

  public Object invoke(Object proxyObject, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();
    switch (name)
    {
      case "equals":
        return proxyObject == args[0];
      case "hashCode":
        return System.identityHashCode(proxyObject);
      case "toString":
        return "result set " + (columns == null ? "" : String.join(",", columns));
      // Once the result set is closed this returns false, whereas JDBC drivers throw SQLException
      // when next is called on a closed result set.
      case "next":
        return !closed && ++row < rows.size();
      case "close":
        closed = true;
        return null;
      case "getORAData":
        return ((ORADataFactory) args[1]).create((Datum) column((Integer) args[0]), Types.STRUCT);
      default:
        break;
    }
    if (name.startsWith("get") && args != null && args.length == 1 && args[0] instanceof Integer)
      return Values.convert(column((Integer) args[0]), method.getReturnType());
    // Methods not handled above throw here, including wasNull and the getters by column label, all
    // of which the Oracle driver supports.
    throw new SQLFeatureNotSupportedException("ResultSet." + name + " is not supported by the stand-in");
  }
}
