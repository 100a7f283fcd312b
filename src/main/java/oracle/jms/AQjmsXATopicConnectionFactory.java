package oracle.jms;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;
import javax.naming.Reference;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * The AQ JMS XATopicConnection Factory.
 *
 * <b>Note:</b><br>
 *  <br>In this implementation non-standard parameters can be specified
 *  as part of the JDBC Connect String.
 *
 *  For e.g. While specifying a user name and passwd in the connect string
 *  user name and password can be specified using the OracleParams. As follows :
 * <pre>
 *  String connect_string =
 *  jdbc:oracle:thin:@dbhost.example:1521:orcl/user/passwd/landqueue
 *  TopicConnectionFactory tc = AQjmsFactory.getTopicConnectionFactory(connect_string);
 * </pre>
 *  Alternately
 * <pre>
 *  String connect_string = jdbc:oracle:thin:@dbhost.example:1521:orcl/landqueue
 *  Properties dbProps = new Properties();
 *  dbProps.put(Oracle.JDBC_USER,"user");
 *  dbProps.put(Oracle.JDBC_PASSWORD,"passwd")
 *  TopicConnectionFactory tc =
 *  AQjmsFactory.getTopicConnectionFactory(connect_string,dbProps);
 * </pre>
 * The following optional properties can be set as part of the connect string
 * Oracle SID,Oracle Queue, the TNS name mapped to the Oracle sid,Oracle server port
 *
 * <pre>
 * String connect_string =
 * jdbc:oracle:thin:@dbhost.example:1521:orcl/user/passwd/landqueue
 * String sidPropertyName = "SID";
 * String queuePropertyName = "AQOracleQueue";
 * String servicePropertyName = "ServiceName";
 * String hostPropertyName = "HOST";
 * String portPropertyName = "PORT";
 * String tnsEntryPropertyName = "TNSEntryName";
 * Properties dbProperties = new Properties();
 * dbProperties.put (sidPropertyName, <SID>);
 * dbProperties.put(queuePropertyName,<Oracle_JMS_Queue>);
 * dbProperties.put(servicePropertyName,<ServiceName>);
 * dbProperties.put(hostPropertyName,<HOST>);
 * dbProperties.put(portPropertyName,<PORT>);
 * dbProperties.put(tnsEntryPropertyName,<TNSENTRY>)
 * TopicConnectionFactory tc =
 * AQjmsFactory.getTopicConnectionFactory(connect_string, dbProperties);
 * </pre>
 * Alternately you may add you params to the connect string as follows :
 * <pre>
 * String connect_string = jdbc:oracle:thin:@dbhost.example:1521:orcl/user/
 *                         passwd/SID=OEM1/ORACLEQUEUE=landqueue/
 *                         HOST=dbhost.example/PORT=1521
 *                         TNSENTRY=tnsentryname
 *                         SERVICE=service
 * TopicConnectionFactory tc =
 *          AQjmsFactory.getTopicConnectionFactory(connect_string);
 * </pre>
 *
 * @see oracle.jms.AQjmsConnectionFactory
 * @see oracle.jms.AQjmsQueueConnectionFactory
 */

public class AQjmsXATopicConnectionFactory extends AQjmsTopicConnectionFactory
                                           implements XATopicConnectionFactory
{

  /**
   * Set only by the XADataSource constructors. m_xaresFactory is set only by the DataSource
   * constructors, so it is used only in the data_source branch.
   */
  private XADataSource m_xaDS = null;
  private AQjmsXAResourceFactory m_xaresFactory = null;

  /**
   * With nothing set, connections are built from the default host, SID, port and driver fields.
   */
  public AQjmsXATopicConnectionFactory()
  {
  }

  /**
   * Constructor that takes an XADataSource name.
   * @param xaDSName XADataSource name
   * @exception JMSException
   */
  AQjmsXATopicConnectionFactory(String xaDSName) throws JMSException
  {
     m_xaDS = (XADataSource)
        AQjmsUtil.lookupObject(xaDSName, XADataSource.class);
      AQjmsOracleDebug.trace(5,
        "AQjmsXATopicConnectionFactory - constructor",
        "XADataSource name: " + xaDSName);
  }

  AQjmsXATopicConnectionFactory(String hostname,  String oracle_sid,
                                int    portno,    String jdbc_driver)
                         throws JMSException
  {
      super(hostname, oracle_sid, portno, jdbc_driver);
  }


  AQjmsXATopicConnectionFactory(String jdbc_connect_str, Properties jdbc_props)
     throws JMSException
  {
      super(jdbc_connect_str, jdbc_props);
  }

  /**
   * Constructor that takes a String DataSource name.
   * @param dsname DataSource name
   * @param xaresFactory the XAResourceFactory to create an XAResource
   *                     per XA connection
   */
  AQjmsXATopicConnectionFactory(String dsname,
                                AQjmsXAResourceFactory xaresFactory)
                                throws JMSException
  {
      super(dsname);
      m_xaresFactory = xaresFactory;
  }

  /**
   * Constructor that takes a DataSource object.
   * @param dsobj the DataSource object
   * @param xaresFactory the XAResourceFactory to create an XAResource
   *                     per XA connection
   */
  AQjmsXATopicConnectionFactory(DataSource dsobj,
                                AQjmsXAResourceFactory xaresFactory)
                                throws JMSException
  {
      super(dsobj);
      m_xaresFactory = xaresFactory;
  }

  /**
   * Constructor that takes an XADataSource object.
   * @param xaDS the XADataSource object
   */
  AQjmsXATopicConnectionFactory(XADataSource xaDS) throws JMSException
  {
     m_xaDS = xaDS;
  }

  /**
   * Creates AQjmsXAConnection depending on the arguments
   */
  private AQjmsXAConnection createAllXAConnection(int connType) 
                                                 throws JMSException
  {
       // The first source that is set wins: JDBC connect string, then XADataSource, then
       // DataSource, then host, SID and port. Only the DataSource branch passes the XAResource
       // factory; the others get none.
       AQjmsXAConnection conn = null;

       if (jdbc_conn_str != null)
         {
	    conn =  new AQjmsXAConnection(jdbc_conn_str,
                                         jdbc_info,
                                         connType);
         }
       else if (m_xaDS != null) {
            conn = new AQjmsXAConnection(m_xaDS, null, 
                                         null, connType);
       }
       else if (data_source != null)
         {
            conn = new AQjmsXAConnection(data_source, m_xaresFactory,
                                         null, null, connType);
	 }
       else {
            conn = new AQjmsXAConnection(hostname, oracle_sid,
                                         portno, null, null, jdbc_driver,
                                         connType);
        }

      // Every connection inherits the factory's compliant setting, whichever branch built it.
      conn.setCompliant(compliant);
      return conn;
  }

  private AQjmsXAConnection createAllXAConnection(int connType, String username,
                       String password) throws JMSException
  { 

      AQjmsXAConnection conn = null;
      Properties new_info = null;
        
      // The same precedence as the no-argument builder; here the given user name and password are
      // passed to whichever source is used.
      if (jdbc_conn_str != null)
      {
          if (jdbc_info != null)
	  {
             // When both are null, jdbc_info is passed as is and shared with the factory.
             if (username == null && password == null) 
               {
                // No change needed.
                new_info = jdbc_info;
               }
            else {
                // Need to override the username and password properties
                // present in jdbc_info with given user name and password.
                // Take clone of the properties as the caller may modify
                // them or use in other connection attempts.
    
                new_info = (Properties)jdbc_info.clone();
                
                // These keys override any user and password in jdbc_info. Because they go into the
                // clone, the factory's own properties stay unchanged for later connections.
                if (username != null)
                  new_info.put("user", username);
                if (password != null)
                  new_info.put("password", password);
               }
                   
             conn =  new AQjmsXAConnection(jdbc_conn_str,
                                          new_info,connType);
	  }
          else {
                // Without jdbc_info the credentials go straight to the connection, null values
                // included.
                conn = new AQjmsXAConnection(jdbc_conn_str,
                                       username, password, connType);
          }
       }
        
        else if (m_xaDS != null) {
            conn = new AQjmsXAConnection(m_xaDS, 
                                         username, password, connType);
        }
        else if (data_source != null)
        {
          conn = new AQjmsXAConnection(data_source, m_xaresFactory, 
                                       username, password, connType);
	 }
        else  {
            conn = new AQjmsXAConnection(hostname, oracle_sid,
                                          portno, username, password,
                                          jdbc_driver, connType);
        }
        
        conn.setCompliant(compliant);

        return conn;
  }

/**
   * This creates a <code>XAConnection</code> object.
   * 
   * @return   XAConnection: A Distributed XA Connection.
   */
  public XAConnection createXAConnection() throws JMSException
  {
     XAConnection conn=null;

     AQjmsOracleDebug.trace(5, 
                  "AQjmsXATopicConnectionFactory.createXAConnection", "enter");

     // 30 is passed for a plain XAConnection and 20 for an XATopicConnection; one builder serves
     // both.
     conn = createAllXAConnection(30);

     AQjmsOracleDebug.trace(5,
                "AQjmsXATopicConnectionFactory.createXAConnection",
                "XAConnection created successfully");

     return conn;
  }

  /**
   * This creates a <code> XAConnection</code> object. The 
   * password passed in this method to the application takes
   * precedence over any other password.
   *
   * @param username     Optional user name
   * @param passwd       Optional password
   * @return             XAConnection: A  Distributed XA Connection.
   * @exception          JMSException
   */
  public XAConnection createXAConnection(String username, String passwd)
     throws JMSException
  {
        XAConnection conn = null;

        AQjmsOracleDebug.trace(5,
             "AQjmsXATopicConnectionFactory.createXAConnection w/username/password",
             "enter");

        conn = createAllXAConnection(30, username, passwd);

        AQjmsOracleDebug.trace(5,
             "AQjmsXATopicConnectionFactory.createXAConnection w/username/password",
             "XAConnection created successfully");

        return conn;
  }

  /**
   * This creates a <code> XATopicConnection</code> object.
   *
   * @return XATopicConnection
   */
  public XATopicConnection createXATopicConnection() throws JMSException
  {
     XATopicConnection tconn = null;

     AQjmsOracleDebug.trace(5,
         "AQjmsXATopicConnectionFactory.createXATopicConnection", "enter");

     // The builder's AQjmsXAConnection is returned directly as the XATopicConnection.
     tconn = createAllXAConnection(20);

     AQjmsOracleDebug.trace(5,
         "AQjmsXATopicConnectionFactory.createXATopicConnection",
          "XATopicConnection created successfully");

     return tconn;
  }

  /**
   * This creates a <code>XATopicConnection</code> object. The 
   * password passed in this method to the application takes
   * precedence over any other password.
   *
   * @param username     Optional user name
   * @param passwd       Optional password
   * @return             XATopicConnection
   * @exception          JMSException
   */
  public XATopicConnection createXATopicConnection(String username, 
                                                 String passwd)
                        throws JMSException
  {
        XATopicConnection tconn = null;

        AQjmsOracleDebug.trace(5,
             "AQjmsXATopicConnectionFactory.createXATopicConnection w/username/password", 
             "enter");

        tconn = createAllXAConnection(20, username, passwd);

        AQjmsOracleDebug.trace(5,
             "AQjmsXATopicConnectionFactory.createXATopicConnection w/username/password",
             "XATopicConnection created successfully");

        return tconn;
  }

  /**
   * Returns the JNDI Reference for this factory.
  */
  public Reference getReference() {
     // No addresses are added, so the reference names only the class and its object factory, not
     // any connection settings.
     return new Reference("oracle.jms.AQjmsXATopicConnectionFactory",
                "oracle.jms.AQjmsConnectionFactory",null);
  }
}
