package oracle.jms;

import javax.jms.Destination;

/**
 * An agent: a named consumer or sender, with an optional address and
 * protocol. Used as recipient, sender id and JMSReplyTo.
 */
public class AQjmsAgent implements Destination
{
  private String name;
  private String address;
  private int    protocol;

  public AQjmsAgent(String name, String address, int protocol)
  {
    this.name = name;
    this.address = address;
    this.protocol = protocol;
  }

  public String getName()
  {
    return name;
  }

  public String getAddress()
  {
    return address;
  }

  public int getProtocol()
  {
    return protocol;
  }
}
