package oracle.jms;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * Where an application gets the provider's connection factories: one for
 * each way of reaching the database.
 */
public class AQjmsFactory
{
  /**
   * A factory for the database at host, SID and port, through the driver
   * "thin" or "oci8"
   */
  public static QueueConnectionFactory getQueueConnectionFactory(String hostname,
      String oracle_sid, int portno, String driver)
    throws JMSException
  {
    return new AQjmsQueueConnectionFactory(hostname, oracle_sid, portno, driver);
  }

  /**
   * A factory for a JDBC url; the properties (may be null) go to the
   * driver, e.g. "user" and "password"
   */
  public static QueueConnectionFactory getQueueConnectionFactory(String jdbc_url,
      Properties info)
    throws JMSException
  {
    return new AQjmsQueueConnectionFactory(jdbc_url, info);
  }

  public static QueueConnectionFactory getQueueConnectionFactory(DataSource ds)
    throws JMSException
  {
    return new AQjmsQueueConnectionFactory(ds);
  }

  /**
   * A factory for the DataSource of that JNDI name
   */
  public static QueueConnectionFactory getQueueConnectionFactory(String dsname)
    throws JMSException
  {
    return new AQjmsQueueConnectionFactory(dsname);
  }

  public static TopicConnectionFactory getTopicConnectionFactory(String hostname,
      String oracle_sid, int portno, String driver)
    throws JMSException
  {
    return new AQjmsTopicConnectionFactory(hostname, oracle_sid, portno, driver);
  }

  public static TopicConnectionFactory getTopicConnectionFactory(String jdbc_url,
      Properties info)
    throws JMSException
  {
    return new AQjmsTopicConnectionFactory(jdbc_url, info);
  }

  public static TopicConnectionFactory getTopicConnectionFactory(DataSource ds)
    throws JMSException
  {
    return new AQjmsTopicConnectionFactory(ds);
  }

  public static TopicConnectionFactory getTopicConnectionFactory(String dsname)
    throws JMSException
  {
    return new AQjmsTopicConnectionFactory(dsname);
  }

  public static XATopicConnectionFactory getXATopicConnectionFactory(String hostname,
      String oracle_sid, int portno, String driver)
    throws JMSException
  {
    return new AQjmsXATopicConnectionFactory(hostname, oracle_sid, portno, driver);
  }

  public static XATopicConnectionFactory getXATopicConnectionFactory(String jdbc_url,
      Properties info)
    throws JMSException
  {
    return new AQjmsXATopicConnectionFactory(jdbc_url, info);
  }

  public static XATopicConnectionFactory getXATopicConnectionFactory(XADataSource xads)
    throws JMSException
  {
    return new AQjmsXATopicConnectionFactory(xads);
  }

  /**
   * A factory for the XADataSource of that JNDI name
   */
  public static XATopicConnectionFactory getXATopicConnectionFactory(String xadsname)
    throws JMSException
  {
    return new AQjmsXATopicConnectionFactory(xadsname);
  }

  /**
   * A factory over a DataSource; the XA sessions take their XAResource
   * from the application's factory, or an emulated one if it is null
   */
  public static XATopicConnectionFactory getXATopicConnectionFactory(DataSource ds,
      AQjmsXAResourceFactory xaresFactory)
    throws JMSException
  {
    return new AQjmsXATopicConnectionFactory(ds, xaresFactory);
  }

  public static XATopicConnectionFactory getXATopicConnectionFactory(String dsname,
      AQjmsXAResourceFactory xaresFactory)
    throws JMSException
  {
    return new AQjmsXATopicConnectionFactory(dsname, xaresFactory);
  }
}
