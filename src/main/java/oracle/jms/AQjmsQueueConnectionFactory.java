package oracle.jms;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleOCIConnectionPool;

/**
 * The queue connection factory. AQjmsFactory hands it out; the static
 * methods make a queue connection over an application's JDBC connection
 * or OCI connection pool.
 */
public class AQjmsQueueConnectionFactory extends AQjmsConnectionFactory
  implements QueueConnectionFactory
{
  public AQjmsQueueConnectionFactory()
  {
  }

  AQjmsQueueConnectionFactory(String hostname, String oracle_sid, int portno,
                              String jdbc_driver)
    throws JMSException
  {
    super(hostname, oracle_sid, portno, jdbc_driver);
  }

  AQjmsQueueConnectionFactory(String jdbc_connect_str, Properties jdbc_props)
    throws JMSException
  {
    super(jdbc_connect_str, jdbc_props);
  }

  AQjmsQueueConnectionFactory(String dsname) throws JMSException
  {
    super(dsname);
  }

  AQjmsQueueConnectionFactory(DataSource dsobj) throws JMSException
  {
    super(dsobj);
  }

  public QueueConnection createQueueConnection() throws JMSException
  {
    return createAllConnection(10, null, null);
  }

  public QueueConnection createQueueConnection(String username, String password)
    throws JMSException
  {
    return createAllConnection(10, username, password);
  }

  /**
   * A queue connection over the application's JDBC connection (an
   * oracle.jdbc.OracleConnection). It has one session at a time; closing
   * it neither commits, rolls back nor closes the JDBC connection.
   */
  public static QueueConnection createQueueConnection(java.sql.Connection jdbc_connection)
    throws JMSException
  {
    return new AQjmsConnection(new AQjmsDBConnMgr(jdbc_connection), 10);
  }

  /**
   * A queue connection whose sessions take their connections from the
   * application's OCI connection pool
   */
  public static QueueConnection createQueueConnection(OracleOCIConnectionPool cpool)
    throws JMSException
  {
    return new AQjmsConnection(new AQjmsDBConnMgr(cpool), 10);
  }
}
