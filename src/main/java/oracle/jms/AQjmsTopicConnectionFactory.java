package oracle.jms;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.sql.DataSource;

/**
 * The topic connection factory. AQjmsFactory hands it out; the static
 * method makes a topic connection over an application's JDBC connection.
 */
public class AQjmsTopicConnectionFactory extends AQjmsConnectionFactory
  implements TopicConnectionFactory
{
  public AQjmsTopicConnectionFactory()
  {
  }

  AQjmsTopicConnectionFactory(String hostname, String oracle_sid, int portno,
                              String jdbc_driver)
    throws JMSException
  {
    super(hostname, oracle_sid, portno, jdbc_driver);
  }

  AQjmsTopicConnectionFactory(String jdbc_connect_str, Properties jdbc_props)
    throws JMSException
  {
    super(jdbc_connect_str, jdbc_props);
  }

  AQjmsTopicConnectionFactory(String dsname) throws JMSException
  {
    super(dsname);
  }

  AQjmsTopicConnectionFactory(DataSource dsobj) throws JMSException
  {
    super(dsobj);
  }

  public TopicConnection createTopicConnection() throws JMSException
  {
    return createAllConnection(20, null, null);
  }

  public TopicConnection createTopicConnection(String username, String password)
    throws JMSException
  {
    return createAllConnection(20, username, password);
  }

  /**
   * A topic connection over the application's JDBC connection (an
   * oracle.jdbc.OracleConnection). It has one session at a time; closing
   * it neither commits, rolls back nor closes the JDBC connection.
   */
  public static TopicConnection createTopicConnection(java.sql.Connection jdbc_connection)
    throws JMSException
  {
    return new AQjmsConnection(new AQjmsDBConnMgr(jdbc_connection), 20);
  }
}
