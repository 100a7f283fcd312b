package oracle.AQ;

import java.sql.Connection;

/**
 * Opens queue-API sessions on JDBC connections.
 */
public class AQOracleDriver {

  public AQOracleDriver() {
  }

  /** A session on the caller's connection; the caller keeps ownership of the connection. */
  public AQSession createAQSession(Connection db_conn) throws AQException {
    if (db_conn == null)
      throw new AQException("connection is null");
    return new AQOracleSession(db_conn);
  }
}
