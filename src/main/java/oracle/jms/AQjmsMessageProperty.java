/*
 * Builds the AQ properties of one message of an array enqueue as a SYS.AQ$_MESSAGE_PROPERTY
 * object: callers fill the fields through the setters, then toDatum writes them in the type's
 * attribute order.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.AQ.AQOracleAgent;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;

/**
 * The AQ properties of one message of an array enqueue, the object type
 * SYS.AQ$_MESSAGE_PROPERTY (PRIORITY, DELAY, EXPIRATION, CORRELATION, RECIPIENT_LIST,
 * EXCEPTION_QUEUE, SENDER_ID, SIGNATURE). Expiration and delay are in seconds.
 */
public class AQjmsMessageProperty implements ORAData
{
  /**
   * Boxed so that a field never set stays null and is sent as a SQL null attribute.
   */
  private Integer         priority;
  private Integer         delay;
  private Integer         expiration;
  private String          correlation;
  private AQjmsRecipients recipient_list;
  private String          exception_queue;
  private AQjmsAgent      sender_id;
  private AQjmsSignature  signature;

  public void setPriority(Integer priority) { this.priority = priority; }
  public void setDelay(Integer delay) { this.delay = delay; }
  public void setExpiration(Integer expiration) { this.expiration = expiration; }
  public void setCorrelation(String correlation) { this.correlation = correlation; }
  public void setRecipientList(AQjmsRecipients recipient_list) { this.recipient_list = recipient_list; }
  public void setExceptionQueue(String exception_queue) { this.exception_queue = exception_queue; }
  public void setSenderId(AQjmsAgent sender_id) { this.sender_id = sender_id; }
  public void setSignature(AQjmsSignature signature) { this.signature = signature; }

  /**
   * Nested values are converted on the same connection: the recipient list and signature through
   * their own toDatum, the sender through an AQOracleAgent built from its name, address and
   * protocol; each of these three left null stays null.
   */
  public Datum toDatum(Connection conn) throws SQLException
  {
    return new STRUCT("SYS.AQ$_MESSAGE_PROPERTY", new Object[] {
        priority, delay, expiration, correlation,
        recipient_list == null ? null : recipient_list.toDatum(conn),
        exception_queue,
        sender_id == null ? null : new AQOracleAgent(sender_id.getName(),
              sender_id.getAddress(), sender_id.getProtocol()).toDatum(conn),
        signature == null ? null : signature.toDatum(conn) });
  }
}
