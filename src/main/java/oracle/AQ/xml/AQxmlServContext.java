/*
 * Holds the state shared by the XML servlet's requests: named data sources with one current
 * default, caches of AQ queues, JMS queues and JMS topics, a registry of envelope converters keyed
 * by XML namespace, an LDAP context and an inactivity limit. Queue and topic lookups check the
 * matching cache first, fetch from the caller's session on a miss and store the result, then
 * return a clone. The cached object itself is never returned from these lookups. Cache, converter
 * and setter methods are synchronized on the instance; the data source getters,
 * getParentDBConnection and setDefaultDataSource are not. Both constructors register converters
 * for the IDAP and SOAP envelope namespaces.
 */
package oracle.AQ.xml;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.naming.directory.DirContext;

import oracle.AQ.AQException;
import oracle.AQ.AQOracleQueue;
import oracle.AQ.AQOracleSession;
import oracle.AQ.AQQueue;
import oracle.AQ.AQSession;
import oracle.jms.AQjmsDestination;
import oracle.jms.AQjmsSession;

/********************************************************************/
/* class AQxmlServContext                                           */
/* The servlet context                                              */
/*******************************************************************/
class AQxmlServContext {
   
   /**
    * Starts as the constructor's data source, or the first array element; setDefaultDataSource
    * replaces it with another entry from data_sources, and getParentDBConnection draws connections
    * from it.
    */
   AQxmlDataSource        dt_src = null;                              // current data source
   Hashtable              data_sources = null;                        // table of data sources
   /**
    * Keys are owner and name upper-cased and joined by a dot, so owner "scott" and name "q1" map
    * to "SCOTT.Q1" and case variants share one entry; the JMS caches use the same key form.
    */
   Hashtable              aq_htable = null;                           // cache of AQ queues
   Hashtable              jmsq_htable = null;                         // cache of JMS queues
   Hashtable              jmst_htable = null;                         // cache of JMS topics
   String                 schema_loc = null;                          // schema location
   Object                 schema_obj = null;                          // the actual schema object
   /**
    * Stays 120 until setMaxInactiveTime changes it.
    */
   int                    max_inactive_time = 120;                    // max inactive time
   DirContext             ldapCtx = null;                             // LDAP context
   /**
    * Maps a namespace URI to a converter whose getNamespace() equals that key, which
    * registerConverter enforces.
    */
   Hashtable              conv_list = null;                           // list of converters
   
   // the servlet context initialized with the one data source
   AQxmlServContext(AQxmlDataSource data_source)
                    throws AQxmlException
   {
      this(data_source, null);
   }   
   
   // the servlet context initialized with a data source and schema location
   AQxmlServContext(AQxmlDataSource data_source,
                    String    schema_location)
                    throws AQxmlException
   {
	  AQxmlDebug.trace(4, "AQxmlServContext:constructor-2", "entry");
      
      dt_src = data_source;
      data_sources = new Hashtable();
      // Stored under "default", so getDataSourceByName("default") and
      // setDefaultDataSource("default") both reach it.
      data_sources.put("default", dt_src);
      
      aq_htable = new Hashtable();
      jmsq_htable = new Hashtable();
      jmst_htable = new Hashtable();
      conv_list = new Hashtable();
      
      // register default converters
      registerConverter("http://ns.oracle.com/AQ/schemas/envelope", new AQxmlIdapConverter());
      // Each registration checks that the converter reports the same namespace; a mismatch fails
      // construction with error 401.
      registerConverter("http://schemas.xmlsoap.org/soap/envelope/", new AQxmlSoapConverter());  
      
      AQxmlDebug.trace(4, "AQxmlServContext:constructor-2", "exit");
   }
   
   // the servlet context initialized with list of data source objects and their names to be used
   // as keys
   AQxmlServContext(AQxmlDataSource[] data_source, String[] keys, String schema_location)
                    throws AQxmlException
   {
      AQxmlDebug.trace(4, "AQxmlServContext:constructor-3", "entry");      
      
      // Arrays of different lengths are rejected with 401; if both are empty the check passes and
      // data_source[0] throws ArrayIndexOutOfBoundsException.
      if(data_source.length != keys.length)
        AQxmlError.throwAQEx(401, "need equal number of data sources and names");
      dt_src = data_source[0];
      data_sources = new Hashtable();
      // A repeated key keeps the later data source in the table, while dt_src stays element 0.
      for(int i=0; i<data_source.length; i++)
         data_sources.put(keys[i], data_source[i]);
      
      aq_htable = new Hashtable();
      jmsq_htable = new Hashtable();
      jmst_htable = new Hashtable();
      conv_list = new Hashtable();
      
      registerConverter("http://ns.oracle.com/AQ/schemas/envelope", new AQxmlIdapConverter());
      registerConverter("http://schemas.xmlsoap.org/soap/envelope/", new AQxmlSoapConverter());
      
      AQxmlDebug.trace(4, "AQxmlServContext:constructor-3", "exit");
   }
   
   /**
    * Accepts either a full URL or a local file path and returns a URL for it.
    */
   static URL createURL(String fileName) throws MalformedURLException {
      URL url = null;
      try
      {
         url = new URL(fileName);
      }
      catch (MalformedURLException e)
      {
         // not a URL, treat it as a file path
         File f = new File(fileName);
         try {
            String path = f.getAbsolutePath();
            String fs =  System.getProperty("file.separator");
            if ( fs.length() == 1 ) {
               char sep = fs.charAt(0);
               if ( sep != '/')
                  path = path.replace(sep, '/');
               if ( path.charAt(0) != '/' )
                  path = '/' + path;
            }
            path = "file://" + path;
            url = new URL(path);
         } catch (MalformedURLException e2) {
            // A second parse failure is traced and rethrown as the MalformedURLException the
            // method declares.
            AQxmlDebug.traceEx(5,
                             "AQxmlServContext.createURL", e2);
            throw e2;
         }
      }
      return url;
   }
   
   /**
    * Returns the registered converter itself, not a clone, or null when the namespace has none;
    * getConverter instead clones and treats a missing converter as an error.
    */
   synchronized AQxmlGenConverter findConverter(String namespace)
           throws AQxmlException
   {
      AQxmlGenConverter conv = null;
      AQxmlDebug.trace(3, "AQxmlServContext.findConverter",
                                "entry-namespace: "+namespace);
      
      if(namespace == null)
         AQxmlError.throwAQEx(401, "namespace = null");
      conv = (AQxmlGenConverter)conv_list.get(namespace);
      AQxmlDebug.trace(3, "AQxmlServContext.findConverter", "exit");
      return conv;
   }
   
   /**
    * The owner must be non-empty (error 414) and the session non-null (error 401).
    */
   synchronized AQQueue getAQQueue(AQSession aq_sess, String owner,
                       String name, boolean check_multicons)
                       throws AQxmlException
   {
      AQQueue queue = null, cl_queue = null;
      AQxmlDebug.trace(3, "AQxmlServContext.getAQQueue",
                  "owner: "+owner+"  name: "+name+"   --check_multicons-"+check_multicons);
      
      if (owner == null || owner.equals(""))
        AQxmlError.throwAQEx(414);
      
      if(aq_sess == null)
        AQxmlError.throwAQEx(401, "Session = null"); 
      
      queue = (AQQueue)aq_htable.get(owner.toUpperCase()+"."+name.toUpperCase());
      if(queue == null)
      {
   	    AQxmlDebug.trace(4, "AQxmlServContext.getAQQueue", "queue not in htable");
   	    try
   	    {
           // The session lookup uses owner and name as given, while the cache key is upper-cased.
           queue = aq_sess.getQueue(owner, name);  
        }
        catch(AQException aq_ex)
        {
      	  AQxmlDebug.traceEx(3, "AQxmlServContext.getAQQueue-ex1", aq_ex);
      	  // A failed lookup is reported as error 436 wrapping the AQException.
      	  AQxmlError.throwAQEx(436, aq_ex);         
        }
        aq_htable.put(owner.toUpperCase()+"."+name.toUpperCase(), queue);
      }
      else
   	    AQxmlDebug.trace(4, "AQxmlServContext.getAQQueue", "queue found in htable");
      
      // hand out a clone bound to the caller's session
      try
      {
         // The multi-consumer result is discarded; the call only makes any AQException from it
         // surface as error 436 before the clone is made.
         if(check_multicons)
            ((AQOracleQueue)queue).isMultiConsumer();
         // Only the clone is bound to the caller's session, so the cached queue keeps the session
         // it was first fetched with.
         cl_queue = ((AQOracleQueue)queue).cloneQueue();
         ((AQOracleQueue)cl_queue).setAQSession((AQOracleSession)aq_sess);       
      }
      catch(AQException aq_ex)
      {
   	    AQxmlError.throwAQEx(436, aq_ex);
      }
      return cl_queue;
   }
	
   /**
    * getSchemaObject runs on the registered converter, then the caller gets its own clone; a null
    * namespace or one with no converter is error 401.
    */
   synchronized AQxmlGenConverter getConverter(String namespace)
           throws AQxmlException
   {
      AQxmlGenConverter conv = null, cl_conv = null;
      AQxmlDebug.trace(3, "AQxmlServContext.getConverter",
                                   "entry-namespace: "+namespace);
      
      if(namespace == null)
         AQxmlError.throwAQEx(401, "namespace = null");
      conv = (AQxmlGenConverter)conv_list.get(namespace);
      if(conv == null)
         AQxmlError.throwAQEx(401, "no converter for namespace " + namespace);
      conv.getSchemaObject();
      cl_conv = conv.cloneConverter();
      AQxmlDebug.trace(3, "AQxmlServContext.getConverter", "exit");
      return cl_conv;
   }
   
   /**
    * Unsynchronized read of the current default, which setDefaultDataSource can replace.
    */
   AQxmlDataSource getDataSource()
   {
      return dt_src;
   }
   
   /**
    * Returns null for an unknown key rather than raising an error.
    */
   AQxmlDataSource getDataSourceByName(String key)
   {
      return (AQxmlDataSource)data_sources.get(key);
   }
   
   /**
    * Follows the getAQQueue pattern, but checks the session before the owner; JMSExceptions from
    * both the lookup and the clone become error 406.
    */
   synchronized Queue getJmsQueue(AQjmsSession jms_sess, String owner, String name)
           throws AQxmlException
   {
      Queue queue = null, cl_queue = null;
      AQxmlDebug.trace(3, "AQxmlServContext.getJmsQueue",
                "owner: "+owner+"  name: "+name);
      
      if(jms_sess == null)
         AQxmlError.throwAQEx(401, "Session = null");
      
      if (owner == null || owner.equals(""))
         AQxmlError.throwAQEx(414);
      
      queue = (Queue)jmsq_htable.get(owner.toUpperCase()+"."+name.toUpperCase());
      try
      {
         if(queue == null)
         {
            AQxmlDebug.trace(4, "AQxmlServContext.getJmsQueue", "queue not in htable");
            queue = jms_sess.getQueue(owner, name);        
            jmsq_htable.put(owner.toUpperCase()+"."+name.toUpperCase(), queue);
         }
         else
            AQxmlDebug.trace(4, "AQxmlServContext.getJmsQueue", "queue found in htable");      
         
         // Each caller receives its own copy of the cached destination.
         cl_queue = ((AQjmsDestination)queue).cloneDestination();
      }
      catch(JMSException jms_ex)
      {
         AQxmlDebug.traceEx(3, "AQxmlServContext.getJmsQueue-ex1", jms_ex);
         AQxmlError.throwAQEx(406, jms_ex);
      }
      return cl_queue;
   }
   
   /**
    * Topics live in their own cache, so a queue and a topic with the same OWNER.NAME key do not
    * collide.
    */
   synchronized Topic getJmsTopic(AQjmsSession jms_sess, String owner, String name)
           throws AQxmlException
   {
      Topic topic = null, cl_topic = null;
      AQxmlDebug.trace(3, "AQxmlServContext.getJmsTopic",
                "owner: "+owner+"  name: "+name);
      
      if(jms_sess == null)
         AQxmlError.throwAQEx(401, "Session = null");
      
      if (owner == null || owner.equals(""))
        AQxmlError.throwAQEx(414);
      
      topic = (Topic)jmst_htable.get(owner.toUpperCase()+"."+name.toUpperCase());
      try
      {
         if(topic == null)
         {
   	        AQxmlDebug.trace(4, "AQxmlServContext.getJmsTopic", "topic not in htable");
   	        topic = jms_sess.getTopic(owner, name);        
   	        jmst_htable.put(owner.toUpperCase()+"."+name.toUpperCase(), topic);
         }
         else
            AQxmlDebug.trace(4, "AQxmlServContext.getJmsTopic", "topic found in htable");
      
         cl_topic = ((AQjmsDestination)topic).cloneDestination();
      }
      catch(JMSException jms_ex)
      {
         AQxmlDebug.traceEx(3, "AQxmlServContext.getJmsTopic-ex1", jms_ex);
         AQxmlError.throwAQEx(406, jms_ex);         
      }
      return cl_topic;
   }
   
   DirContext getLdapContext()
   {
      return ldapCtx;
   }
   
   int getMaxInactiveTime()
   {
      return max_inactive_time;
   }
      
   // method to obtain a connection to the database
   Connection getParentDBConnection()
            throws AQxmlException
   {
      Connection parent_conn = null;
      AQxmlDebug.trace(4, "AQxmlServContext.getParentDBConnection",
                  "entry");      
      try{
         if(dt_src == null)
           AQxmlError.throwAQEx(401, "Invalid dt_src");
         parent_conn = dt_src.getDBConnectionFromPool(null);
      }
      catch(SQLException sql_ex)
      {
         AQxmlError.throwAQEx(410, sql_ex);
      }
   	  
      return parent_conn;
   }
   
   /**
    * Registering a namespace that already has a converter replaces the earlier one.
    */
   synchronized void registerConverter(String namespace, AQxmlGenConverter conv)
                      throws AQxmlException
   {
      AQxmlDebug.trace(3, "AQxmlServContext.registerConverter",
                                    "entry-namespace: "+namespace);
      
      if(namespace == null)
        AQxmlError.throwAQEx(401, "namespace = null");
      
      if(namespace.equals(conv.getNamespace()))
        conv_list.put(namespace, conv);
      else
        AQxmlError.throwAQEx(401, "converter does not match namespace");
      
      AQxmlDebug.trace(3, "AQxmlServContext.registerConverter", "exit");
   }
   
   /**
    * An unknown key raises error 434 and leaves the current default unchanged.
    */
   void setDefaultDataSource(String key)
           throws AQxmlException
   {
      AQxmlDataSource ds = (AQxmlDataSource)data_sources.get(key);
      if(ds == null)
         AQxmlError.throwAQEx(434);
      dt_src = ds;
   }
   
   synchronized void setLdapContext(DirContext ctx)
   {
      ldapCtx = ctx;
   }
   
   synchronized void setMaxInactiveTime(int inactive_time)
   {
      max_inactive_time = inactive_time;
   }
     
   /**
    * Removing the entry makes the next getAQQueue fetch the queue again from a session; clones
    * already handed out are unaffected.
    */
   synchronized void removeAQQueue(String owner, String name)
   {
      AQxmlDebug.trace(3, "AQxmlServContext.removeAQQueue",
      			  "owner: "+owner+"  name: "+name);         
      if (owner == null || owner.equals(""))   
         AQxmlDebug.trace(1, "AQxmlServContext.removeAQQueue", "Owner= null");                  
      aq_htable.remove(owner.toUpperCase()+"."+name.toUpperCase());
   }
   
   synchronized void removeJmsQueue(String owner, String name)
   {      
      AQxmlDebug.trace(3, "AQxmlServContext.removeJmsQueue",
      			  "owner: "+owner+"  name: "+name);         
      if (owner == null || owner.equals(""))   
         AQxmlDebug.trace(1, "AQxmlServContext.removeJmsQueue", "Owner= null");                  
      // Same key form as getJmsQueue, so the owner's and name's case does not matter.
      jmsq_htable.remove(owner.toUpperCase()+"."+name.toUpperCase());
   }
   
   synchronized void removeJmsTopic(String owner, String name)
   {
      AQxmlDebug.trace(3, "AQxmlServContext.removeJmsTopic",
      			  "owner: "+owner+"  name: "+name);         
      if (owner == null || owner.equals(""))   
         AQxmlDebug.trace(1, "AQxmlServContext.removeJmsTopic", "Owner = null");                  
      // Only the topic cache is touched; a JMS queue under the same key stays cached.
      jmst_htable.remove(owner.toUpperCase()+"."+name.toUpperCase());
   }
}
