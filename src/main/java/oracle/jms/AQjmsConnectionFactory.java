package oracle.jms;

import java.util.Hashtable;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

/**
 * The connection factory of the provider, and the base of the queue and
 * topic connection factories. The database is given by a JDBC url with
 * properties, by host, SID, port and driver, or by a DataSource (object or
 * JNDI name); AQjmsFactory hands the factories out.
 *
 * It is also the JNDI object factory of the references that the factories
 * give: such a reference names the factory class, which is made anew.
 */
public class AQjmsConnectionFactory
  implements ConnectionFactory, Referenceable, ObjectFactory
{
  String      hostname       = null;
  String      oracle_sid     = null;
  int         portno         = 0;
  String      jdbc_driver    = null;
  String      jdbc_conn_str  = null;
  Properties  jdbc_info      = null;
  DataSource  data_source    = null;
  boolean     compliant      = false;

  public AQjmsConnectionFactory()
  {
  }

  AQjmsConnectionFactory(String hostname, String oracle_sid, int portno,
                         String jdbc_driver)
    throws JMSException
  {
    this.hostname = hostname;
    this.oracle_sid = oracle_sid;
    this.portno = portno;
    this.jdbc_driver = jdbc_driver;
  }

  AQjmsConnectionFactory(String jdbc_connect_str, Properties jdbc_props)
    throws JMSException
  {
    jdbc_conn_str = jdbc_connect_str;
    jdbc_info = jdbc_props;
  }

  /**
   * Takes the DataSource of that JNDI name
   */
  AQjmsConnectionFactory(String dsname) throws JMSException
  {
    data_source = (DataSource)AQjmsUtil.lookupObject(dsname, DataSource.class);
  }

  AQjmsConnectionFactory(DataSource dsobj) throws JMSException
  {
    data_source = dsobj;
  }

  /**
   * A connection of the given type (10 queue, 20 topic, 30 generic) from
   * the first source set: JDBC url, DataSource, then host, SID and port;
   * the given user name and password (may be null) take precedence.
   */
  AQjmsConnection createAllConnection(int connType, String username,
                                      String password)
    throws JMSException
  {
    AQjmsDBConnMgr mgr;

    if (jdbc_conn_str != null)
    {
      if (jdbc_info != null)
      {
        Properties new_info = jdbc_info;
        if (username != null || password != null)
        {
          // a copy, so the factory's properties stay as they are
          new_info = (Properties)jdbc_info.clone();
          if (username != null)
            new_info.put("user", username);
          if (password != null)
            new_info.put("password", password);
        }
        mgr = new AQjmsDBConnMgr(jdbc_conn_str, new_info, false);
      }
      else
        mgr = new AQjmsDBConnMgr(jdbc_conn_str, username, password, false);
    }
    else if (data_source != null)
      mgr = new AQjmsDBConnMgr(data_source, username, password);
    else
      mgr = new AQjmsDBConnMgr(hostname, oracle_sid, portno, username,
                               password, jdbc_driver, false);

    AQjmsConnection conn = new AQjmsConnection(mgr, connType);
    conn.setCompliant(compliant);
    return conn;
  }

  public Connection createConnection() throws JMSException
  {
    return createAllConnection(30, null, null);
  }

  public Connection createConnection(String username, String password)
    throws JMSException
  {
    return createAllConnection(30, username, password);
  }

  /**
   * The JNDI reference: the factory class, made anew by this class
   */
  public Reference getReference()
  {
    return new Reference(getClass().getName(),
                         "oracle.jms.AQjmsConnectionFactory", null);
  }

  /**
   * Makes the factory that a reference names; null for anything else
   */
  public Object getObjectInstance(Object obj, Name name, Context nameCtx,
                                  Hashtable environment)
    throws Exception
  {
    if (!(obj instanceof Reference))
      return null;
    Class cl = Class.forName(((Reference)obj).getClassName());
    if (!AQjmsConnectionFactory.class.isAssignableFrom(cl))
      return null;
    return cl.getConstructor().newInstance();
  }
}
