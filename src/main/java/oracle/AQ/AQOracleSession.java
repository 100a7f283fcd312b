package oracle.AQ;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An AQ session over a JDBC connection that the caller owns: the session never commits, rolls
 * back or closes it. While AQDriverManager's statement caching is on, the session keeps its
 * prepared statements until it is closed.
 */
public class AQOracleSession implements AQSession {

  static final String QUEUE_LOOKUP_STMT =
    "SELECT q.queue_table, t.object_type, t.recipients " +
    "FROM all_queues q, all_queue_tables t " +
    "WHERE q.owner = ? AND q.name = ? " +
    "AND t.owner = q.owner AND t.queue_table = q.queue_table";

  private Connection db_conn;
  private Hashtable stmt_cache = new Hashtable();

  AQOracleSession(Connection db_conn) {
    this.db_conn = db_conn;
  }

  Connection getDBConnection() {
    return db_conn;
  }

  public AQQueue getQueue(String owner, String name) throws AQException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    AQOracleQueue queue = null;

    if (owner == null || name == null)
      throw new AQException("queue owner and name must be given");
    try {
      stmt = prepare(QUEUE_LOOKUP_STMT, false);
      stmt.setString(1, owner.toUpperCase());
      stmt.setString(2, name.toUpperCase());
      rs = stmt.executeQuery();
      if (rs.next())
        queue = new AQOracleQueue(this, owner.toUpperCase(), name.toUpperCase(),
                                  rs.getString(2),
                                  "MULTIPLE".equalsIgnoreCase(rs.getString(3)));
      rs.close();
    } catch (SQLException sql_ex) {
      throw new AQOracleSQLException(sql_ex);
    } finally {
      if (stmt != null)
        release(QUEUE_LOOKUP_STMT, stmt);
    }
    if (queue == null)
      throw new AQException("queue " + owner.toUpperCase() + "." + name.toUpperCase() +
                            " does not exist", 24010);
    return queue;
  }

  /** Closes the session's statements; the connection stays open and its transaction as it is. */
  public void close() {
    Enumeration stmts = stmt_cache.elements();
    while (stmts.hasMoreElements()) {
      try {
        ((PreparedStatement) stmts.nextElement()).close();
      } catch (SQLException sql_ex) {
        // the statement is gone either way
      }
    }
    stmt_cache.clear();
  }

  /** A statement for the text: the cached one, or a new one (a call when is_call). */
  PreparedStatement prepare(String text, boolean is_call) throws SQLException {
    PreparedStatement stmt = (PreparedStatement) stmt_cache.remove(text);
    if (stmt != null)
      return stmt;
    if (is_call)
      return db_conn.prepareCall(text);
    return db_conn.prepareStatement(text);
  }

  /** Gives a statement back after use: kept while caching is on, closed otherwise. */
  void release(String text, PreparedStatement stmt) {
    if (AQDriverManager.cache_stmt && !stmt_cache.containsKey(text)) {
      stmt_cache.put(text, stmt);
      return;
    }
    try {
      stmt.close();
    } catch (SQLException sql_ex) {
      // the statement is gone either way
    }
  }
}
