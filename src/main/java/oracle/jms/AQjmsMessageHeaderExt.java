/*
 * Converts a stored message's JMS header between Java fields and the SYS.AQ$_JMS_HEADER object
 * type. toDatum writes the seven fields as the type's attributes in declared order, and create
 * reads them back by position into a fresh instance. The static factory is what a caller hands to
 * the driver so that create runs for each header datum read.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.AQ.AQOracleAgent;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * The JMS header of a stored message, the object type SYS.AQ$_JMS_HEADER (REPLYTO, TYPE, USERID,
 * APPID, GROUPID, GROUPSEQ, PROPERTIES). The properties are SYS.AQ$_JMS_USERPROPERTY objects.
 */
public class AQjmsMessageHeaderExt implements ORAData, ORADataFactory
{
  /**
   * Shared factory for getFactory; it carries no header data, since create returns a new instance
   * each time.
   */
  private static final AQjmsMessageHeaderExt _factory = new AQjmsMessageHeaderExt();

  private AQjmsAgent replyto;
  private String     type;
  private String     userid;
  /**
   * Filled only by create and written out by toDatum; nothing else here sets it.
   */
  private String     appid;
  private String     groupid;
  private Integer    groupseq;
  private STRUCT[]   properties;

  public static ORADataFactory getFactory()
  {
    return _factory;
  }

  public AQjmsAgent getReplyto() { return replyto; }
  public void setReplyto(AQjmsAgent replyto) { this.replyto = replyto; }

  public String getType() { return type; }
  public void setType(String type) { this.type = type; }

  public void setUserid(String userid) { this.userid = userid; }

  public String getGroupid() { return groupid; }
  public void setGroupid(String groupid) { this.groupid = groupid; }

  public Integer getGroupseq() { return groupseq; }
  public void setGroupseq(Integer groupseq) { this.groupseq = groupseq; }

  /** The user properties, each a SYS.AQ$_JMS_USERPROPERTY STRUCT. */
  public STRUCT[] getProperties() { return properties; }
  public void setProperties(STRUCT[] properties) { this.properties = properties; }

  /**
   * A null reply-to or property list becomes a SQL null attribute; otherwise the agent goes
   * through AQOracleAgent and the STRUCTs are wrapped in a SYS.AQ$_JMS_USERPROPARRAY, keeping
   * their order.
   */
  public Datum toDatum(Connection conn) throws SQLException
  {
    Datum agent = null;
    ARRAY props = null;
    if (replyto != null)
      agent = new AQOracleAgent(replyto.getName(), replyto.getAddress(),
                                replyto.getProtocol()).toDatum(conn);
    if (properties != null)
      props = new ARRAY(ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_USERPROPARRAY", conn),
                        conn, properties);
    return new STRUCT("SYS.AQ$_JMS_HEADER",
                      new Object[] { agent, type, userid, appid, groupid, groupseq, props });
  }

  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    if (d == null)
      return null;
    Object[] attrs = ((STRUCT)d).getAttributes();
    AQjmsMessageHeaderExt hdr = new AQjmsMessageHeaderExt();
    // A null reply-to attribute leaves replyto null; a null protocol attribute inside the agent is
    // read as protocol 0.
    if (attrs[0] != null)
    {
      Object[] agent = ((STRUCT)attrs[0]).getAttributes();
      hdr.replyto = new AQjmsAgent((String)agent[0], (String)agent[1],
                                   agent[2] == null ? 0 : ((Number)agent[2]).intValue());
    }
    hdr.type = (String)attrs[1];
    hdr.userid = (String)attrs[2];
    hdr.appid = (String)attrs[3];
    hdr.groupid = (String)attrs[4];
    hdr.groupseq = AQjmsBytesMessage_C.toInteger(attrs[5]);
    // Elements are copied into a new array, so a stored list of three properties gives a length-3
    // array and an empty list gives an empty array, not null.
    if (attrs[6] != null)
    {
      Object[] elems = (Object[])((ARRAY)attrs[6]).getArray();
      hdr.properties = new STRUCT[elems.length];
      for (int i = 0; i < elems.length; i++)
        hdr.properties[i] = (STRUCT)elems[i];
    }
    return hdr;
  }
}
