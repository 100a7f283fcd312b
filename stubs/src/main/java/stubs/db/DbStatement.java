/* Part of the stand-in JDBC driver: a statement of a stand-in connection, handed out as a proxy implementing
 * oracle.jdbc.OracleCallableStatement (and so PreparedStatement and Statement). Every setter binds its value
 * (ORAData and CustomDatum as their Datum, setNull as SQL NULL); the getters read OUT values and convert them as
 * JDBC does (an OUT parameter the statement did not set is SQL NULL). executeQuery() on a PL/SQL block runs it
 * and returns an empty result set. */
package stubs.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import oracle.jdbc.OracleCallableStatement;
import oracle.sql.Datum;
import oracle.sql.ORADataFactory;

final class DbStatement implements InvocationHandler
{
  private final DbConnection connection;
  private final String sql;
  final OracleCallableStatement proxy;
  private final Map<Integer, Object> binds = new HashMap<>();
  private final Map<Integer, Object> outs = new HashMap<>();
  private final Set<Integer> registered = new HashSet<>();
  private boolean closed;

  DbStatement(DbConnection connection, String sql)
  {
    this.connection = connection;
    this.sql = sql;
    proxy = (OracleCallableStatement) Proxy.newProxyInstance(
      DbStatement.class.getClassLoader(), new Class<?>[] {OracleCallableStatement.class}, this);
  }

  private DbResultSet run() throws SQLException
  {
    if (closed)
      throw new SQLException("Closed Statement", "99999", 17009);
    outs.clear();
    return connection.execute(sql, binds, outs);
  }

  private Object out(int index) throws SQLException
  {
    if (!outs.containsKey(index) && !binds.containsKey(index) && !registered.contains(index))
      throw new SQLException("Invalid column index " + index, "99999", 17003);
    return outs.containsKey(index) ? outs.get(index) : binds.get(index);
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
        return "statement " + sql;
      case "close":
        closed = true;
        return null;
      case "isClosed":
        return closed;
      case "execute":
        return run().isQuery();
      case "executeQuery":
        return run().proxy;
      case "registerOutParameter":
        registered.add((Integer) args[0]);
        return null;
      case "getORAData":
        return ((ORADataFactory) args[1]).create((Datum) out((Integer) args[0]), Types.STRUCT);
      default:
        break;
    }
    if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer)
    {
      binds.put((Integer) args[0], name.equals("setNull") ? null : Values.datum(args[1], connection.proxy));
      return null;
    }
    if (name.startsWith("get") && args != null && args.length == 1 && args[0] instanceof Integer)
      return Values.convert(out((Integer) args[0]), method.getReturnType());
    throw new SQLFeatureNotSupportedException("Statement." + name + " is not supported by the stand-in");
  }
}
