/*
 * Turns a list of agents into an Oracle ARRAY of the SYS.AQ$_RECIPIENTS collection type when JDBC
 * asks for its datum.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.AQ.AQOracleAgent;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;

/**
 * A recipient list as the collection type SYS.AQ$_RECIPIENTS (of SYS.AQ$_AGENT).
 */
public class AQjmsRecipients implements ORAData
{
  private AQjmsAgent[] agents;

  public AQjmsRecipients(AQjmsAgent[] agents)
  {
    this.agents = agents;
  }

  public Datum toDatum(Connection conn) throws SQLException
  {
    AQOracleAgent[] elems = new AQOracleAgent[agents.length];
    // Each agent's name, address and protocol are copied into an AQOracleAgent, keeping the list's
    // order.
    for (int i = 0; i < agents.length; i++)
      elems[i] = new AQOracleAgent(agents[i].getName(), agents[i].getAddress(),
                                   agents[i].getProtocol());
    return new ARRAY(ArrayDescriptor.createDescriptor("SYS.AQ$_RECIPIENTS", conn), conn, elems);
  }
}
