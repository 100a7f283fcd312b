package oracle.AQ;

/**
 * A session of the queue API over a database connection.
 */
public interface AQSession {

  /** Looks up the queue owner.name; AQException if there is none. */
  AQQueue getQueue(String owner, String name) throws AQException;

  /** Ends the session. The connection is neither committed, rolled back nor closed. */
  void close();
}
