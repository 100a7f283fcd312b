package oracle.AQ;

import java.sql.SQLException;

/**
 * An agent: a sender or recipient of a message, given by name, address and protocol.
 */
public class AQAgent {

  private String name;
  private String address;
  private int protocol;

  public AQAgent(String name, String address, int protocol) throws SQLException {
    this.name = name;
    this.address = address;
    this.protocol = protocol;
  }

  public String getName() {
    return name;
  }

  public String getAddress() {
    return address;
  }

  public int getProtocol() {
    return protocol;
  }
}
