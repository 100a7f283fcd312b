/* Part of the stand-in JDBC driver: the XA connection of oracle.jdbc.xa.client.OracleXADataSource. It holds one
 * stand-in connection; its XAResource starts and ends branches of the database on that connection. */
package stubs.db;

import java.sql.Connection;
import java.sql.SQLException;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.transaction.xa.XAResource;

public final class DbXAConnection implements javax.sql.XAConnection
{
  private final Connection connection;
  private final DbXAResource resource;

  public DbXAConnection(Connection connection) throws SQLException
  {
    this.connection = connection;
    resource = new DbXAResource(DbConnection.of(connection));
  }

  public XAResource getXAResource()
  {
    return resource;
  }

  public Connection getConnection()
  {
    return connection;
  }

  public void close() throws SQLException
  {
    connection.close();
  }

  public void addConnectionEventListener(ConnectionEventListener listener)
  {
  }

  public void removeConnectionEventListener(ConnectionEventListener listener)
  {
  }

  public void addStatementEventListener(StatementEventListener listener)
  {
  }

  public void removeStatementEventListener(StatementEventListener listener)
  {
  }
}
