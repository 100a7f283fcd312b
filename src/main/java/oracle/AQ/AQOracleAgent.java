package oracle.AQ;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;

/**
 * An agent as the database object type SYS.AQ$_AGENT (NAME, ADDRESS, PROTOCOL): the element of a
 * recipient list and the sender or consumer given to an enqueue or dequeue.
 */
public class AQOracleAgent extends AQAgent implements ORAData {

  public AQOracleAgent(String name, String address, int protocol) throws SQLException {
    super(name, address, protocol);
  }

  public Datum toDatum(Connection conn) throws SQLException {
    return new STRUCT("SYS.AQ$_AGENT",
        new Object[] { getName(), getAddress(), Integer.valueOf(getProtocol()) });
  }
}
