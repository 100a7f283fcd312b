/* Part of the stand-in JDBC driver: a connection to the in-memory database (no network). It is handed out as a
 * proxy implementing oracle.jdbc.internal.OracleConnection; the members the code calls are answered here, any other
 * gives SQLFeatureNotSupportedException. Auto-commit starts off. Work goes into the connection's local transaction,
 * or into the XA branch its XAResource has started. close() commits the local transaction, as the driver does. */
package stubs.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public final class DbConnection implements InvocationHandler
{
  final Database database;
  final String user, url;
  final oracle.jdbc.internal.OracleConnection proxy;
  final Transaction local = new Transaction(null);
  /** The XA branch this connection works in, between XAResource start and end. */
  Transaction branch;
  /** Last message browsed, per "OWNER.QUEUE:CONSUMER". */
  final Map<String, Database.Message> cursors = new HashMap<>();
  private final Hashtable<String, Class<?>> typeMap = new Hashtable<>();
  private boolean autoCommit, usingXA, closed;

  DbConnection(Database database, String user, String url)
  {
    this.database = database;
    this.user = user;
    this.url = url;
    proxy = (oracle.jdbc.internal.OracleConnection) Proxy.newProxyInstance(
      DbConnection.class.getClassLoader(), new Class<?>[] {oracle.jdbc.internal.OracleConnection.class}, this);
  }

  /** The stand-in connection behind a JDBC connection of the stand-in driver. */
  public static DbConnection of(Connection c) throws SQLException
  {
    if (c != null && Proxy.isProxyClass(c.getClass()) && Proxy.getInvocationHandler(c) instanceof DbConnection)
      return (DbConnection) Proxy.getInvocationHandler(c);
    throw new SQLException("not a connection of the stand-in driver: " + c);
  }

  public Database database()
  {
    return database;
  }

  Transaction transaction()
  {
    return branch != null ? branch : local;
  }

  void setBranch(Transaction branch)
  {
    this.branch = branch;
    usingXA = branch != null;
  }

  /** Runs a statement; an auto-commit connection outside a branch commits after it. */
  DbResultSet execute(String sql, Map<Integer, Object> binds, Map<Integer, Object> outs) throws SQLException
  {
    checkOpen();
    DbResultSet result = Procedures.execute(this, sql, binds, outs);
    if (autoCommit && branch == null)
      database.end(local, true);
    return result;
  }

  private void checkOpen() throws SQLException
  {
    if (closed)
      throw new SQLException("Closed Connection", "08003", 17008);
  }

  private void end(boolean commit) throws SQLException
  {
    checkOpen();
    if (usingXA)
      throw new SQLException("ORA-02089: COMMIT is not allowed in a subordinate session", "99999", 2089);
    database.end(local, commit);
  }

  public Object invoke(Object proxyObject, Method method, Object[] args) throws Throwable
  {
    switch (method.getName())
    {
      case "equals":
        return proxyObject == args[0];
      case "hashCode":
        return System.identityHashCode(proxyObject);
      case "toString":
        return "connection " + user + "@" + url;
      case "isClosed":
        return closed;
      case "close":
        if (!closed)
          database.end(local, true);
        closed = true;
        return null;
      case "getUsingXAFlag":
        return usingXA;
      case "setUsingXAFlag":
        usingXA = (Boolean) args[0];
        return null;
      case "getVersionNumber":
        return Database.VERSION;
      case "getUserName":
        return user;
      case "getURL":
        return url;
      case "getTypeMap":
        return typeMap;
      case "getAutoCommit":
        return autoCommit;
      case "setAutoCommit":
        checkOpen();
        if ((Boolean) args[0] && !autoCommit && branch == null)
          database.end(local, true);
        autoCommit = (Boolean) args[0];
        return null;
      case "prepareCall":
      case "prepareStatement":
        checkOpen();
        return new DbStatement(this, (String) args[0]).proxy;
      case "commit":
        end(true);
        return null;
      case "rollback":
        if (args == null)
        {
          end(false);
          return null;
        }
        break;
      default:
        break;
    }
    throw new SQLFeatureNotSupportedException("Connection." + method.getName() + " is not supported by the stand-in");
  }
}
