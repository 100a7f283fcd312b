/*
 * Serves XML-encoded queueing requests that arrive over HTTP or as e-mail text. Each request
 * document is parsed into request objects, and each object is routed by its class to one handler:
 * enqueue, dequeue, commit or rollback, notification registration, sequence or type lookup, or a
 * Streams administration call. The resulting response objects are rendered into one XML response
 * document. Enqueue and dequeue use the JMS API when the queue's object payload is one of the JMS
 * message types, and the AQ API with raw or object payloads otherwise, converting between XML
 * nodes and database objects. Destination and agent aliases are resolved through an LDAP directory
 * before use. One database session, held in the session context, is reused across the requests of
 * a document until the user or DDL mode changes, and is detached when processing ends.
 */
package oracle.AQ.xml;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.transaction.xa.XAException;

import oracle.AQ.AQAgent;
import oracle.AQ.AQDequeueOption;
import oracle.AQ.AQDriverManager;
import oracle.AQ.AQEnqueueOption;
import oracle.AQ.AQException;
import oracle.AQ.AQMessage;
import oracle.AQ.AQMessageProperty;
import oracle.AQ.AQObjectPayload;
import oracle.AQ.AQOracleDriver;
import oracle.AQ.AQOracleQueue;
import oracle.AQ.AQOracleSQLException;
import oracle.AQ.AQQueue;
import oracle.AQ.AQRawPayload;
import oracle.AQ.AQSession;
import oracle.AQ.AQSignature;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.util.RepConversion;
import oracle.jms.AQjmsAgent;
import oracle.jms.AQjmsBytesMessage;
import oracle.jms.AQjmsConsumer;
import oracle.jms.AQjmsDestination;
import oracle.jms.AQjmsMapMessage;
import oracle.jms.AQjmsMessage;
import oracle.jms.AQjmsObjectMessage;
import oracle.jms.AQjmsQueueConnectionFactory;
import oracle.jms.AQjmsQueueReceiver;
import oracle.jms.AQjmsQueueSender;
import oracle.jms.AQjmsSession;
import oracle.jms.AQjmsSignature;
import oracle.jms.AQjmsTextMessage;
import oracle.jms.AQjmsTopicConnectionFactory;
import oracle.jms.AQjmsTopicPublisher;
import oracle.jms.AQjmsTopicReceiver;
import oracle.jms.TopicReceiver;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.sql.core.OracleXMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Stateful per-request handler: the servlet context and XML driver fields are shared by all
 * methods, and the HTTP processMessage clears the servlet context when it finishes.
 */
class AQxmlProcessor {
    /**
     * Supplies the data source, the LDAP context and the caches of AQ queues and JMS destinations
     * that the operations fetch from and evict on error.
     */
    AQxmlServContext serv_ctx = null;
    /**
     * Parses requests and renders responses; processMessage creates one on demand when
     * setXmlDriver was not called first.
     */
    AQxmlDriver driver = null;

    /**
     * The field is assigned before the null check, so even a null context is stored before error
     * 401 is raised.
     */
    AQxmlProcessor(AQxmlServContext servlet_context) throws AQxmlException {
        AQxmlDebug.trace(4,
                "AQxmlProcessor.AQxmlProcessor", "Constructor Entry");
        serv_ctx = servlet_context;
        if (servlet_context == null)
          AQxmlError.throwAQEx(401, "servlet_context = null");
    }

    /**
     * Builds one message string by walking an exception chain. For AQxml, AQ and SQL exceptions it
     * follows getNextException, and for JMS exceptions it follows getLinkedException. Each
     * successor's message is appended and the method recurses on that successor. Passed msg(A) for
     * a chain A -> B -> C, it returns msg(A)+msg(B)+msg(C). An XAException or any other type ends
     * the chain.
     */
    static String appendErrorMessage(String error, Exception ex) {
        String ret_str = null;
        AQxmlDebug.trace(5,
                         "AQxmlProcessor.appendErrorMessage",
                         "Error: " + error);

        Exception next_ex;
        if (ex instanceof AQxmlException) {
            next_ex = ((AQxmlException) ex).getNextException();
            AQxmlDebug.trace(5,
                             "AQxmlProcessor.appendErrorMessage",
                             "AQxmlException");
        } else if (ex instanceof AQException) {
            next_ex = ((AQException) ex).getNextException();
            AQxmlDebug.trace(5,
                             "AQxmlProcessor.appendErrorMessage",
                             "AQException");
        } else if (ex instanceof SQLException) {
            next_ex = ((SQLException) ex).getNextException();
            AQxmlDebug.trace(5,
                             "AQxmlProcessor.appendErrorMessage",
                             "SQLException");
        } else if (ex instanceof JMSException) {
            next_ex = ((JMSException) ex).getLinkedException();
            AQxmlDebug.trace(5,
                             "AQxmlProcessor.appendErrorMessage",
                             "JMSException");
        } else if (ex instanceof XAException) {
            next_ex = null;
            AQxmlDebug.trace(5,
                             "AQxmlProcessor.appendErrorMessage",
                             "XAException");
        } else
            next_ex = null;
        // Each recursion level adds at most one message, and the recursion stops at the first link
        // with no successor.
        if (next_ex != null) {
            if (next_ex instanceof AQOracleSQLException) {
                ret_str = error;  // don't append LRM message
            } else {
                ret_str = error + next_ex.getMessage();
            }
            // The recursion still runs after an AQOracleSQLException link, so exceptions chained
            // behind it still contribute their text.
            ret_str = appendErrorMessage(ret_str, next_ex);

        } else {
            ret_str = error;
        }
        AQxmlDebug.trace(5,
                         "AQxmlProcessor.appendErrorMessage",
                         "Final Error Msg: " + ret_str);
        return ret_str;
    }

    /**
     * Commits or rolls back the session's work through AQxmlSessionMgr and returns the matching
     * response type carrying status 0. Any AQxmlException from the session manager or the status
     * update is traced and rethrown, and no response is built in that case.
     */
    AQxmlDocument comOrRbOperation(AQxmlSessionContext sess_ctx,
                                   AQxmlClientRequest client_req)
                                   throws AQxmlException {
       AQxmlDocument com_or_rb_resp = null;
         AQxmlStatusResponse status_resp = null;
         AQxmlSessionMgr sess_mgr = null;
         try {
              sess_mgr = new AQxmlSessionMgr();
              if (client_req instanceof AQxmlCommitRequest) {
                  // For a commit that ends a push, the propagation status is updated on the same
                  // connection before the commit, so the update becomes part of the committed
                  // work.
                  if (sess_ctx.isPushRequest()) {
                    // update propagator status
                    updPropStatus(sess_ctx.getCurrentDBConnection(),
                                  sess_ctx.getSourceQid(),
                                  sess_ctx.getSourceDb(),
                                  sess_ctx.getBatchNum());

                  } // isPushRequest

                sess_mgr.commitUserSession(serv_ctx, sess_ctx, this);
                // The push flag is cleared only after the commit returns. A failed commit
                // therefore leaves the push state in the session context.
                sess_ctx.clr_push_req();
              }
              else if (client_req instanceof AQxmlRollbackRequest) {
                sess_mgr.rollbackUserSession(serv_ctx, sess_ctx, this);
                // A rollback discards the pushed work, so the push flag is cleared without
                // touching the propagation status.
                if (sess_ctx.isPushRequest()) {
                  sess_ctx.clr_push_req();
                }
              }
              else {
                AQxmlError.throwAQEx(401, "Invalid commit or rollback request");
              }

            status_resp = new AQxmlStatusResponse(0);
         }
         catch (AQxmlException aq_ex) {
           AQxmlDebug.traceEx(3,
                              "AQxmlProcessor.comOrRbOpertion",
                              aq_ex);
           throw aq_ex;
         }

         // The response class follows the request class. The status object built above is attached
         // to the response after construction.
         if (client_req instanceof AQxmlCommitRequest) {
           com_or_rb_resp = new AQxmlCommitResponse();
         }
         else {
           com_or_rb_resp = new AQxmlRollbackResponse();
         }

         ((AQxmlServerResponse) com_or_rb_resp).setStatusResponse(status_resp);

         return com_or_rb_resp;
    }

    /**
     * Converts each XML agent to an AQAgent (agent type 3), keeping array order. The only caller
     * passes a non-null, non-empty recipient list.
     */
    Vector convertToAQAgent_v(AQxmlAgent[] ag) throws AQxmlException{
        Vector ret_v = new Vector();
        int size = ag.length;

        for (int i=0; i<size; i++) {
            ret_v.addElement(convertXmlAgent(ag[i], 3));
        }

        return ret_v;
    }

    /**
     * Returns the agent in the form that agtype selects: 1 gives an AQjmsAgent, 2 gives the XML
     * agent itself, and 3 gives an AQAgent. If the agent still carries an LDAP alias, the alias is
     * first resolved into name, address and protocol, which are written back into xag. Its
     * unresolved flag is then cleared, so converting the same agent again skips the directory.
     */
    Object convertXmlAgent(AQxmlAgent xag, int agtype) throws AQxmlException {

	AQxmlDebug.trace(4, 
			 "AQxmlProcessor.convertXmlAgent", "entry");	

	if (xag == null) 
	  AQxmlError.throwAQEx(401,
			       "Internal Error: agent to be converted is null");
	// Alias resolution reads the agent's directory entry and parses its cn attribute in the form
	// name:address:protocol.
	if (xag.aliasUnresolved()) 
	  {
	    String ag_alias = xag.getAlias();
	    DirContext ldapCtx = (serv_ctx == null) ? null :
	      serv_ctx.getLdapContext();

	    AQxmlDebug.trace(4, 
			     "AQxmlProcessor.convertXmlAgent", "resolve agent alias");
	// Both the alias and a directory context are required, and a missing one raises error 438. The
	// context is null whenever serv_ctx is null.
	if ((ag_alias == null) || (ldapCtx == null))
		AQxmlError.throwAQEx(438);
	    try 
	      {
		String obj_dn = null, obj_typ = null, agt_cn = null, agt_pro = null;
		DirContext ctx = null;
		NamingEnumeration results = null;
		SearchResult si = null;
		SearchControls ctls = new SearchControls();
		Attributes attrs = null;
		// OBJECT_SCOPE restricts each search to the named entry itself, so a result holds at most
		// that one entry.
		ctls.setSearchScope(SearchControls.OBJECT_SCOPE);

		// The alias is looked up as the entry cn=<alias> relative to the directory context.
		results = ldapCtx.search("cn=" + ag_alias, "(objectclass=*)", ctls);
		if ( results == null )
		  {
		    AQxmlDebug.trace(3, 
				     "AQxmlConverter.lookupAgentAlias",
				     "cannot find the alias in LDAP");
		    AQxmlError.throwAQEx(438);
		  }
		// Only the first search result is read.
		si =   (SearchResult)results.next();
		attrs = si.getAttributes();
		obj_typ = (String)attrs.get("orclDBAQObjType").get();
		// Follows chains of alias entries. Each alias's orclDBAQPointerAttr holds the DN of the
		// next entry, which is searched from a new context built with ldapCtx's environment. The
		// walk continues until an entry's orclDBAQObjType, compared case-insensitively, is no
		// longer alias.
		while (obj_typ.toLowerCase().equals("alias"))
		    {
			/* an alias referring to another alias */
		      obj_dn = (String)attrs.get("orclDBAQPointerAttr").get();
		      
		      ctx = new InitialDirContext(ldapCtx.getEnvironment());
		      results = ctx.search(obj_dn, "(objectclass=*)", ctls);
		      if ( results == null ) 
			{
			  AQxmlDebug.trace(3, 
					   "AQxmlConverter.lookupAgentAlias",
					   "failed to search object " + obj_dn);
			  AQxmlError.throwAQEx(438);
			}
		      /* attrs points to the next alias */
		      si =   (SearchResult)results.next();
		      attrs = si.getAttributes();
		      obj_typ = (String)attrs.get("orclDBAQObjType").get();
		    }
		    /* the final object is an agent, aq_subscriber or jms_subscriber */
		  if ((obj_typ.toLowerCase().equals("agent")) ||
		      (obj_typ.toLowerCase().equals("aq_subscriber")))
		    {
		      // Agent and aq_subscriber entries hold the agent string directly in their cn.
		      agt_cn = (String)attrs.get("cn").get();
		    }
		  if (obj_typ.toLowerCase().equals("jms_subscriber"))
		    {
		      // For a jms_subscriber the agent string is everything after the first dot. For
		      // example, cn "Q1.SUB:host:0" gives "SUB:host:0". A cn without a dot leaves agt_cn
		      // unset.
		      String cn = (String)attrs.get("cn").get();
		      int idx = cn.indexOf('.');
		      
		      if (idx != -1)
			agt_cn = cn.substring(idx+1);
		    }
		  AQxmlDebug.trace(4,
				   "AQxmlProcessor.convertXmlAgent",
				   "agent cn is"+agt_cn);
		  // The agent string must have at least one character before the first colon, at least one
		  // between the first and second colon, and at least one after the second. "APP:host:0"
		  // gives idx1=3 and idx2=8 with length 10, so it passes. "APP::0" gives idx2-idx1=1 and
		  // raises 438, and a string with no colon gives idx1=-1, which also raises 438.
		  int idx1 = agt_cn.indexOf(':');
		  int idx2 = (idx1 == -1) ? -1 : agt_cn.indexOf(':', idx1+1);
		  if ((idx1 <= 0) || (idx2 - idx1 <= 1) || (idx2 >= agt_cn.length()-1))
		    AQxmlError.throwAQEx(438);
		  xag.setName(agt_cn.substring(0, idx1)); 
		  xag.setAddress(agt_cn.substring(idx1+1,idx2)); 
		  // The protocol is everything after the second colon, so any further colons stay in it
		  // rather than in the address.
		  agt_pro = agt_cn.substring(idx2+1,agt_cn.length());
		  // The protocol text is parsed as a decimal int, so "APP:host:0" yields protocol 0.
		  xag.setProtocol((new Integer(agt_pro)).intValue()); 
		  xag.setAliasUnresolved(false);
		} catch (NamingException ex) {
		    AQxmlDebug.traceEx(3, 
				     "AQxmlProcessor.convertXmlAgent",
				     ex);
		    // Directory failures surface as error 447 with the NamingException chained to it.
		    AQxmlError.throwAQEx(447, ex);
		}
	  } // aliasUnresolved

	// SQLExceptions from the AQAgent and AQjmsAgent constructors are reported as error 410.
	try {
	  if (agtype == 2) 
	    return xag;
	  else if (agtype == 1) 
	    return new AQjmsAgent(xag.getName(),
				  xag.getAddress(),
				  xag.getProtocol());
           else if (agtype == 3)
           {
	      return new AQAgent(xag.getName(),
		             xag.getAddress(),
		             xag.getProtocol());
           }
	  else 
	    AQxmlError.throwAQEx(401,
				 "Internal Error: Invalid agent type "
				 + agtype);
	} catch (SQLException sql_ex) {
	  AQxmlDebug.traceEx(3,
			     "AQxmlProcessor.convertXmlAgent-sql_ex",
			     sql_ex);
	  AQxmlError.throwAQEx(410, sql_ex);
	}

	// The method reaches this point only if no branch above returned an agent.
	return null;
    }   
    /**
     * Copies the six fields named signature, canalgo, digalgo, sigalgo, certificate and digval
     * from an AQ signature into an XML signature. A getter's SQLException becomes error 410.
     */
    void convertaqtoxmlsig(AQSignature aqsig, AQxmlSignature xmlsig) throws AQxmlException {
         try {
            
            xmlsig.setSignature(aqsig.getSignature());
            xmlsig.setCanalgo(aqsig.getCanalgo());
            xmlsig.setDigalgo(aqsig.getDigalgo());
            xmlsig.setSigalgo(aqsig.getSigalgo());
            xmlsig.setCertificate(aqsig.getCertificate());
            xmlsig.setDigval(aqsig.getDigval());
             
	} catch (SQLException sql_ex) {
	  AQxmlDebug.traceEx(3,
			     "AQxmlProcessor.convertxmltojmssig-sql_ex",
			     sql_ex);
	  AQxmlError.throwAQEx(410, sql_ex);
	}
    } 
    /**
     * Copies the same six fields in the other direction, into the AQjmsSignature type that dequeue
     * options and message properties accept.
     */
    void convertxmltojmssig(AQxmlSignature xmlsig, AQjmsSignature jmssig) throws AQxmlException {
         try {
            jmssig.setSignature(xmlsig.getSignature());
            jmssig.setCanalgo(xmlsig.getCanalgo());
            jmssig.setDigalgo(xmlsig.getDigalgo());
            jmssig.setSigalgo(xmlsig.getSigalgo());
            jmssig.setCertificate(xmlsig.getCertificate());
            jmssig.setDigval(xmlsig.getDigval());
             
	} catch (SQLException sql_ex) {
	  AQxmlDebug.traceEx(3,
			     "AQxmlProcessor.convertxmltojmssig-sql_ex",
			     sql_ex);
	  AQxmlError.throwAQEx(410, sql_ex);
	}
    } 

    /**
     * Turns an AQxmlException into a fault document. The fault holds status -1, the exception's
     * error code, and its message followed by the messages of its chained exceptions. Fault code
     * 110 is labelled Client Fault and every other code Server Fault. If building the fault
     * throws, the exception is only traced and the method returns null, because the fault is
     * assigned last.
     */
    static AQxmlDocument createExceptionResponse(AQxmlException aqxml_ex,
                                          int fault_code) {
        Exception linked_ex = null;
        String error_msg = null;
        int error_code = 0;
        AQxmlStatusResponse status_resp = null;
        AQxmlDocument resp = null;
        int com_or_rb = 0;
        AQxmlFault fault = null;
        String fault_str = null;

        AQxmlDebug.trace(4,
                         "AQxmlProcessor.createExceptionResponse",
                         "Entry");
        try {
            status_resp = new AQxmlStatusResponse(-1);
            status_resp.setErrorCode(aqxml_ex.getErrorCode());
            error_msg = aqxml_ex.getMessage();
	    // The top-level message is passed in first so that appendErrorMessage adds only the
	    // chained messages after it.
	    error_msg = appendErrorMessage(error_msg, aqxml_ex);
            status_resp.setErrorMessage(error_msg);

            if (fault_code == 110)
                fault_str = "Client Fault";
            else
                fault_str = "Server Fault";


            fault = new AQxmlFault(fault_code, fault_str, status_resp);

        } catch (Exception ex) {
          AQxmlDebug.traceEx(3,
                           "AQxmlProcessor.createExceptionResponse",
                           ex);
      }
        return fault;

    }

    /**
     * Dequeues up to batch_size messages from a non-JMS queue through the AQ API and collects them
     * in one receive response. The consumer options are copied once onto a single AQDequeueOption
     * that every dequeue in the batch reuses. Each message body becomes an XML node owned by doc,
     * or a string for XMLType payloads. The message properties become an AQxmlMessageHeader.
     */
    AQxmlDocument dequeueAdtMessages(AQxmlClientRequest client_req,
                                     AQOracleQueue aq_queue,
                                     OracleXMLUtil util,
                                     Document doc)
                                     throws AQxmlException {
        AQxmlReceiveRequest recv_req = null;
        AQxmlConsumerOption cons_opt = null;
        AQDequeueOption deq_opt = null;
        AQxmlMessage[] xml_msg_list = null;
        AQxmlReceiveResponse receive_resp = null;
        AQxmlStatusResponse status_resp = null;
        AQxmlMessageHeader xml_msg_hdr = null;
        AQMessage message = null;
        AQMessageProperty msg_prop = null;
        AQObjectPayload adtmsg_payload = null;
        AQRawPayload rawmsg_payload = null;
        STRUCT str_data = null;
        byte[] raw_bytes = null;
        String condition = null;
        String xml_string = null;

        int batch_size = 0;
        int wait_time = 0;
        int i = 0;
        Node body_node = null;
        Node raw_node = null;
        AQAgent agt = null;
        AQxmlAgent xml_agt = null;
        AQjmsSignature sign = new AQjmsSignature();
        AQxmlSignature xmlsig = null;
        String adt_node_name = null;
        ORAData msg_oradata = null;
	String p_data_type  = null;
        XMLType xdata = null;
        String xml_str_data = null;
        AQxmlDebug.trace(4,
                         "AQxmlProcessor.dequeueAdtMessages",
                         "Entry");
        try {
            recv_req = (AQxmlReceiveRequest) client_req;
            // receive_resp is still null at this point, so a response named by the queue's
            // complete name is always created here.
            if (receive_resp == null) {
                receive_resp = new AQxmlReceiveResponse(
                               aq_queue.getCompleteName());
            }

            cons_opt = recv_req.getConsumerOption();
            deq_opt = new AQDequeueOption();

            deq_opt.setConsumerName(cons_opt.getConsumerName());
            deq_opt.setDequeueMode(cons_opt.getDequeueMode());
            deq_opt.setNavigationMode(cons_opt.getNavigationMode());
            deq_opt.setVisibility(cons_opt.getVisibility());
            deq_opt.setWaitTime(cons_opt.getWaitTime());
            deq_opt.setMessageId(cons_opt.getMessageId());
            deq_opt.setCorrelation(cons_opt.getCorrelation());
           // A signature is attached to the dequeue options only when the consumer supplied one.
           if (cons_opt.getSignature() != null)
            {
             convertxmltojmssig(cons_opt.getSignature(),sign); 
             deq_opt.setSignature(sign);
            }
            deq_opt.setTransformation(cons_opt.getTransformation());
            AQxmlDebug.trace(5,
                         "AQxmlProcessor.dequeueAdtMessages",
                         "Transfx:" + cons_opt.getTransformation());

            condition = cons_opt.getCondition();
            if (condition != null) {
                AQxmlDebug.trace(5,
                                 "AQxmlProcessor.dequeueAdtMessages",
                                 "Condition: " + condition);
                deq_opt.setCondition(condition);
            }

            // The batch size sets both the array length and the maximum number of messages
            // returned. A batch size of 0 performs no dequeue and returns an empty response with
            // status 0.
            batch_size = cons_opt.getBatchSize();

           AQxmlDebug.trace(5,
                            "AQxmlProcessor.dequeueAdtMessages",
                            "batch size: " + batch_size);

            xml_msg_list =
                new AQxmlMessage[batch_size];

            for (i = 0; i < batch_size; i++) {
                // Reset for each message so that a message without a sender does not inherit the
                // previous message's sender.
                xml_agt = null;
                try {
                   // Queues with payload type 2 are read as raw bytes, which are rendered as text
                   // by RepConversion.bArray2String inside a raw element in the access namespace.
                   if (aq_queue.getPayloadType() == 2) {

                        message = aq_queue.dequeue(deq_opt);

                        rawmsg_payload =
                                message.getRawPayload();
                        raw_bytes = rawmsg_payload.getBytes();

                      body_node = ((XMLDocument) doc).createElementNS(
                                                        "http://ns.oracle.com/AQ/schemas/access",
                                                        "raw");

                        raw_node = doc.createTextNode(
                                                        RepConversion.bArray2String(raw_bytes));

                        body_node.appendChild(raw_node);
                    }
                    else {
			// The queue's object type name selects the decode path. SYS.XMLTYPE, in any case, is
			// dequeued with XMLType's factory and kept as a string. Every other type is dequeued
			// as a STRUCT and converted to XML.
			p_data_type   = aq_queue.getObjectPayloadType();
                        AQxmlDebug.trace(5,
                                        "AQxmlProcessor.dequeueAdtMessages-p_data_type",p_data_type);
                        if(p_data_type.equalsIgnoreCase("SYS.XMLTYPE") ){
                                message = aq_queue.dequeue(deq_opt,
                                                         XMLType.getORADataFactory());
                                adtmsg_payload = message.getObjectPayload();
                                xdata = (XMLType)adtmsg_payload.getPayloadData();
                                AQxmlDebug.trace(5,
                                        "AQxmlProcessor.dequeueAdtMessages-xdata", xdata.toString());
                                xml_str_data = xdata.getStringVal();
                                AQxmlDebug.trace(5,
                                        "AQxmlProcessor.dequeueAdtMessages-xml_str_data: \n",
                                                xml_str_data);
                        }
                        else {
                           // Loading the STRUCT class by name can throw ClassNotFoundException,
                           // which is reported as error 402.
                           message = aq_queue.dequeue(deq_opt, Class.forName("oracle.sql.STRUCT"));
                                adtmsg_payload = message.getObjectPayload();
                                str_data =
                                (STRUCT) adtmsg_payload.getPayloadData();

                                body_node = ((XMLDocument) doc).createElementNS(
                                    "http://ns.oracle.com/AQ/schemas/access", "_AQ_ADT_BODY");

                              // The STRUCT's attributes are written as child content of the
                              // _AQ_ADT_BODY element created just above.
                              util.getXMLFromStruct(str_data, body_node, null);
                            
                       }
                    }

                    // The header is keyed by the message ID that the dequeue returned, and the
                    // message properties are then copied onto it one by one.
                    xml_msg_hdr = new AQxmlMessageHeader(
                                          message.getMessageId());

                    msg_prop = message.getMessageProperty();

                    xml_msg_hdr.setCorrelationID(
                            msg_prop.getCorrelation());
                    xml_msg_hdr.setEnqueueTime(
                            msg_prop.getEnqueueTime());
                    xml_msg_hdr.setExpiration(
                            msg_prop.getExpiration());
                    xml_msg_hdr.setPriority(
                            msg_prop.getPriority());
                    xml_msg_hdr.setDeliveryCount(
                            msg_prop.getAttempts());
                    // A message is marked redelivered only when its attempt count exceeds 1.
                    if (msg_prop.getAttempts() > 1) {
                        xml_msg_hdr.setRedelivered(true);
                    }

                    agt = msg_prop.getSender();
                    if (agt != null) {
                        xml_agt = new AQxmlAgent(agt.getName(),
                                                 agt.getAddress(),
                                                 agt.getProtocol());
                    }

                   // A null sender is passed through unchanged when the message has no sender.
                   xml_msg_hdr.setSenderId(xml_agt);

                    xml_msg_hdr.setState(msg_prop.getState());
                    xml_msg_hdr.setDelay(msg_prop.getDelay());
                    xml_msg_hdr.setExceptionQueue(msg_prop.getExceptionQueue());
                    // p_data_type stays null for raw queues, so raw bodies take the node branch
                    // below.
                    if(p_data_type != null && p_data_type.equalsIgnoreCase("SYS.XMLTYPE"))
                      {
                         xml_msg_list[i] = new AQxmlAdtMessage(xml_msg_hdr, xml_str_data);
                      }
                     else{
                         xml_msg_list[i] = new AQxmlAdtMessage(xml_msg_hdr, body_node);
                         
                    }   
                    // The message's signature is copied into the XML message only when the message
                    // carries one.
                    if (msg_prop.getSignature() != null)
                    {
                         xmlsig = new AQxmlSignature();
                         convertaqtoxmlsig(msg_prop.getSignature(),xmlsig);
                         xml_msg_list[i].setSignature(xmlsig);
                    }

                }
                catch (AQException aqex) {
                    // Inside the batch, a failure on the first message is rethrown, and so is any
                    // error code other than 25228 or 25235. Once at least one message has been
                    // received, these two codes end the batch with the messages already collected.
                    AQxmlDebug.traceEx(3,
                                       "AQxmlProcessor.dequeueAdtMessages 1",
                                       aqex);
	            // xml_msg_list[0] is still null when the first dequeue failed, because a slot is
	            // filled only after its message has been fully converted.
	            if ((xml_msg_list[0] == null) ||
                       ((aqex.getErrorCode() != 25228) &&
                        (aqex.getErrorCode() != 25235))) {
                        throw aqex;
                    }
                    else xml_msg_list[i] = null;
                }
                // A null slot ends the loop, so the response holds the messages in dequeue order
                // without gaps.
                if (xml_msg_list[i] == null) 
                    break;
                else
                    receive_resp.setMessage(xml_msg_list[i]);
            }

            // Status 0 is set once the loop ends, including when the batch ended early on timeout
            // or end-of-fetch.
            status_resp =
                    new AQxmlStatusResponse(0);
            receive_resp.setStatusResponse(status_resp);

        }
        catch (AQException aq_ex) {
            /*
             * Remove this object from the cached queue objects
             * unless the error is a timeout or end-of-queue.
             */
            if ((aq_ex.getErrorCode() != 25228) &&
                (aq_ex.getErrorCode() != 25235)) {
                serv_ctx.removeAQQueue(aq_queue.getOwner(),
                                       aq_queue.getName());
            }

            AQxmlDebug.traceEx(3,
                               "AQxmlProcessor.dequeueAdtMessages 1",
                               aq_ex);
            // AQ failures reach the client as error 436 with the AQException chained.
            AQxmlError.throwAQEx(436, aq_ex);
        }
        catch (ClassNotFoundException cl_ex) {
          AQxmlDebug.traceEx(3,
                             "AQxmlProcessor.dequeueAdtMessages 2",
                             cl_ex);
          // Reported as error 402.
          AQxmlError.throwAQEx(402, cl_ex);
        }
        catch (SQLException sql_ex) {
          AQxmlDebug.traceEx(3,
                             "AQxmlProcessor.dequeueAdtMessages 2",
                             sql_ex);
          // Reported as error 410.
          AQxmlError.throwAQEx(410, sql_ex);
        }
        return receive_resp;
    } // dequeueAdtMessages

    /**
     * Receives or browses up to batch_size messages from a JMS destination. A single-consumer
     * destination is read as a queue, and any other destination is read as a topic through a
     * receiver named by the mandatory consumer name. Each call opens a JMS connection and a
     * transacted session over the session's existing database connection. Nothing in this method
     * commits them. They are closed both after success and after a JMS failure.
     */
    AQxmlDocument dequeueJmsMessages(AQxmlSessionContext sess_ctx,
                                     AQxmlClientRequest client_req,
                                     boolean is_multi_consumer)
                                     throws AQxmlException {

        AQxmlReceiveRequest receive_req = null;
        AQxmlConsumerOption cons_opt = null;
        QueueConnection q_conn = null;
        QueueSession q_sess = null;

        TopicConnection t_conn = null;
        TopicSession t_sess = null;
        AQjmsDestination jms_dest = null;
        Queue queue = null;
        Topic topic = null;
        QueueReceiver q_receiver = null;
        TopicReceiver t_receiver = null;

        AQxmlReceiveResponse receive_resp = null;
        AQxmlStatusResponse status_resp = null;

        int navig_mode = 0;
        String selector = null;
        String condition = null;
        String cons_name = null;
        AQjmsMessage[] msg = null;
        Connection db_conn = null;
        int batch_size = 0;
        int wait_time = 0;
        int i = 0;
        String ptype = null;
        AQxmlMessage new_msg = null;
        String transformation = null;

        AQxmlDebug.trace(4,
                         "AQxmlProcessor.dequeueJmsMessages",
                         "Entry");


          // The caller has already checked that the request is a receive request.
          receive_req = (AQxmlReceiveRequest) client_req;

         try {
            db_conn = sess_ctx.getCurrentDBConnection();
            cons_opt = receive_req.getConsumerOption();

            if (receive_resp == null) {
                receive_resp = new AQxmlReceiveResponse(
                               cons_opt.getDestinationName());
            }

            // The message ID, correlation and condition are mutually exclusive selectors, checked
            // in that order, so a message ID overrides the other two.
            if (cons_opt.getMessageId() != null) {
                AQxmlDebug.trace(5,
                         "AQxmlProcessor.DequeueJmsMessages",
                         "msgid selector");
                // The ID bytes are rendered by AQxmlRawMessage.bArray2String and prefixed with
                // ID:, giving a selector of the form JMSMessageID= 'ID:<text>'.
                selector = "JMSMessageID= 'ID:" +
                           AQxmlRawMessage.bArray2String(
                           cons_opt.getMessageId()) + "'";

            }
            else if (cons_opt.getCorrelation() != null) {

                // For example, the correlation O'Neil becomes the selector
                // JMSCorrelationID='O''Neil'.
                AQxmlDebug.trace(5,
                         "AQxmlProcessor.DequeueJmsMessages",
                         "corrid selector");
                // quotes are doubled so the value stays a single string literal
                selector = "JMSCorrelationID='" +
                           cons_opt.getCorrelation().replace("'", "''") + "'";
            }
            else if (cons_opt.getCondition() != null) {
                AQxmlDebug.trace(5,
                         "AQxmlProcessor.DequeueJmsMessages",
                         "condition selector");
                // A condition is used verbatim as the JMS selector.
                selector = cons_opt.getCondition();
            }

            AQxmlDebug.trace(5,
                         "AQxmlProcessor.DequeueJmsMessages",
                         "after selectors");

            transformation = cons_opt.getTransformation();

            // Single-consumer destinations go through the JMS queue API. The else branch handles
            // multi-consumer destinations through a topic receiver.
            if (is_multi_consumer == false) {
                q_conn = AQjmsQueueConnectionFactory.createQueueConnection(
                                db_conn);
                // The session is transacted (true), so the acknowledge mode argument 0 is ignored,
                // as JMS specifies for transacted sessions.
                q_sess = q_conn.createQueueSession(true, 0);
                // The connection is started before receiving, because a JMS connection delivers no
                // messages until it is started.
                q_conn.start();

                // The destination comes from the servlet context's cache, keyed by owner and name,
                // and is bound to this session.
                jms_dest = (AQjmsDestination)
                           serv_ctx.getJmsQueue((AQjmsSession) q_sess, 
                                                cons_opt.getDestinationOwner(),
                                                cons_opt.getDestinationName());

                AQxmlDebug.trace(5,
                                  "AQxmlProcessor.dequeueJmsMessages",
                                  "Queue: " + jms_dest.getQueueName());

                queue = jms_dest;
                // The response is renamed to the destination's complete name, replacing the bare
                // name given when it was created.
                receive_resp.setDestination(
                                 ((AQjmsDestination) queue).getCompleteName());

                if (selector != null) {
                    AQxmlDebug.trace(5,
                                     "AQxmlProcessor.dequeueJmsMessages",
                                     "Selector Mode: " + selector);
                    q_receiver = q_sess.createReceiver(queue, selector);
                }
                else {
                    q_receiver = q_sess.createReceiver(queue);
                }

                ((AQjmsConsumer) q_receiver).setXmlReceive(true);

                // The AQ-specific navigation mode and transformation are set on the receiver
                // before the first receive, so they apply to every message in the batch.
                navig_mode = cons_opt.getNavigationMode();
                AQxmlDebug.trace(5,
                         "AQxmlProcessor.DequeueJmsMessages",
                         "Navigation Mode: " + navig_mode);

                ((AQjmsQueueReceiver) q_receiver).setNavigationMode(navig_mode);
                batch_size = cons_opt.getBatchSize();

                AQxmlDebug.trace(5,
                         "AQxmlProcessor.DequeueJmsMessages",
                         "batch size loop: " + batch_size);

                msg = new AQjmsMessage[batch_size];

                if (transformation != null) {
                    ((AQjmsQueueReceiver) q_receiver).setTransformation(transformation);
                }

                // The wait time is given in seconds and converted to milliseconds, so 5 becomes
                // 5000 ms. Zero or a negative value leaves wait_time at 0, which selects the
                // no-wait calls.
                if (cons_opt.getWaitTime() > 0) {
                    wait_time = cons_opt.getWaitTime() * 1000;
                }

                for (i = 0; i < batch_size; i++) {
                    if (cons_opt.getSignature() != null)
                    {
                         AQjmsSignature sign = new AQjmsSignature();
                         convertxmltojmssig(cons_opt.getSignature(),sign);
                    }

                    // dequeue mode 1 browses, 2 browses with lock
                    if ((cons_opt.getDequeueMode() == 1) ||
                          (cons_opt.getDequeueMode() == 2)) {
                        // The existing comment's mode 2 passes locked=true to the AQ browse call,
                        // and mode 1 passes locked=false.
                        boolean locked = false;
                        if (cons_opt.getDequeueMode() == 2) {
                            locked = true;
                        }
                        // A wait time of 0 browses without blocking, and any other value waits up
                        // to wait_time milliseconds.
                        if (wait_time == 0) {
                            msg[i] = (AQjmsMessage)
                                     ((AQjmsConsumer) q_receiver).browseNoWait(locked);
                        }
                        else {
                            msg[i] = (AQjmsMessage)
                                     ((AQjmsConsumer) q_receiver).browse(wait_time, locked);
                        }
                    }
                    else {
                        // Every dequeue mode other than 1 and 2 consumes the message.
                        if (wait_time == 0)
                            msg[i] = (AQjmsMessage) q_receiver.receiveNoWait();
                        else
                            msg[i] = (AQjmsMessage) q_receiver.receive(wait_time);
                    }
                    // A null result, meaning nothing was available within the wait, ends the batch
                    // and leaves the later slots null.
                    if (msg[i] == null)
                        break;

                    // Each JMS message subclass is wrapped in its matching XML message class. Any
                    // other message type, such as a stream message, raises error 401.
                    if (msg[i] instanceof AQjmsTextMessage) {
                        new_msg = new AQxmlJmsTextMessage(
                                          (AQjmsTextMessage) msg[i]);
                    }
                    else if (msg[i] instanceof AQjmsMapMessage) {
                        new_msg = new AQxmlJmsMapMessage(
                                          (AQjmsMapMessage) msg[i]);
                    }
                    else if (msg[i] instanceof AQjmsBytesMessage) {
                        new_msg =  new AQxmlJmsBytesMessage(
                                           (AQjmsBytesMessage) msg[i]);
                    }
                    else if (msg[i] instanceof AQjmsObjectMessage) {
                        new_msg =  new AQxmlJmsObjectMessage(
                                           (AQjmsObjectMessage) msg[i]);
                    }
	            else
                AQxmlError.throwAQEx(401,
                                     "invalid jms type " + msg[i]);

                    receive_resp.setMessage(new_msg);
                }

                // Closing runs in the order receiver, session, connection.
                q_receiver.close();
                q_sess.close();
                q_conn.close();
            }
            else {
                // Multi-consumer path: the same flow as the queue path, using a topic connection
                // and session.
                t_conn = AQjmsTopicConnectionFactory.createTopicConnection(
                               db_conn);
                t_conn.start();
                t_sess = t_conn.createTopicSession(true, 0);

                jms_dest = (AQjmsDestination)
                           serv_ctx.getJmsTopic((AQjmsSession) t_sess,
                                                cons_opt.getDestinationOwner(),
                                              cons_opt.getDestinationName());
               topic = jms_dest;

                AQxmlDebug.trace(5,
                                 "AQxmlProcessor.dequeueJmsMessages",
                                 "Topic: " + jms_dest.getTopicName());
                receive_resp.setDestination(
                             ((AQjmsDestination) topic).getCompleteName());

                if (selector != null) {
                    AQxmlDebug.trace(5,
                                     "AQxmlProcessor.dequeueJmsMessages",
                                     "Selector Mode: " + selector);
                }

                // A topic receiver needs a consumer name. The session and connection are closed
                // here before error 427 is raised, because that error is not a JMSException and so
                // bypasses the cleanup in the catch below.
                cons_name = cons_opt.getConsumerName();
                if (cons_name == null)
                {
                    t_sess.close();
                    t_conn.close();
                    AQxmlError.throwAQEx(427);
                }
                else
                {
                        AQxmlDebug.trace(5,
                                 "AQxmlProcessor.dequeueJmsMessages",
                                 "cons_name: " + cons_name);
                }

                // The receiver is created even when selector is null, in which case no selector
                // applies.
                MessageConsumer consumer = ((AQjmsSession) t_sess).createTopicReceiver(
                                        topic, cons_name, selector);
                ((AQjmsConsumer) consumer).setXmlReceive(true);

                navig_mode = cons_opt.getNavigationMode();
                AQxmlDebug.trace(5,
                         "AQxmlProcessor.dequeueJmsMessages", 
                         "Navigation Mode: " + navig_mode);

                ((AQjmsTopicReceiver) consumer).setNavigationMode(navig_mode);
                batch_size = cons_opt.getBatchSize();
                AQxmlDebug.trace(5,
                         "AQxmlProcessor.dequeueJmsMessages", 
                         "batch size loop: " + batch_size);

                msg = new AQjmsMessage[batch_size];

                if (transformation != null) {
                    ((AQjmsTopicReceiver) consumer).setTransformation(transformation);
                }

                // Here the seconds value is converted without a positive check, so 0 selects the
                // no-wait calls and any other value selects the timed ones.
                wait_time = cons_opt.getWaitTime() * 1000;

                for (i = 0; i < batch_size; i++) {
                    if (cons_opt.getSignature() != null)
                    {
                         AQjmsSignature sign = new AQjmsSignature();
                         convertxmltojmssig(cons_opt.getSignature(),sign);
                    }
                    if ((cons_opt.getDequeueMode() == 1) ||
                          (cons_opt.getDequeueMode() == 2)) {
                        boolean locked = false;
                        if (cons_opt.getDequeueMode() == 2) {
                            locked = true;
                        }
                        if (wait_time == 0) {
                            msg[i] = (AQjmsMessage)
                             ((AQjmsConsumer) consumer).browseNoWait(locked);
                        }
                        else {
                            msg[i] = (AQjmsMessage)
                             ((AQjmsConsumer) consumer).browse(wait_time, locked);
                        }
                    }
                    else {
                        if (wait_time == 0)
                            msg[i] = (AQjmsMessage) consumer.receiveNoWait();
                        else
                            msg[i] = (AQjmsMessage) consumer.receive(wait_time);
                    }
                    if (msg[i] == null)
                        break;

                    if (msg[i] instanceof AQjmsTextMessage) {
                        new_msg = new AQxmlJmsTextMessage(
                                          (AQjmsTextMessage) msg[i]);
                    }
                    else if (msg[i] instanceof AQjmsMapMessage) {
                        new_msg = new AQxmlJmsMapMessage(
                                          (AQjmsMapMessage) msg[i]);
                    }
                    else if (msg[i] instanceof AQjmsBytesMessage) {
                        new_msg =  new AQxmlJmsBytesMessage(
                                           (AQjmsBytesMessage) msg[i]);
                    }
                    else if (msg[i] instanceof AQjmsObjectMessage) {
                        new_msg =  new AQxmlJmsObjectMessage(
                                           (AQjmsObjectMessage) msg[i]);
                    }
		    else
		      AQxmlError.throwAQEx(401,
                                           "invalid jms type " + msg[i]);

                    receive_resp.setMessage(new_msg);
                }

                consumer.close();
                t_sess.close();
                t_conn.close();
            } 

            // An empty first slot means nothing was received. The method then returns normally
            // with status -1 and code 25228 rather than throwing.
            if (msg[0] == null) {
                status_resp = new AQxmlStatusResponse(
                                  -1,
                                  25228,
       "ORA-25228 - timeout or end-of-fetch during message dequeue");
            }
            else { 
              status_resp = new AQxmlStatusResponse(0);
            }

                receive_resp.setStatusResponse(status_resp);
        }
        catch (JMSException jms_ex) {
           // Best-effort cleanup after a JMS failure. Any errors from closing are ignored so the
           // original failure is the one reported.
           try {
	     if (q_sess != null) q_sess.close();
	     if (t_sess != null) t_sess.close();
	     if (q_conn != null) q_conn.close();
	     if (t_conn != null) t_conn.close();
            } catch (Exception ex) {}
            SQLException sql_ex = null;
            boolean throw_ex = true;
            AQxmlDebug.traceEx(3,
                               "AQxmlProcessor.dequeueJmsMessages 2",
                               jms_ex);
            // A linked SQLException with code 25235 that arrives after at least one message is
            // treated as the normal end of the batch, and the messages received so far are
            // returned with status 0.
            if ((msg != null) && (msg[0] != null) &&
                (jms_ex.getLinkedException() != null) && 
                (jms_ex.getLinkedException() instanceof SQLException)) {
                sql_ex = (SQLException) jms_ex.getLinkedException();
              if (sql_ex.getErrorCode() == 25235)
                throw_ex = false;
            }
            if (throw_ex == true) {
                // Any other JMS failure evicts the cached queue or topic, matching the branch
                // taken above, and raises error 406.
                if (is_multi_consumer == false) {
                  serv_ctx.removeJmsQueue(cons_opt.getDestinationOwner(),
                                          cons_opt.getDestinationName());
                } else {
                  serv_ctx.removeJmsTopic(cons_opt.getDestinationOwner(),
                                          cons_opt.getDestinationName());
                }
                AQxmlError.throwAQEx(406, jms_ex);
            } 
	    else {
		status_resp = new AQxmlStatusResponse(0);
		receive_resp.setStatusResponse(status_resp);
	    }
        } 
        return receive_resp;

    } // DequeueJmsMessages

    /**
     * Opens an AQ session on the current connection, fetches the cached queue, and dispatches by
     * payload type. JMS payload queues go to dequeueJmsMessages, which picks the queue or topic
     * path by isMultiConsumer. Other queues go to dequeueAdtMessages with a new OracleXMLUtil over
     * the same connection. The util, the AQ session and the queue handle are closed in finally
     * whatever the outcome.
     */
    AQxmlDocument dequeueOperation(AQxmlSessionContext sess_ctx,
                                   AQxmlClientRequest client_req,
                                   Document resp_doc)
                                   throws AQxmlException {

        AQxmlReceiveRequest receive_req = null;
        AQxmlConsumerOption consumer_opt = null;
        AQxmlDocument server_resp = null;
        boolean is_jms_dest = false;
        AQOracleDriver aq_drv = null;
        AQSession aq_sess = null;
        AQOracleQueue aq_queue = null;
        OracleXMLUtil util = null;
        Connection db_conn = null;
        boolean is_multi_cons = false;

        AQxmlDebug.trace(4,
                         "AQxmlProcessor.dequeueOperation",
                         "Entry");

        // A null or non-receive request raises error 401 before any database work starts.
        if ((client_req != null) && (client_req instanceof AQxmlReceiveRequest))
            receive_req = (AQxmlReceiveRequest) client_req;
        else {
            AQxmlError.throwAQEx(401,
                                 "Invalid request " + client_req);
        }

        try {

            db_conn = sess_ctx.getCurrentDBConnection(); 

            // Statement caching is switched off through a static call on AQDriverManager before
            // the AQ session below is created.
            AQDriverManager.setCacheStmtFlag(false);

            aq_drv = new AQOracleDriver();
            aq_sess = aq_drv.createAQSession(db_conn);

            consumer_opt = receive_req.getConsumerOption();
            aq_queue = (AQOracleQueue)
                       serv_ctx.getAQQueue(
                           aq_sess,
                           consumer_opt.getDestinationOwner(),
                           consumer_opt.getDestinationName(),
                           true);

            // isJmsDestination decides which dequeue path runs from the queue's payload type
            // alone.
            is_jms_dest = isJmsDestination(aq_queue);

            if (is_jms_dest == true) {
                is_multi_cons = aq_queue.isMultiConsumer();
                server_resp = dequeueJmsMessages(sess_ctx, receive_req,
                                                 is_multi_cons);
            }
            else {
                // The XML utility is created only for the object-payload path, which needs it to
                // convert STRUCTs to XML.
                util = new OracleXMLUtil(db_conn);
                server_resp = dequeueAdtMessages(receive_req, aq_queue,
                                                 util, resp_doc);
            }

        }
        catch (AQException aq_ex) {
            AQxmlDebug.traceEx(3,
                               "AQxmlProcessor.dequeueOperation",
                               aq_ex);

            // AQ failures while setting up the session or queue become error 436.
            AQxmlError.throwAQEx(436, aq_ex);
        }
        finally {
            try {
              AQxmlDebug.trace(5,
                               "AQxmlProcessor.dequeueOperation", 
                               "util.close()");
              // Failures while closing the util are traced and printed but do not replace the
              // method's result or its exception.
              if (util != null) {
                util.close();
              }
            }
            catch (Exception ut_ex) {
                AQxmlDebug.traceEx(3,
                                   "AQxmlProcessor.dequeueOperation-closeUtil",
                                   ut_ex);
                ut_ex.printStackTrace();
            }

            if (aq_sess != null) aq_sess.close();
            if (aq_queue != null) aq_queue.close();
        }


        return server_resp;

    }

  /**
   * Calls dbms_streams_adm.add_table_propagation_rules. It binds five strings (table, streams
   * name, source queue, destination queue, source database) and reads two VARCHAR outputs holding
   * the DML and DDL rule names, which are returned in a StreamsAddTableRulesResponse. The
   * include_dml, include_ddl, include_tagged_lcr and inclusion_rule values are written into the
   * PL/SQL text through toString instead of being bound. Only include_tagged_lcr is checked for
   * null, and null becomes the literal null.
   */
  AQxmlDocument doAddTablePropagationRules(AQxmlSessionContext sess_ctx,
                                           StreamsAddTablePropagationRulesRequest client_req) 
                                           throws AQxmlException
  {
    Connection db_conn = sess_ctx.getCurrentDBConnection();
    AQxmlDocument result = null;

    AQxmlDebug.trace(4,
                     "AQxmlProcessor.doAddTablePropagationRules",
                     "entry");
    
    OracleCallableStatement stmt = null;
    try
    {
      // Placeholders are numbered in text order: table_name 1, streams_name 2, source_queue_name
      // 3, destination_queue_name 4, source_database 5, dml_rule_name 6 and ddl_rule_name 7. The
      // binds below must follow that order.
      stmt = (OracleCallableStatement) db_conn.prepareCall(
          "begin dbms_streams_adm.add_table_propagation_rules("
          + "table_name => ?, "
          + "streams_name => ?, "
          + "source_queue_name => ?, "
          + "destination_queue_name => ?, "
          + "include_dml => "+client_req.include_dml.toString()+", "
          + "include_ddl => "+client_req.include_ddl.toString()+", "
          + "include_tagged_lcr => "+(client_req.include_tagged_lcr != null ? client_req.include_tagged_lcr.toString() : "null")+", "
          + "source_database => ?, "
          + "dml_rule_name => ?, "
          + "ddl_rule_name => ?, "
          + "inclusion_rule => "+client_req.inclusion_rule.toString()
          + "); end;");
      
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "tn: " + client_req.table_name);
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "sn: " + client_req.streams_name);
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "srcqn: " + client_req.src_queue_name);
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "dstqn: " + client_req.dest_queue_name);
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "idml: " + client_req.include_dml);
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "iddl: " + client_req.include_ddl);
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "ilcr: " + client_req.include_tagged_lcr);
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "dbn: " + client_req.source_db_name);
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "incl: " + client_req.inclusion_rule);
      
      // bind inputs
      stmt.setString(1, client_req.table_name);
      stmt.setString(2, client_req.streams_name);
      stmt.setString(3, client_req.src_queue_name);
      stmt.setString(4, client_req.dest_queue_name);
      // Position 5 is source_database, which follows the inlined include values in the call text.
      stmt.setString(5, client_req.source_db_name);
      
      // bind outputs
      stmt.registerOutParameter(6, Types.VARCHAR);   
      // Positions 6 and 7 are the dml_rule_name and ddl_rule_name outputs, read after execute.
      stmt.registerOutParameter(7, Types.VARCHAR);   
      
      // execute
      stmt.execute();
      
      // prepare results
      result = new StreamsAddTableRulesResponse(stmt.getString(6), stmt.getString(7));
      
      // The statement is closed on success as well, with close errors ignored.
      try
      {
        stmt.close();
      }
      catch (Exception ee) {}
    }
    catch (SQLException sqlex)
    {
      // If prepareCall itself failed, stmt is null, and the resulting exception from close is
      // swallowed by the same catch before error 410 is raised.
      try { stmt.close(); } catch (Exception ee) {}
      sqlex.printStackTrace();
      AQxmlDebug.trace(4,
                       "AQxmlProcessor.doAddTablePropgationRules",
                       "sql-exception");
      AQxmlError.throwAQEx(410, sqlex);
    }
    
    // An empty response is substituted when no result was built.
    if (result == null)
    {
      result = new StreamsAddTableRulesResponse();
    }
    
    return result;
  }
    /**
     * Calls dbms_streams_adm.add_table_rules and returns the generated DML and DDL rule names. The
     * binding and inlining follow the same pattern as doAddTablePropagationRules, except that the
     * inputs are table_name 1, streams_type 2, streams_name 3, queue_name 4 and source_database 5,
     * with the outputs at 6 and 7.
     */
    AQxmlDocument doAddTableRules(AQxmlSessionContext sess_ctx,
                                  StreamsAddTableRulesRequest client_req) 
                                  throws AQxmlException
    {
      Connection db_conn = sess_ctx.getCurrentDBConnection();
      AQxmlDocument result = null;
      
      AQxmlDebug.trace(4,
                       "AQxmlProcessor.doAddTableRules",
                       "entry");
    
    OracleCallableStatement stmt = null;
    try
    {
      stmt = (OracleCallableStatement) db_conn.prepareCall(
          "begin dbms_streams_adm.add_table_rules("
          + "table_name => ?, "
          + "streams_type => ?, "
          + "streams_name => ?, "
          + "queue_name => ?, "
          + "include_dml => "+client_req.include_dml.toString()+", "
          + "include_ddl => "+client_req.include_ddl.toString()+", "
          + "include_tagged_lcr => "+(client_req.include_tagged_lcr != null ? client_req.include_tagged_lcr.toString() : "null")+", "
          + "source_database => ?, "
          + "dml_rule_name => ?, "
          + "ddl_rule_name => ?, "
          + "inclusion_rule => "+client_req.inclusion_rule.toString()
          + "); end;");
      
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "tn: " + client_req.table_name);
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "st: " + client_req.streams_type);
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "sn: " + client_req.streams_name);
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "qn: " + client_req.queue_name);
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "idml: " + client_req.include_dml);
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "iddl: " + client_req.include_ddl);
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "ilcr: " + client_req.include_tagged_lcr);
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "dbn: " + client_req.source_db_name);
      AQxmlDebug.trace(4,
                       "AddTableRules",
                       "incl: " + client_req.inclusion_rule);
      
      // bind inputs
      stmt.setString(1, client_req.table_name);
      // Position 2 is streams_type, which exists only in this variant.
      stmt.setString(2, client_req.streams_type);
      stmt.setString(3, client_req.streams_name);
      stmt.setString(4, client_req.queue_name);
      stmt.setString(5, client_req.source_db_name);
      
      // bind outputs
      stmt.registerOutParameter(6, Types.VARCHAR);   
      // The two outputs sit after the five inputs, in the order dml_rule_name then ddl_rule_name.
      stmt.registerOutParameter(7, Types.VARCHAR);   
      
      // execute
      stmt.execute();
      
      // prepare results
      result = new StreamsAddTableRulesResponse(stmt.getString(6), stmt.getString(7));
      
      try
      {
        stmt.close();
      }
      catch (Exception ee) {}
    }
    catch (SQLException sqlex)
    {
      // The statement is closed quietly before the SQL failure is reported as error 410.
      try { stmt.close(); } catch (Exception ee) {}
      sqlex.printStackTrace();
      AQxmlDebug.trace(4,
                       "StreamsSetupQueue",
                       "sql-exception");
      AQxmlError.throwAQEx(410, sqlex);
    }
    
    if (result == null)
    {
      result = new StreamsAddTableRulesResponse();
    }
    
    return result;
  }

    /**
     * Calls dbms_streams_adm.set_up_queue with the queue table, storage clause, queue name, queue
     * user and comment bound in that order. It returns a StreamsSetupQueueResponse with status 0
     * on success.
     */
    AQxmlDocument doSetupQueueOperation(AQxmlSessionContext sess_ctx,
                                        StreamsSetupQueueRequest client_req) 
                                        throws AQxmlException
    {
      Connection db_conn = sess_ctx.getCurrentDBConnection();
      AQxmlStatusResponse status_resp = null;
      
      AQxmlDebug.trace(4,
                       "AQxmlProcessor.doSetupQueueOperation",
                       "entry");
      
      OracleCallableStatement stmt = null;
      try
      {
        // The call has no outputs, so success is signalled only by execute returning.
        stmt = (OracleCallableStatement) db_conn.prepareCall(
            "begin dbms_streams_adm.set_up_queue(queue_table => ?, storage_clause => ?, queue_name => ?, queue_user=> ?, comment => ?); end; ");
        
        AQxmlDebug.trace(4, 
                         "StreamsSetupQueue",
                         "qt: " + client_req.queue_table);
        AQxmlDebug.trace(4,
                         "StreamsSetupQueue",
                         "sc: " + client_req.storage_clause);
        AQxmlDebug.trace(4,
                         "StreamsSetupQueue",
                         "qn: " + client_req.queue_name);
        AQxmlDebug.trace(4,
                         "StreamsSetupQueue",
                         "qu: " + client_req.queue_user);
        AQxmlDebug.trace(4,
                         "StreamsSetupQueue",
                         "cm: " + client_req.comment);
        
        // bind inputs
        stmt.setString(1, client_req.queue_table);
        stmt.setString(2, client_req.storage_clause);
        stmt.setString(3, client_req.queue_name);
        stmt.setString(4, client_req.queue_user);
        stmt.setString(5, client_req.comment);
        
        // execute
        stmt.execute();
        
        try
        {
          stmt.close();
        }
        catch (Exception ee) {}
        
        status_resp = new AQxmlStatusResponse(0);
      }
      catch (SQLException sqlex)
      {
        // A SQL failure closes the statement quietly and is reported as error 410.
        try { stmt.close(); } catch (Exception ee) {}
        AQxmlDebug.trace(4,
                         "AQxmlProcessor.doSetupQueueOperation",
                         "sql-exception");
        AQxmlError.throwAQEx(410, sqlex);
      }
      
      // The response is built after the try block and carries the status set on the success path.
      AQxmlDocument result = new StreamsSetupQueueResponse();
      ((AQxmlServerResponse) result).setStatusResponse(status_resp);
      return result;
    }

    /**
     * Starts a named apply process through dbms_apply_adm.start_apply and returns a
     * StreamsStartApplyResponse with status 0 on success. A SQLException becomes error 410.
     */
    AQxmlDocument doStartApply(AQxmlSessionContext sess_ctx,
                               StreamsStartApplyRequest client_req) throws AQxmlException
    {
      Connection db_conn = sess_ctx.getCurrentDBConnection();
      AQxmlDocument result = null;
      AQxmlStatusResponse status_resp = null;
      
      AQxmlDebug.trace(4,
                       "AQxmlProcessor.doStartApply",
                       "entry");
      
      OracleCallableStatement stmt = null;
      try
      {
        stmt = (OracleCallableStatement) db_conn.prepareCall(
            "begin dbms_apply_adm.start_apply(apply_name => ?); end;");
        
        AQxmlDebug.trace(4,
                         "AQxmlProcessor.doStartApply",
                         "name: " + client_req.apply_name);
        
        // bind inputs
        stmt.setString(1, client_req.apply_name);
        
        // execute
        stmt.execute();
        
        try
        {
          stmt.close();
        }
        catch (Exception ee) {}
        
        status_resp = new AQxmlStatusResponse(0);
      }
      catch (SQLException sqlex)
      {
        try { stmt.close(); } catch (Exception ee) {}
        AQxmlDebug.trace(4,
                         "AQxmlProcessor.doStartApply",
                         "sql-exception");
        AQxmlError.throwAQEx(410, sqlex);
      }
      
      result = new StreamsStartApplyResponse();
      ((AQxmlServerResponse) result).setStatusResponse(status_resp);
      return result;
    }

    /**
     * Starts a named capture process through dbms_capture_adm.start_capture and returns a
     * StreamsStartCaptureResponse with status 0 on success. A SQLException becomes error 410.
     */
    AQxmlDocument doStartCapture(AQxmlSessionContext sess_ctx,
                                 StreamsStartCaptureRequest client_req) throws AQxmlException
    {
      Connection db_conn = sess_ctx.getCurrentDBConnection();
      AQxmlDocument result = null;
      AQxmlStatusResponse status_resp = null;
      
      AQxmlDebug.trace(4,
                       "AQxmlProcessor.doStartCapture",
                       "entry");
      
      OracleCallableStatement stmt = null;
      try
      {
        stmt = (OracleCallableStatement) db_conn.prepareCall(
            "begin dbms_capture_adm.start_capture(capture_name => ?); end;");
        
        AQxmlDebug.trace(4,
                         "AQxmlProcessor.doStartCapture",
                         "name: " + client_req.capture_name);
        
        // bind inputs
        stmt.setString(1, client_req.capture_name);
        
        // execute
        stmt.execute();
        
        try
        {
          stmt.close();
        }
        catch (Exception ee) {}
        
        status_resp = new AQxmlStatusResponse(0);
      }
      catch (SQLException sqlex)
      {
        try { stmt.close(); } catch (Exception ee) {}
        AQxmlDebug.trace(4,
                         "AQxmlProcessor.doStartCapture",
                         "sql-exception");
        AQxmlError.throwAQEx(410, sqlex);
      }
      
      result = new StreamsStartCaptureResponse();
      ((AQxmlServerResponse) result).setStatusResponse(status_resp);
      return result;
    }

    /**
     * Enqueues each message of a send, publish or push request into a non-JMS queue through the AQ
     * API, one enqueue per message, all sharing one AQEnqueueOption built from the producer's
     * visibility and transformation. Each message gets a new AQMessageProperty filled from its XML
     * header. Its payload is raw bytes for payload type 2. Otherwise the body node is serialized
     * to text and turned into an XMLType, or into a STRUCT of the resolved type. After each
     * enqueue, the message ID and status 0 are passed to the response.
     */
    AQxmlDocument enqueueAdtMessages(AQxmlSessionContext sess_ctx,
                                     AQxmlClientRequest client_req) 
                                     throws AQxmlException {

        AQxmlSendRequest send_req = null;
        AQxmlPublishRequest pub_req = null;
        AQxmlPushRequest push_req = null;
        AQxmlProducerOption prod_opt = null;
        AQEnqueueOption enq_opt = null;

        AQxmlEnqueueResponse enq_resp = null;
        AQxmlStatusResponse status_resp = null;
        Vector xml_msg_list = null;

        AQSession aq_sess = null;
        AQMessage message = null;
        AQMessageProperty msg_prop = null;
        AQObjectPayload adtmsg_payload = null;
        AQRawPayload rawmsg_payload = null;

        AQxmlMessageHeader xml_msg_hdr = null;

        STRUCT msg_struct = null;
        AQOracleDriver aq_drv = null;
        String msg_body = null;
        OracleXMLUtil util = null;
        String adt_payload = null;
        byte[] raw_payload = null;            

        Node body_node = null;
        Connection db_conn = null;
        AQAgent agt = null;
        AQxmlAgent xml_agt = null;
        int size = 0;
        Vector aqagent_v = null;
        AQxmlAgent[] rcpt_list = null;
        int i = 0;
        AQOracleQueue queue = null;
        String adt_pld_type = null;

        CharArrayWriter c_writer = new CharArrayWriter();
        String adt_node_name = null;
        ORAData msg_oradata = null;

        AQxmlDebug.trace(4,
                         "AQxmlProcessor.enqueueAdtMessages",
                         "Entry");

        AQxmlDebug.trace(5,
                         "AQxmlProcessor.enqueueAdtMessages",
                         "Language : " + Locale.getDefault().getLanguage());
        AQxmlDebug.trace(5,
                         "AQxmlProcessor.enqueueAdtMessages",
                         "Country : " + Locale.getDefault().getCountry());
        AQxmlDebug.trace(5,
                         "AQxmlProcessor.enqueueAdtMessages",
                         "Variant : " + Locale.getDefault().getVariant());

        // The request class selects the response class, and all three requests carry producer
        // options and a message vector in the same shape.
        if (client_req instanceof AQxmlSendRequest) {
            send_req = (AQxmlSendRequest) client_req;
            prod_opt = send_req.getProducerOption();

            enq_resp = new AQxmlSendResponse(prod_opt.getDestinationName());

            xml_msg_list = send_req.getMessageList();

        }
        else if (client_req instanceof AQxmlPublishRequest) {
            pub_req = (AQxmlPublishRequest) client_req;
            prod_opt = pub_req.getProducerOption();

            enq_resp = new AQxmlPublishResponse(
                               prod_opt.getDestinationName());

            xml_msg_list = pub_req.getMessageList();

        }
        else if (client_req instanceof AQxmlPushRequest) {

            push_req = (AQxmlPushRequest) client_req;
            prod_opt = push_req.getProducerOption();

            enq_resp = new AQxmlPushResponse(
                                 prod_opt.getDestinationName());

            xml_msg_list = push_req.getMessageList();

        }
        else {
            // Any other request class raises error 401 before the database is touched.
            AQxmlError.throwAQEx(
                    401, "Invalid request " + client_req);

        }

        try {

            db_conn = sess_ctx.getCurrentDBConnection();
	    // The OracleXMLUtil is cached in the session context and created on first use, so later
	    // enqueues in the same session reuse it. It is not closed in this method.
	    util  =  sess_ctx.getXMLUtil();
            if (util == null)
              {
	         sess_ctx.setXMLUtil(new OracleXMLUtil(db_conn));
	        util  =  sess_ctx.getXMLUtil();
               }
            aq_drv = new AQOracleDriver();
            aq_sess = aq_drv.createAQSession(db_conn);
            // The queue comes from the servlet context's cache under the producer's owner and
            // destination name.
            queue = (AQOracleQueue)
                    serv_ctx.getAQQueue(aq_sess,
                                        prod_opt.getDestinationOwner(),
                                        prod_opt.getDestinationName(),
                                        true);
            enq_resp.setDestination(queue.getCompleteName());

            msg_prop = new AQMessageProperty();

            // Only visibility is taken from the producer options. The other two constructor
            // arguments are left null.
            enq_opt = new AQEnqueueOption(
                          prod_opt.getVisibility(),
                          null, null);

            enq_opt.setTransformation(prod_opt.getTransformation());

            // The message count comes from the request vector, and the messages are enqueued in
            // vector order.
            size = xml_msg_list.size();

	    AQxmlDebug.trace(4,
                         "AQxmlProcessor:enqueueAdtMessages",
                          "size:" +size);

            for (i = 0; i < size; i++) {
		// A new property object and a cleared sender for each message keep the sender and
		// recipients from leaking into the next message.
		msg_prop = new AQMessageProperty();
		agt = null;

	    AQxmlDebug.trace(4,
                         "AQxmlProcessor:enqueueAdtMessages",
                          "message:"+i);
		message = queue.createMessage();
		AQxmlMessage xml_msg = (AQxmlMessage) xml_msg_list.elementAt(i);
		xml_msg_hdr = xml_msg.getHeader();

		if (xml_msg_hdr == null)
		  AQxmlDebug.trace(4,
				   "AQxmlProcessor:enqueueAdtMessages",
				   "message hdr null");

		msg_prop.setCorrelation(xml_msg_hdr.getCorrelationID());
		xml_agt = xml_msg_hdr.getSenderId ();
		// Converting the sender to an AQAgent (type 3) may first resolve its LDAP alias.
		if (xml_agt != null)
		    agt = (AQAgent)convertXmlAgent(xml_agt, 3);
		msg_prop.setSender(agt);
		
		rcpt_list = xml_msg_hdr.getRecipientList();

		// A recipient list is set only when the header supplies a non-empty one.
		if ((rcpt_list != null) &&
		    (rcpt_list.length != 0))
		    {
			aqagent_v = convertToAQAgent_v(rcpt_list);	     
			msg_prop.setRecipientList(aqagent_v);
		    }

		msg_prop.setDelay(xml_msg_hdr.getDelay());
		msg_prop.setExceptionQueue(xml_msg_hdr.getExceptionQueue());
		msg_prop.setPriority(xml_msg_hdr.getPriority());
		msg_prop.setExpiration(xml_msg_hdr.getExpiration());

		// A message-level signature is converted to the AQjmsSignature type that the message
		// property accepts.
		if (xml_msg.getSignature() != null)
		{
		    AQjmsSignature sign = new AQjmsSignature();
		    convertxmltojmssig(xml_msg.getSignature(), sign);
		    msg_prop.setSignature(sign);
		}

                // Raw queues require the vector element to be an AQxmlRawMessage, whose bytes
                // become the payload.
                if (queue.getPayloadType() == 2) {
                    raw_payload = ((AQxmlRawMessage)
                        xml_msg_list.elementAt(i)).getBytes();

	            AQxmlDebug.trace(5,
                         "AQxmlProcessor.enqueueAdtMessages",
                          "Raw Payload: " + raw_payload);
                }
                else {
                    // Object-payload queues require an AQxmlAdtMessage. Its body node is printed
                    // into the shared CharArrayWriter.
                    body_node = ((AQxmlAdtMessage)
                        xml_msg_list.elementAt(i)).getBodyNode();

                    // Print errors are only traced, and the enqueue continues.
                    try {
                        ((XMLNode) body_node).print(c_writer);
                    }
                    catch (Exception ex) {
                      AQxmlDebug.traceEx(3,
                                         "AQxmlProcessor.enqueueAdtMessages",
                                         ex);
                    }
                    try {
                        adt_payload = c_writer.toString();
                    }
                    catch (Exception ex) {
                      AQxmlDebug.traceEx(3,
                                         "AQxmlProcessor.enqueueAdtMessages",
                                         ex);
                    }
                    // Resetting the shared writer after reading makes the next message's text
                    // start empty.
                    c_writer.reset();
	            AQxmlDebug.trace(5,
                         "AQxmlProcessor.enqueueAdtMessages",
                          "Adt Payload: " + adt_payload);
                }
 
                if (adt_payload != null) {
                    msg_body = adt_payload;

                    // When a transformation is named, the payload type is what
                    // sess_ctx.getTransfxmSrc returns for it. Otherwise it is the queue's own
                    // object type.
                    if (prod_opt.getTransformation() != null)
                        adt_pld_type = sess_ctx.getTransfxmSrc(
                                       prod_opt.getTransformation());
                    else
                        adt_pld_type = queue.getObjectPayloadType();
                    AQxmlDebug.trace(5,
                     "AQxmlProcessor.enqueueAdtMessages",
                     "adt_pld_type: "+adt_pld_type);
                    AQxmlDebug.trace(5,
                     "AQxmlProcessor.enqueueAdtMessages",
                     "msg_body\n"+msg_body);
                    adtmsg_payload = message.getObjectPayload();

                    // XMLType payloads are built directly from the serialized text on the
                    // session's connection.
                    if (adt_pld_type.equalsIgnoreCase("SYS.XMLType")) {
                    AQxmlDebug.trace(5,
                     "AQxmlProcessor.enqueueAdtMessages",
                     "before createXML");
                      
                       XMLType xml_payload = XMLType.createXML(db_conn, msg_body);
                    AQxmlDebug.trace(5,
                     "AQxmlProcessor.enqueueAdtMessages",
                     "after createXML");
                          adtmsg_payload.setPayloadData(xml_payload);
                    } 
		    else if (adt_pld_type.equalsIgnoreCase("SYS.ANYDATA")) {
 		      // For SYS.ANYDATA queues the concrete type name is the body element's local name, so
 		      // a body <ORDER_T>...</ORDER_T> is converted as ORDER_T. This cast requires the body
 		      // node to be an element.
 		      adt_node_name = ((XMLElement) body_node).getLocalName();
	              AQxmlDebug.trace(5,
                         "AQxmlProcessor.enqueueAdtMessages",
                          "adt_node_name" +adt_node_name);
		       msg_struct = util.getStructFromXML(msg_body, adt_node_name);
                       adtmsg_payload.setPayloadData(msg_struct);
		    } else {
                        // Every other payload type is converted from the text into a STRUCT of the
                        // resolved type name.
                        msg_struct = util.getStructFromXML(msg_body, adt_pld_type);
                        adtmsg_payload.setPayloadData(msg_struct);
		    }
                }
                else if (raw_payload != null) {
                    rawmsg_payload = message.getRawPayload();
                    // The raw stream is given the whole byte array, so its length is the array
                    // length.
                    rawmsg_payload.setStream(raw_payload,
                                             raw_payload.length);
                    }
                else {
	            // A message with neither a text nor a raw body raises error 401.
	            AQxmlError.throwAQEx(401, "message body cannot be null");
                }

                // Properties are attached only after the payload is set, just before the enqueue.
                message.setMessageProperty(msg_prop);
	    AQxmlDebug.trace(5,
                         "AQxmlProcessor.enqueueAdtMessages",
                          "before enqueue");

                queue.enqueue(enq_opt, message);

	    AQxmlDebug.trace(5,
                         "AQxmlProcessor.enqueueAdtMessage", 
                          "after enqueue");
                // The message ID bytes returned by the enqueue are rendered as text by
                // RepConversion.bArray2String.
                enq_resp.setMessageId(
                 RepConversion.bArray2String(message.getMessageId()));

	    AQxmlDebug.trace(5,
                         "AQxmlProcessor.enqueueAdtMessage",
                          "after set message id");

                status_resp =
                        new AQxmlStatusResponse(0);

                enq_resp.setStatusResponse(status_resp);

	    AQxmlDebug.trace(5,
                         "AQxmlProcessor.enqueueAdtMessage",
                          "after set status");

            }
        }
        catch (AQException aq_ex) {
          AQxmlDebug.traceEx(3,
                             "AQxmlProcessor.enqueueAdtMessage",
                             aq_ex);
          // AQ failures become error 436, and SQL failures become error 410.
          AQxmlError.throwAQEx(436, aq_ex);
        }
        catch (SQLException sql_ex) { 
          AQxmlDebug.traceEx(3,
                             "AQxmlProcessor.enqueueAdtMessage-sqlex",
                             sql_ex);
          AQxmlError.throwAQEx(410, sql_ex);
        }

        finally {
            // The AQ session and queue handle are closed in finally. The cached XML utility stays
            // open for the session.
            if (aq_sess != null) aq_sess.close();
            if (queue != null ) queue.close();
        }

        AQxmlDebug.trace(5,
                         "AQxmlProcessor.enqueueAdtMessages",
                         "Exit");

        return enq_resp;
    } // enqueueAdtMessages

    /**
     * Routes an enqueue request. Push requests go straight to pushMessages, which picks JMS or AQ
     * itself. Send and publish requests go to the JMS send or publish method when the request is
     * marked as JMS, and to enqueueAdtMessages otherwise.
     */
    AQxmlDocument enqueueOperation(AQxmlSessionContext sess_ctx,
                                   AQxmlClientRequest client_req)
                                   throws AQxmlException {

        AQxmlSendRequest send_req = null;
        AQxmlPublishRequest pub_req = null;
        AQxmlPushRequest push_req = null;
        AQjmsMessage[] jms_msg_list = null;
        AQxmlDocument server_resp = null;
        int i = 0;
        boolean jms_type = false;

        AQxmlDebug.trace(4,
                         "AQxmlProcessor.enqueueOperation",
                         "Entry");

        if (client_req instanceof AQxmlSendRequest) {
            send_req = (AQxmlSendRequest) client_req;

	}
        else if (client_req instanceof AQxmlPublishRequest) {
            pub_req = (AQxmlPublishRequest) client_req;
  
	}
        else if (client_req instanceof AQxmlPushRequest) {

              push_req = (AQxmlPushRequest) client_req;
              server_resp = pushMessages(sess_ctx, push_req);
              return server_resp;
	}
        else {
            AQxmlError.throwAQEx(
                    401, "Invalid request " + client_req);
  
        }            

        // Send and publish requests are both AQxmlEnqueueRequests, so this cast holds for each
        // request that reaches here.
        jms_type = ((AQxmlEnqueueRequest) client_req).isJmsRequest();

        if (jms_type == true) {
            if (send_req != null) {
                server_resp = sendJmsMessages(sess_ctx, send_req); 
            }
            else {
                server_resp = publishJmsMessages(sess_ctx, pub_req);
            }
        }
        else {
            server_resp = enqueueAdtMessages(sess_ctx, client_req);
        }
        
        return server_resp;

    }

    /**
     * Converts each recipient to an AQjmsAgent (agent type 1), keeping array order. An empty array
     * yields null rather than an empty array.
     */
    AQjmsAgent[] genJmsRcptList(AQxmlAgent[] x_agent_list) throws AQxmlException
    {
        int len = 0;
        AQjmsAgent[] jms_agent_list = null;
        len = x_agent_list.length;
        if (len == 0)
            return null;
        jms_agent_list = new AQjmsAgent[len];
        for (int i=0; i<len; i++)
            jms_agent_list[i] = (AQjmsAgent) convertXmlAgent(x_agent_list[i], 1);
        return jms_agent_list;
    }
                              
    /**
     * Splits the fully qualified queue name at its first dot into schema and name, then calls
     * sys.dbms_aqadm.get_type_info. It returns the result code and, when that code is 0, the
     * type's toid, version and tds, all rendered as strings. For example, APP.ORDERS_Q gives
     * schema APP and name ORDERS_Q.
     */
    AQxmlDocument getQueueTypeOperation(AQxmlSessionContext sess_ctx,
                                           AQxmlClientRequest client_req)
                                           throws AQxmlException {
        AQxmlTypeInfoRequest qtyp_req = null;
        AQxmlTypeInfoResponse qtyp_resp = null;  
        AQxmlStatusResponse status_resp = null;
	Connection db_conn = null;
	String queue = null;
	String schema = null;
	String name = null;
      	OracleCallableStatement tistmt = null;
	ResultSet rset =  null;
        int result_code = 0;
        byte[] toid = null;
        int version = 0;
        byte[] tds = null;
        boolean gettds = true;
	
        AQxmlDebug.trace(4,
	    		 "AQxmlProcessor.getSequenceNumOperation",
			 "Entry");

	qtyp_req = (AQxmlTypeInfoRequest)client_req;
	// The cast passes a null request through, so the null check here raises 401 for it.
	if (qtyp_req == null)
	  AQxmlError.throwAQEx(401, "queue_type  = null");

	queue = qtyp_req.getQueue ();
	int i = 0;
	// The scan stops at the first dot, so any later dots stay in the queue-name part.
	while((i < queue.length()) && (queue.charAt(i) != '.'))
	  i = i + 1;
	schema = queue.substring(0, i);
	name = queue.substring(i+1);
	
	AQxmlDebug.trace(4,
			 "AQxmlProcessor.getSequenceNumOperation",
			 "schema.queue" + schema + '.' + name);
	try {
	  db_conn = sess_ctx.getCurrentDBConnection();
	  // Binds 1 and 2 are schema and name, the third argument is the literal true, and outputs 3
	  // to 6 are the result code, toid, version and tds.
	  tistmt = (OracleCallableStatement)
	      db_conn.prepareCall("begin " +
				  "sys.dbms_aqadm.get_type_info(?, ?, " +
				  "true, ? " + ", " + "? " + ", " + "?, ? " +
				  "); end; ");
	        tistmt.setString(1, schema);
		tistmt.setString(2, name);
		tistmt.registerOutParameter(3, Types.INTEGER);
		tistmt.registerOutParameter(4, Types.BINARY);
		tistmt.registerOutParameter(5, Types.NUMERIC);
		tistmt.registerOutParameter(6, Types.BINARY);
		rset = tistmt.executeQuery();
		result_code = tistmt.getInt(3);
		AQxmlDebug.trace(4,
			 "AQxmlProcessor.getSequenceNumOperation",
			 "return code " + result_code);
                // The type details are read only when the result code is 0, and otherwise stay
                // null and 0.
                if (result_code == 0)
                { 
                  toid = tistmt.getBytes(4);
                  version = tistmt.getInt(5);
                  tds = tistmt.getBytes(6);
                }
		AQxmlDebug.trace(4,
			 "AQxmlProcessor.getSequenceNumOperation",
			 "toid " + toid);

		status_resp = new AQxmlStatusResponse(0);
	}
	catch (SQLException sql_ex) {
          AQxmlDebug.traceEx(3,
                             "AQxmlProcessor.getQueueTypeOperation-sql_ex",
                             sql_ex);
          AQxmlError.throwAQEx(410, sql_ex);
        }
	finally {
	  try {
	    if (rset != null) rset.close();
	    if (tistmt != null) tistmt.close();
	  } catch (Exception ee) {}
	}

        // Without a toid, the response carries null toid and tds and version "0", whatever the
        // result code was.
        if (toid == null)
	  qtyp_resp = new AQxmlTypeInfoResponse(queue, String.valueOf(result_code), null, "0", null); 
        else
	  qtyp_resp = new AQxmlTypeInfoResponse(queue, String.valueOf(result_code), RepConversion.bArray2String(toid), String.valueOf(version), RepConversion.bArray2String(tds)); 

        qtyp_resp.setStatusResponse(status_resp);
        return qtyp_resp;

    }

    /**
     * Reads the propagation sequence number for a source queue id and database link through
     * sys.dbms_aqjms_internal.aq$_get_prop_stat. It returns that number together with both inputs.
     */
    AQxmlDocument getSequenceNumOperation(AQxmlSessionContext sess_ctx,
                                          AQxmlClientRequest client_req)
                                          throws AQxmlException {
        AQxmlSequenceNumRequest seq_req = null;
        AQxmlSequenceNumResponse seq_resp = null;  
        AQxmlStatusResponse status_resp = null;
	Connection db_conn = null;
        Statement seq_stmt = null;
       	Integer qid = null;
	String dblink = null;
	int sequence_num = 0;
      	OracleCallableStatement pstmt = null;
	
        AQxmlDebug.trace(4,
	    		 "AQxmlProcessor.getSequenceNumOperation",
			 "Entry");

	seq_req = (AQxmlSequenceNumRequest)client_req;
	if (seq_req == null)
	  AQxmlError.throwAQEx(401, "sequence_req = null");

	qid = new Integer(seq_req.getQid ());
	dblink = seq_req.getDatabaseLink ();
	try {
	  db_conn = sess_ctx.getCurrentDBConnection();
	        AQxmlDebug.trace(4,
			 "AQxmlProcessor.getSequenceNumOperation:",
                         qid.toString());
	        AQxmlDebug.trace(4,
			 "AQxmlProcessor.getSequenceNumOperation:",
			 dblink);
                pstmt = (OracleCallableStatement)
		 db_conn.prepareCall("begin " +
		     "sys.dbms_aqjms_internal.aq$_get_prop_stat(? ,? ,? "+
		     "); end;");

		// The queue id is bound explicitly as an INTEGER, and the link as a string.
		pstmt.setObject(1, new Integer(qid.intValue()), Types.INTEGER);
		pstmt.setString(2, dblink);
		pstmt.registerOutParameter(3, Types.INTEGER);
		pstmt.executeQuery();
		sequence_num = pstmt.getInt(3);
		status_resp = new AQxmlStatusResponse(0);
	}
	catch (SQLException sql_ex) {
          AQxmlDebug.traceEx(3,
                             "AQxmlProcessor.getSequenceNumOperation-sql_ex",
                             sql_ex);
          AQxmlError.throwAQEx(410, sql_ex);
        }
	finally {
	  try {
	    if (pstmt != null) pstmt.close();
	  } catch (Exception ee) {}
	}


	// The response echoes the request's link and queue id alongside the sequence number that was
	// read.
	seq_resp = new AQxmlSequenceNumResponse(dblink,
                                                qid.toString(),
                                                String.valueOf(sequence_num));
        seq_resp.setStatusResponse(status_resp);
        return seq_resp;

    }

    AQxmlServContext getServletContext() {
        return serv_ctx;
    }

	
    AQxmlDriver getXmlDriver() {
        return driver;
    }

    /**
     * Runs the user's after-operation hook with the connection's XA flag set to true for the
     * duration, then restores the previous value. Exceptions and Errors from the hook are traced
     * and swallowed, so neither reaches the caller.
     */
    void invokeAfterAQCallback(AQxmlCallback user_cbk,
			       HttpServletRequest request,
                               HttpServletResponse response,
			       AQxmlCallbackContext ucb_ctx) {
	Connection db_conn = ucb_ctx.getDBConnection();
	boolean old_state = false;
        AQxmlDebug.trace(5,
                         "AQxmlProcessor.invokeAfterAQCallback",
                         "entry");
	try {
	  if (db_conn != null) {
	    old_state = ((OracleConnection) db_conn).getUsingXAFlag();
            AQxmlDebug.trace(5,
                         "AQxmlProcessor.invokeAfterAQCallback",
			      "old_state " + old_state);
	    ((OracleConnection) db_conn).setUsingXAFlag (true);
	  }
	  else
            AQxmlDebug.trace(5,
                         "AQxmlProcessor.invokeAfterAQCallback",
			     "db_conn=null");
	  user_cbk.afterAQOperation(request, response, ucb_ctx); 
	}
	catch (Exception ex) {
	  AQxmlDebug.traceEx(1,
	    	"AQxmlProcessor.invokeAfterAQCallback-exception",
		ex);
	} catch (Error err) {
	  AQxmlDebug.traceErr(1,
		"AQxmlProcessor.invokeAfterAQCallback-error",
		err);
	  
	  } 
	// The restore runs after the try block, so it happens whether or not the hook threw.
	if (db_conn != null) {
	  ((OracleConnection) db_conn).setUsingXAFlag (old_state);
	}
    }

    /**
     * Runs the user's before-operation hook with the same XA-flag handling and swallowing of
     * Exceptions and Errors as invokeAfterAQCallback.
     */
    void invokeBeforeAQCallback(AQxmlCallback user_cbk,
			        HttpServletRequest request,
			        HttpServletResponse response,
				AQxmlCallbackContext ucb_ctx) {
	Connection db_conn = ucb_ctx.getDBConnection();
	boolean old_state = false;
        AQxmlDebug.trace(5,
                         "AQxmlProcessor.invokeBeforeAQCallback",
                         "entry");
	try {
	  if (db_conn != null) {
	    old_state = ((OracleConnection) db_conn).getUsingXAFlag();
            AQxmlDebug.trace(5,
                         "AQxmlProcessor.invokeBeforeAQCallback",
			      "old_state " + old_state);
	    ((OracleConnection) db_conn).setUsingXAFlag (true);
	  }
	  else
            AQxmlDebug.trace(5,
                         "AQxmlProcessor.invokeBeforeAQCallback",
			     "db_conn=null");                        
	  user_cbk.beforeAQOperation(request, response, ucb_ctx); 
	}
	catch (Exception ex) {
	  AQxmlDebug.traceEx(1,
	    	"AQxmlProcessor.invokeBeforeAQCallback-exception",
		ex);
	} catch (Error err) {
	  AQxmlDebug.traceErr(1,
		"AQxmlProcessor.invokeBeforeAQCallback-error",
		err);
	  
	  } 
	// The previous XA flag is restored after the hook, whether or not it threw.
	if (db_conn != null) {
	  ((OracleConnection) db_conn).setUsingXAFlag (old_state);
	}
    }

    /**
     * A queue counts as a JMS destination only if its payload is an object type named
     * SYS.AQ$_JMS_TEXT, BYTES, MAP, OBJECT or STREAM_MESSAGE, compared case-insensitively. Payload
     * type 2 returns false without reading the type name.
     */
    boolean isJmsDestination(AQOracleQueue aq_queue) throws AQException {
        String ptype = null;
        if (aq_queue.getPayloadType() == 2) {
            return false;
        }
        else {
            ptype = aq_queue.getObjectPayloadType();
            if (ptype.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
                (ptype.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE")) ||
                (ptype.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE")) ||
                (ptype.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE")) ||
                (ptype.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))) {
                return true;
            }
            else
                return false;
        }
        
    }

    /**
     * Runs one parsed request. It calls the before-callback, dispatches by request class to the
     * matching operation, calls the after-callback with the response, and commits if the request
     * asks for auto-commit. An exception from the operation skips both the after-callback and the
     * auto-commit and propagates to the caller.
     */
    AQxmlDocument performAQoperations(AQxmlSessionContext sess_ctx,
                                      AQxmlDocument aq_xml_doc,
                                      Document source_doc,
                                      Document resp_doc,
                                      AQxmlCallback user_cbk,
                                      HttpServletRequest request,
                                      HttpServletResponse response,
                                      String xsl_proc_instr,
                                      AQxmlCallbackContext ucb_ctx)
                                      throws AQxmlException, IOException {
        AQxmlDocument retDoc = null;
        AQxmlCommitRequest auto_commit = null;
        PrintWriter writer = null;


        AQxmlDebug.trace(4,
                         "AQxmlProcessor.performAQoperations",
                         "Entry");

        // Callbacks run only on the HTTP path. The e-mail path passes a null request and a null
        // callback.
        if (request != null && user_cbk != null) {
	  // The callback context receives the current connection before the hook sees it.
	  ucb_ctx.setDBConnection (sess_ctx.getCurrentDBConnection());
	  invokeBeforeAQCallback(user_cbk, request, response, ucb_ctx);
	}

        if ((aq_xml_doc instanceof AQxmlSendRequest) ||
            (aq_xml_doc instanceof AQxmlPublishRequest) ||
            (aq_xml_doc instanceof AQxmlPushRequest)) {

            retDoc = enqueueOperation(sess_ctx,
                                      (AQxmlClientRequest) aq_xml_doc);

        }
        else if (aq_xml_doc instanceof AQxmlReceiveRequest) {

            retDoc = dequeueOperation(sess_ctx,
                                      (AQxmlClientRequest) aq_xml_doc,
                                      resp_doc);

        }
        else if ((aq_xml_doc instanceof AQxmlCommitRequest) ||
                 (aq_xml_doc instanceof AQxmlRollbackRequest)) {

            retDoc = comOrRbOperation(sess_ctx,
                                      (AQxmlClientRequest) aq_xml_doc);
        }
        else if (aq_xml_doc instanceof AQxmlRegisterRequest) {
            retDoc = registerOperation(sess_ctx,
                                      (AQxmlClientRequest) aq_xml_doc);
        }
        else if (aq_xml_doc instanceof AQxmlSequenceNumRequest) {
            retDoc = getSequenceNumOperation(sess_ctx,
                                      (AQxmlClientRequest) aq_xml_doc);
        }
        else if (aq_xml_doc instanceof AQxmlTypeInfoRequest) {
            retDoc = getQueueTypeOperation(sess_ctx,
                                      (AQxmlClientRequest) aq_xml_doc);
        }
        else if (aq_xml_doc instanceof StreamsSetupQueueRequest) {
            retDoc = doSetupQueueOperation(sess_ctx,
                                      (StreamsSetupQueueRequest) aq_xml_doc);
        }
        else if (aq_xml_doc instanceof StreamsAddTableRulesRequest) {
            retDoc = doAddTableRules(sess_ctx,
                                      (StreamsAddTableRulesRequest) aq_xml_doc);
        }
        else if (aq_xml_doc instanceof StreamsAddTablePropagationRulesRequest) {
            retDoc = doAddTablePropagationRules(sess_ctx,
                                      (StreamsAddTablePropagationRulesRequest) aq_xml_doc);
        }
        else if (aq_xml_doc instanceof StreamsStartCaptureRequest) {
            retDoc = doStartCapture(sess_ctx,
                                      (StreamsStartCaptureRequest) aq_xml_doc);
        }
        else if (aq_xml_doc instanceof StreamsStartApplyRequest) {
            retDoc = doStartApply(sess_ctx,
                                      (StreamsStartApplyRequest) aq_xml_doc);
        }
        else {
            // invalid doc
	    AQxmlDebug.trace(3,
                             "AQxmlProcessor.performaqoperations",
			     "doc: " + aq_xml_doc);
	    // A request of any class not handled above raises error 401.
	    AQxmlError.throwAQEx(401,
				 "Invalid doc " + aq_xml_doc);
        }

        AQxmlDebug.trace(5,
                         "AQxmlProcessor.performAQOperations",
                         "Ret Doc: " + retDoc);

        if (request != null && user_cbk != null) {
	  // The after-callback sees the operation's response through its context and may act on it
	  // before it is rendered.
	  ucb_ctx.setServerResponseDoc (retDoc);
	  invokeAfterAQCallback(user_cbk, request, response, ucb_ctx);
        }

        // Auto-commit runs a new commit request through comOrRbOperation after the after-callback
        // and discards its response. Commit requests are excluded because they have already
        // committed.
        if (((AQxmlClientRequest)aq_xml_doc).getAutoCommit() == true &&
            (!(aq_xml_doc instanceof AQxmlCommitRequest))) {

            auto_commit = new AQxmlCommitRequest();
            comOrRbOperation(sess_ctx, auto_commit);

        }

        AQxmlDebug.trace(4,
                         "AQxmlProcessor.performaqoperations: ",
                         "exit");
        return retDoc;

    }

    /**
     * Handles a request delivered as e-mail text for the named user. It builds its own servlet
     * context, processor, auth context and session context around the data source, then parses the
     * request and runs each contained request without callbacks. The combined response is written
     * to the output stream. Session reuse follows the same rules as the HTTP path, and the user
     * session is detached in finally.
     */
    static void processEmailMessage(AQxmlDataSource aq_ds,
                                    String email_user,
                                    StringReader request_stream,
                                    OutputStream response_stream,
                                    String xsl_proc_instr)
                                    throws IOException, AQxmlException {

        AQxmlProcessor aq_proc = null;
        AQxmlIdapConverter conv = null;
        AQxmlDocument[] aqdocs = null;
        Document responseDoc = null;
        AQxmlDocument[] retDocs = null;
        AQxmlDriver driver = null;
        Document dom_doc = null;
        HttpSession http_sess = null;
        AQxmlServContext serv_ctx = null;
        AQxmlSessionContext sess_ctx = null;
        AQxmlAuthContext auth_ctx = null;
        String user = null;
        PrintWriter writer = null;
        // Set to 110 until parsing succeeds and 100 afterwards. Faults built in the loop below
        // therefore use 100, which createExceptionResponse labels a Server Fault.
        int fault_code = 110;
        ProcessingInstruction pinstr = null;

        AQxmlSessionMgr sess_mgr = null;
        String[] own_queue = new String[2];
        boolean abort_op = false;
	
        try {
            AQxmlDebug.trace(4,
                             "AQxmlProcessor.processEmailMessage",
                             "Entry");

            if (email_user == null)
                AQxmlError.throwAQEx(401, "email_user = null");

            if (aq_ds == null)
                AQxmlError.throwAQEx(401, "data source = null");

            if (request_stream == null || response_stream == null)
	        AQxmlError.throwAQEx(401, "request/response = null");

            responseDoc = new XMLDocument();
            serv_ctx = new AQxmlServContext(aq_ds);
            aq_proc = new AQxmlProcessor(serv_ctx);

            auth_ctx = new AQxmlAuthContext(email_user);

            sess_ctx = new AQxmlSessionContext(auth_ctx, aq_proc);

            driver = new AQxmlDriver();
            dom_doc = driver.parseDocument(request_stream, serv_ctx);
            aqdocs = driver.generateAQxmlDocument(dom_doc, serv_ctx);

            fault_code = 100;
            sess_mgr = new AQxmlSessionMgr();
            // The result array matches the parsed array in length. A null parsed entry ends the
            // loop, and its slot and later slots stay null.
            retDocs = new AQxmlDocument[aqdocs.length];

            for (int i = 0; i < aqdocs.length; i++) {
                if (aqdocs[i] == null) {
                    break;
                }

		boolean is_ddl = aqdocs[i] instanceof AQxmlDDLRequest;
                try {
                  // Destination aliases are resolved before a session is chosen, because user
                  // selection depends on the real owner and queue.
                  aq_proc.resolveLdapQAlias(aqdocs[i]);

                  // With no open connection, the session is initialized from the request itself.
                  if (sess_ctx.getCurrentDBConnection() == null) {
		    sess_mgr.initializeUserSession (serv_ctx, sess_ctx,
						    aq_proc, aqdocs[i], is_ddl);
                  } else {
                      int oper = -1;
                      String uname = null;

                      // getUserOperation fills own_queue[0] and own_queue[1]. getDBUser then uses
                      // them with the operation to pick the database user for this request.
                      oper = sess_mgr.getUserOperation(aqdocs[i], own_queue);
		      auth_ctx = sess_ctx.getAuthContext();
		      uname = auth_ctx.getDBUser(serv_ctx, own_queue[0], 
					     own_queue[1], oper,
					     auth_ctx.getCurrentDbUser());
		      // The session is reused only if is_ddl equals whether it has a session xid and the
		      // chosen user matches the current one, ignoring case. Otherwise it is detached and
		      // reopened for uname. For example, a DDL request arriving on a session with no xid
		      // forces a new session.
		      if ((is_ddl != (sess_ctx.getSessionXid() != null)) ||
                          !uname.equalsIgnoreCase(auth_ctx.getCurrentDbUser()))
                      {
		        AQxmlDebug.trace(4, 
                                        "AQxmlProcessor.processMessage: cannot reuse",
				        " old user:"+auth_ctx.getCurrentDbUser() +
                                        " new user:"+uname);
                        sess_mgr.detachUserSession (serv_ctx, sess_ctx, aq_proc, null);
                        sess_mgr.initializeUserSession (serv_ctx, sess_ctx, aq_proc,
							aqdocs[i], uname, is_ddl);
                      }
		      else
		        AQxmlDebug.trace(4, 
					 "AQxmlProcessor.processMessage: reuse ", uname);
                    }

                    retDocs[i] = aq_proc.performAQoperations(sess_ctx,
                                                             aqdocs[i],
                                                             dom_doc,
                                                             responseDoc,
                                                             null,
                                                             null,
                                                             null,
                                                             xsl_proc_instr,
                                                             null);
                }
                catch (AQxmlException aqxml_ex) {
                  AQxmlDebug.traceEx(4,
                                   "AQxmlProcessor.processEmailMessage",
                                   aqxml_ex);
		    // The first failing request gets a fault entry and stops the loop, so later requests
		    // are not run.
		    abort_op = true;
                    retDocs[i] = createExceptionResponse(aqxml_ex,
                                                         fault_code);
                }
	        catch (SQLException sql_ex) {
                  AQxmlDebug.traceEx(4,
                                   "AQxmlProcessor.processMessage",
                                   sql_ex);
		    abort_op = true;
                    sql_ex.printStackTrace();
                    // A SQLException is wrapped in a 410 AQxmlException so that it renders like
                    // the other faults.
                    retDocs[i] = createExceptionResponse(new AQxmlException(
                        AQxmlError.getMessage(410) + ": ", 410, sql_ex), fault_code);
		}
		if (abort_op)
		    break;
            }
            AQxmlDebug.trace(5,
                             "AQxmlProcessor.processMessage", 
                             "Response Doc: " +
                             responseDoc);

	    if (retDocs != null) {
	      // The stylesheet instruction is added to the document before the response elements are
	      // generated into it.
	      setStylesheetInResponse (responseDoc, null, xsl_proc_instr);
	      driver.generateDOMDocument(retDocs, responseDoc, serv_ctx);

	      AQxmlDebug.trace(5,
			       "AQxmlProcessor.processEmailMessage",
			       "print to stream");
	      ((XMLDocument)responseDoc).print(response_stream);
	    }
        }

        catch (IOException io_ex) {
          AQxmlDebug.traceEx(3,
                             "AQxmlProcessor.processMessage-ex2",                                    io_ex);
            throw io_ex;
        }
        catch (AQxmlException aqxml_ex) {
          AQxmlDebug.traceEx(3,
                             "AQxmlProcessor.processMessage-genxml-ex",
                             aqxml_ex);
            throw aqxml_ex;

        }
	finally {
	  // sess_mgr is null only if a failure happened before it was created, in which case there is
	  // no session to detach.
	  if (sess_mgr != null)
	    sess_mgr.detachUserSession(serv_ctx, sess_ctx, aq_proc, null);
	}


    }

    /**
     * Handles one HTTP request. It parses the body into request objects and takes the session
     * context stored in the existing HTTP session, raising 401 if there is none. It then runs the
     * requests in order, switching the default data source when a request names another database
     * and reusing or reopening the user session as in processEmailMessage. Unless a callback
     * overrides the response, the results are rendered as text/xml to the servlet writer. In
     * finally the user session is detached and serv_ctx is cleared, so a later call on this
     * instance needs setServletContext first.
     */
    void processMessage(HttpServletRequest request,
                        HttpServletResponse response,
                        AQxmlCallback user_cbk,
                        String xsl_proc_instr)
                        throws IOException, AQxmlException {

        AQxmlIdapConverter conv = null;
        AQxmlDocument[] aqdocs = null;
        AQxmlDocument[] retDocs = null;
        Document responseDoc = null;
        Document dom_doc = null;
        HttpSession http_sess = null;
        AQxmlSessionContext sess_ctx = null;
        AQxmlAuthContext auth_ctx = null;
        String user = null;
        PrintWriter writer = null;
        int fault_code = 110;
        ProcessingInstruction pinstr = null;
	AQxmlCallbackContext ucb_ctx = null;
        AQxmlSessionMgr sess_mgr = null;
        String[] own_queue = new String[2];
        boolean abort_op = false;
	
        try {
            AQxmlDebug.trace(4,
                             "AQxmlProcessor.processMessage",
                             "Entry");

            responseDoc = new XMLDocument();

            if (driver == null) {
                driver = new AQxmlDriver();
            }

            dom_doc = driver.parseDocument(request, serv_ctx);
            aqdocs = driver.generateAQxmlDocument(dom_doc, serv_ctx);

            // Raised from 110 to 100 after parsing. Parse failures propagate before this point
            // instead of becoming fault entries.
            fault_code = 100;

            // Passing false returns null instead of creating a new HTTP session, so a request
            // without an established session is rejected.
            http_sess = request.getSession(false);

            if (http_sess == null) {
	        AQxmlDebug.trace(3,
			     "AQxmlProcessor.processMessage",
			     "http_sess=null");
	        AQxmlError.throwAQEx(401, "http_sess=null");
	    }

            // The session context is the object stored under the name AQxmlSessionContext.
            // getValue is the old servlet name for getAttribute.
            sess_ctx = (AQxmlSessionContext)
		     http_sess.getValue("AQxmlSessionContext");

            // The content type is set before the writer is obtained, so it applies to the response
            // written below.
            response.setContentType("text/xml");

            sess_mgr = new AQxmlSessionMgr();
            retDocs = new AQxmlDocument[aqdocs.length];
	    // One callback context is shared by every request in the document and records the
	    // stylesheet instruction and the parsed request.
	    ucb_ctx = new AQxmlCallbackContext(dom_doc, null, xsl_proc_instr);

            for (int i = 0; i < aqdocs.length; i++) {
                if (aqdocs[i] == null) {
                    break;
                }
                try {
                  resolveLdapQAlias(aqdocs[i]);
		  boolean is_ddl = aqdocs[i] instanceof AQxmlDDLRequest;
                  if (aqdocs[i] instanceof AQxmlClientRequest) {
                    // The data sources are compared by reference. When the request's database maps
                    // to a different source, the current session is detached and the default
                    // source is switched, so the session set up below opens on the new source.
                    if (serv_ctx.getDataSource() != 
			serv_ctx.getDataSourceByName(((AQxmlClientRequest)aqdocs[i]).getDBName()))
		      {
		      AQxmlDebug.trace(4,
				       "AQxmlProcessor.processMessage",
				       "switching AQxmlDataSource");
		      sess_mgr.detachUserSession(serv_ctx, sess_ctx, this, null);
		      serv_ctx.setDefaultDataSource(((AQxmlClientRequest)aqdocs[i]).getDBName());
		    }
		  } else {
		      AQxmlDebug.trace(3,
			     "AQxmlProcessor.processMessage",
			     "doc: "+aqdocs[i]);
		      // Documents that are not client requests raise error 401 and become a fault entry.
		      AQxmlError.throwAQEx(401, "Invalid doc "+aqdocs[i]);
                    }
                  if (sess_ctx.getCurrentDBConnection() == null) {
                            
		    sess_mgr.initializeUserSession (serv_ctx, sess_ctx,
						    this, aqdocs[i], is_ddl);
                  } else {
                      int oper = -1;
                      String uname = null;

                      oper = sess_mgr.getUserOperation(aqdocs[i], own_queue);
		      auth_ctx = sess_ctx.getAuthContext();
		      uname = auth_ctx.getDBUser(serv_ctx, own_queue[0], 
					     own_queue[1], oper,
					     auth_ctx.getCurrentDbUser());
		      if ((is_ddl != (sess_ctx.getSessionXid() != null)) ||
                          !uname.equalsIgnoreCase(auth_ctx.getCurrentDbUser()))
                      {
		        AQxmlDebug.trace(4, 
                                        "AQxmlProcessor.processMessage: cannot reuse",
				        " old user:"+auth_ctx.getCurrentDbUser() +
                                        " new user:"+uname);
                        sess_mgr.detachUserSession (serv_ctx, sess_ctx, this, null);
                        sess_mgr.initializeUserSession (serv_ctx, sess_ctx, this,
							aqdocs[i], uname, is_ddl);
                      }
		      else
		        AQxmlDebug.trace(4, 
					 "AQxmlProcessor.processMessage: reuse ", uname);
                    }

                    retDocs[i] = performAQoperations(sess_ctx,
                                                     aqdocs[i],
                                                     dom_doc,
                                                     responseDoc,
						     user_cbk,
                                                     request,
                                                     response,
                                                     xsl_proc_instr,
						     ucb_ctx);
                }
                catch (AQxmlException aqxml_ex) {
                  AQxmlDebug.traceEx(4,
                                   "AQxmlProcessor.processMessage",
                                   aqxml_ex);
                    retDocs[i] = createExceptionResponse(aqxml_ex,
                                                         fault_code);
		    // The after-callback also runs for a failed request, with the fault as its response.
		    // Only then does an AQxmlException stop the loop. Without a callback, the remaining
		    // requests still run.
		    if (request != null && user_cbk != null &&
			sess_ctx != null) {
		      ucb_ctx.setDBConnection (sess_ctx.getCurrentDBConnection());
		      ucb_ctx.setServerResponseDoc (retDocs[i]);
		      invokeAfterAQCallback(user_cbk, request, response, ucb_ctx);
		      abort_op = true;
		    }
                }
	        catch (SQLException sql_ex) {
                  AQxmlDebug.traceEx(4,
                                   "AQxmlProcessor.processMessage",
                                   sql_ex);
		    // A SQLException stops the loop whether or not a callback is present.
		    abort_op = true;
                    sql_ex.printStackTrace();
                    retDocs[i] = createExceptionResponse(new AQxmlException(
                        AQxmlError.getMessage(410) + ": ", 410, sql_ex), fault_code);
		}
		if (abort_op)
		    break;
            }
	    AQxmlDebug.trace(5,
			     "AQxmlProcessor.processMessage", 
			     "after perfAQoper-2");
	    // A callback can set the override flag to take over the response. Nothing is rendered or
	    // written here in that case.
	    if (!ucb_ctx.getOverrideAQResponseFlag ()) 
	    {
		setStylesheetInResponse (responseDoc, ucb_ctx,
					 xsl_proc_instr);
		driver.generateDOMDocument(retDocs, responseDoc, serv_ctx);
		writer = response.getWriter();

		AQxmlDebug.trace(5,
			     "AQxmlProcessor.processMessage",
			     "print to stream-2");
		((XMLDocument)responseDoc).print(writer);
	    }
        }

        catch (IOException io_ex) {
          AQxmlDebug.traceEx(3,
                             "AQxmlProcessor.processMessage-ex2",                                    io_ex);
            throw io_ex;
        }
        catch (AQxmlException aqxml_ex) {
          AQxmlDebug.traceEx(3,
                             "AQxmlProcessor.processMessage-genxml-ex",
                             aqxml_ex);
            throw aqxml_ex;

        }
	finally {
	  if (sess_mgr != null)
	    sess_mgr.detachUserSession (serv_ctx, sess_ctx, this, null);
	  // Clearing serv_ctx ties this processor instance to a single HTTP request.
	  setServletContext(null);
	}

    }

    /**
     * Kept for callers of the e-mail entry point and forwards all arguments to processEmailMessage
     * unchanged.
     */
    static void processMessage(AQxmlDataSource aq_ds,
                               String email_user,
                               StringReader request_stream,
                               OutputStream response_stream,
                               String xsl_proc_instr)
                               throws IOException, AQxmlException {

        processEmailMessage(aq_ds, email_user,
                            request_stream, response_stream,
                            xsl_proc_instr);
    }

    /**
     * Publishes each message of a publish or push request to a JMS topic. Each message uses
     * persistent delivery with its own priority and expiration, plus a per-message recipient list.
     * Sender and reply-to agents are converted to AQjmsAgent, which may resolve LDAP aliases
     * first. Returned message IDs have their ID: prefix removed. On a JMS failure the session and
     * connection are closed, the cached topic is evicted, and error 406 is raised.
     */
    AQxmlDocument publishJmsMessages(AQxmlSessionContext sess_ctx,
                                     AQxmlEnqueueRequest enq_req)
                                     throws AQxmlException {

        AQxmlProducerOption prod_opt = null;
        TopicConnection t_conn = null;
        TopicSession t_sess = null;
        Topic topic = null;
        TopicPublisher t_pub = null;

        AQxmlEnqueueResponse enq_resp = null;
        AQxmlStatusResponse status_resp = null;
        AQjmsMessage jms_msg = null;
        Vector xml_msg_list = null;

        Connection db_conn = null;
        int i = 0;
        AQxmlAgent[] x_rcpt_list = null;
        AQjmsAgent[] j_rcpt_list = null;
        int size = 0;
        AQxmlMessageHeader msg_hdr = null;
        AQxmlMessagePropertyList msgProp = null;
        AQjmsAgent jms_sdr = null;
        AQjmsAgent jms_rplt = null;

        AQxmlDebug.trace(4,
                         "AQxmlProcessor.publishJmsMessages",
                         "Entry");

        if (enq_req == null)
            AQxmlError.throwAQEx(401, "enq_req = null");

	try {
          db_conn = sess_ctx.getCurrentDBConnection();

          AQxmlDebug.trace(4,
                           "AQxmlProcessor.publishJmsMessages",
                           "after getCurrentDBConn");

	    prod_opt = enq_req.getProducerOption();

            // visibility 1 (immediate) is rejected
            if (prod_opt.getVisibility() == 1)
	    {
		// Visibility 1 is rejected with error 443 before any JMS object is created.
		AQxmlError.throwAQEx(443);
	    }

	    xml_msg_list = enq_req.getMessageList();

            AQxmlDebug.trace(5,
                         "AQxmlProcessor.publishJmsMessages",
                         "prod_opt = "+prod_opt+"  xml_msg_list"+xml_msg_list);

            AQxmlDebug.trace(5,
                         "AQxmlProcessor.publishJmsMessages",
                         "prod_opt - dest_owner= "+prod_opt.getDestinationOwner() +
                       "\n"+ "dest_name= " +prod_opt.getDestinationName()); 

            // enq_resp is still null at this point, so the response class is chosen here from the
            // request class.
            if (enq_resp == null) {
                if (enq_req instanceof AQxmlPublishRequest)
	        {
                AQxmlDebug.trace(5,
                         "AQxmlProcessor.publishJmsMessages",
                         "enq_req"+enq_req);

		    enq_resp = new AQxmlPublishResponse(prod_opt.getDestinationName());
	        }
		else if (enq_req instanceof AQxmlPushRequest) {
		    enq_resp = new AQxmlPushResponse(prod_opt.getDestinationName());
		}
		else {
                    AQxmlError.throwAQEx(401, "invalid enq req "+enq_req);
                }

            }
	    AQxmlDebug.trace(4,
                         "AQxmlProcessor.publishJmsMessages",
                         "before getTopicConnection");


	    // The connection is not started, because publishing does not depend on connection start,
	    // which only gates delivery to consumers.
	    t_conn = AQjmsTopicConnectionFactory.createTopicConnection(db_conn);
	    // A transacted session (true) over the session's database connection, so the acknowledge
	    // mode argument 0 is ignored.
	    t_sess = t_conn.createTopicSession(true, 0);

	    AQxmlDebug.trace(4,
                         "AQxmlProcessor.publishJmsMessages",
                         "before getTopic");

	    topic = (Topic) serv_ctx.getJmsTopic((AQjmsSession) t_sess,
                                                 prod_opt.getDestinationOwner(),
                                              prod_opt.getDestinationName());

	    AQxmlDebug.trace(5,
                         "AQxmlProcessor.publishJmsMessages",
                         "after getTopic: " + topic);

	    enq_resp.setDestination(
                ((AQjmsDestination) topic).getCompleteName());
	    // The transformation set on the publisher applies to every message published through it in
	    // this call.
	    t_pub = t_sess.createPublisher(topic);

	    if (prod_opt.getTransformation() != null) {
                ((AQjmsTopicPublisher) t_pub).setTransformation(prod_opt.getTransformation());
            }

            size = xml_msg_list.size();
	    AQxmlDebug.trace(4,
                         "AQxmlProcessor.publishJmsMessages",
                         "size ="+size);

	    for (i = 0; i < size; i++) {
		jms_msg = (AQjmsMessage) ((AQxmlJmsMessage)
						    xml_msg_list.elementAt(i)).getJmsMessage();
		msg_hdr =  ((AQxmlMessage) (xml_msg_list.elementAt(i))).getHeader ();

	      AQxmlDebug.trace(4,
			     "AQxmlProcessor.publishJmsMessages",
			     "message no. " + i);
	      
		if (msg_hdr.getSenderId () != null) {
		  // Sender conversion uses agent type 1, producing the AQjmsAgent that the JMS message
		  // accepts.
		  jms_sdr = (AQjmsAgent) convertXmlAgent(msg_hdr.getSenderId(),
						   1);
		  jms_msg.setSenderID (jms_sdr);
		}
		
		msgProp = ((AQxmlJmsMessage)
			   xml_msg_list.elementAt(i)).getPropertyList(); 
		if (msgProp.getReplyTo () != null) {
		    jms_rplt = (AQjmsAgent) convertXmlAgent(msgProp.getReplyTo(),
						      1);
		    jms_msg.setJMSReplyTo (jms_rplt);
		}
		
		// The recipient list is cleared per message, so a message without recipients publishes
		// with null rather than the previous message's list.
		j_rcpt_list = null;
		x_rcpt_list = msg_hdr.getRecipientList ();

		if ((x_rcpt_list != null) && (x_rcpt_list.length != 0))
 		   j_rcpt_list = genJmsRcptList(x_rcpt_list);

		((AQjmsTopicPublisher)t_pub).publish(jms_msg, j_rcpt_list, 
						   DeliveryMode.PERSISTENT, 
						   jms_msg.getJMSPriority(), 
						   jms_msg.getJMSExpiration ()); 

                // The JMS ID's ID: prefix is removed, so "ID:6F2A" is reported as "6F2A".
                String mid = jms_msg.getJMSMessageID();
                if (mid.startsWith("ID:")) {
                    mid = mid.substring(3);
                }
                enq_resp.setMessageId(mid);

	    }

	    status_resp =
		    new AQxmlStatusResponse(0);
	    enq_resp.setStatusResponse(status_resp);

	    // Closing runs in the order publisher, session, connection.
	    t_pub.close();
	    t_sess.close();
	    t_conn.close();
	}
	catch (JMSException jms_ex) {
	    try
	    {
		if (t_sess != null) t_sess.close();
		if (t_conn != null) t_conn.close();
	    } catch (Exception ex) {}
	    serv_ctx.removeJmsTopic(prod_opt.getDestinationOwner(),
                                    prod_opt.getDestinationName());
	    AQxmlDebug.traceEx(3,
			       "AQxmlProcessor.publishJmsMessages",
			       jms_ex);
	    AQxmlError.throwAQEx(406, jms_ex);
	}

	return enq_resp;
    } //publishJmsMessages

    /**
     * Handles messages pushed from another database. On the first push of a session, it records
     * the source queue id, database link and sequence number in the session context, which
     * comOrRbOperation reads back at commit to update the propagation status. It then enqueues
     * through JMS send for single-consumer queues, JMS publish for multi-consumer queues, or
     * enqueueAdtMessages for non-JMS requests. The AQ session and queue opened here serve only the
     * multi-consumer check and are closed in finally.
     */
    AQxmlDocument pushMessages(AQxmlSessionContext sess_ctx,
                               AQxmlPushRequest push_req)
                               throws AQxmlException {
        AQxmlProducerOption prod_opt = null;
        Vector jms_msg_list = null;
        AQQueue queue = null;
        Connection db_conn = null;
        AQSession aq_sess = null;
        AQOracleDriver aq_drv = null;
        AQxmlDocument server_resp = null;
        boolean jms_type = false;

        AQxmlDebug.trace(4,
                         "AQxmlProcessor.pushMessages",
                         "Entry");

        if (push_req == null)
            AQxmlError.throwAQEx(401, "push_req = null");



        try {

            db_conn = sess_ctx.getCurrentDBConnection();
            prod_opt = push_req.getProducerOption();

	    // Later pushes in the same session keep the values recorded by the first push until a
	    // commit or rollback clears the flag.
	    if (!sess_ctx.isPushRequest()) {
              AQxmlDebug.trace(4,
                         "AQxmlProcessor.pushMessages",
                         "Setting push request");
	      sess_ctx.set_push_req(prod_opt.getSourceQid(), prod_opt.getDbLink(), prod_opt.getSequenceNumber());	 
	    } 

            aq_drv = new AQOracleDriver();
            aq_sess = aq_drv.createAQSession(db_conn);

            queue = serv_ctx.getAQQueue(
                               aq_sess,
                               prod_opt.getDestinationOwner(),
                               prod_opt.getDestinationName(),
                               false);

            jms_msg_list = push_req.getMessageList();

            jms_type = push_req.isJmsRequest();

	    if (jms_type == true)
            {
		// Single-consumer queues take the JMS send path, and multi-consumer queues take the
		// publish path.
		if (((AQOracleQueue)queue).isMultiConsumer() == false)
                {
                    server_resp = sendJmsMessages(sess_ctx, push_req); 
                }
		else
                {
                    server_resp = publishJmsMessages(sess_ctx, push_req);
                }
            }
            else
            {
                server_resp = enqueueAdtMessages(sess_ctx, push_req);
            }
        }
        catch (AQException aq_ex) {
          AQxmlDebug.traceEx(3,
                             "AQxmlProcessor.pushMessages-aq_ex",
                             aq_ex);
           AQxmlError.throwAQEx(436, aq_ex);

        }
        finally
        {
          try
          {
            if (aq_sess != null) aq_sess.close();
            // Close failures are ignored so that the enqueue's result or exception is the one
            // returned.
            if (queue != null) queue.close();
          } catch (Exception ee) {}
        }

        return server_resp;

    }

    /**
     * Registers a notification URL for a queue, or for a subscriber of a multi-consumer queue, by
     * calling dbms_aqin.aq$_register_in. It binds the registration name, namespace 1, the callback
     * URL and a null context. On an SQL or AQ error the cached queue is evicted before error 410
     * or 436 is raised.
     */
    AQxmlDocument registerOperation(AQxmlSessionContext sess_ctx,
             AQxmlClientRequest client_req) throws AQxmlException {

        AQxmlRegisterRequest register_req = null;
        AQxmlRegisterOption reg_opt = null;  
        AQxmlRegisterResponse reg_resp = null;
        AQxmlStatusResponse status_resp = null;
        Connection db_conn = null;
        OracleCallableStatement reg_stmt = null;
        String reg_name = null;
        AQOracleQueue aq_queue = null;
        AQSession aq_sess = null;
        AQOracleDriver aq_drv = null;

        AQxmlDebug.trace(4,
                         "AQxmlProcessor.registerOperation",
                         "Entry");


        register_req = (AQxmlRegisterRequest) client_req;
        if (register_req == null)
            AQxmlError.throwAQEx(401, "register_req = null");

        try {
            db_conn = sess_ctx.getCurrentDBConnection();

            aq_drv = new AQOracleDriver();
            aq_sess = aq_drv.createAQSession(db_conn);

            reg_opt = register_req.getRegisterOption();
            aq_queue = (AQOracleQueue)
                       serv_ctx.getAQQueue(
                                        aq_sess,
                                        reg_opt.getDestinationOwner(),
                                        reg_opt.getDestinationName(),
                                        true);

            reg_stmt = (OracleCallableStatement)
                          db_conn.prepareCall("begin " +
                                  "dbms_aqin.aq$_register_in(name=>?, " +
                                  "namespace=>?, callback=>?, context=>?" +
                                  "); end; ");
            // A multi-consumer queue needs a consumer name, and the registration name becomes
            // <complete destination name>:<consumer>, for example <dest>:SUB1. A missing consumer
            // name raises 427.
            if (aq_queue.isMultiConsumer()) {
                if (reg_opt.getConsumerName() != null) {
                  reg_name = reg_opt.getCompleteDestName()+
                                 ":"+ reg_opt.getConsumerName();
                }
                else {
                  AQxmlError.throwAQEx(427);
                }
            }
            else { // single consumer queue
                // A single-consumer queue registers its bare complete name and rejects a consumer
                // name with error 401.
                if (reg_opt.getConsumerName() == null)
                    reg_name = reg_opt.getCompleteDestName();
                else {
                    AQxmlError.throwAQEx(401, "singlecons-q: cons name must be null");
                }
            }
	    AQxmlDebug.println("reg_name: "+reg_name);
            reg_stmt.setString(1, reg_name);
            reg_stmt.setInt(2, 1);
	    AQxmlDebug.println("url: "+reg_opt.getUrl());
            reg_stmt.setString(3, reg_opt.getUrl());
            reg_stmt.setNull(4, Types.BINARY);
            reg_stmt.executeQuery();

            status_resp =
                    new AQxmlStatusResponse(0);
        }
        catch (SQLException sql_ex) {
            // The queue handle is evicted only if it was obtained before the failure.
            if (aq_queue != null)
                serv_ctx.removeAQQueue(aq_queue.getOwner(), aq_queue.getName());
          AQxmlDebug.traceEx(3,
                             "AQxmlProcessor.registerOperation-sql_ex",
                             sql_ex);
          AQxmlError.throwAQEx(410, sql_ex);
        }
        catch (AQException aq_ex) {
            if (aq_queue != null)
                serv_ctx.removeAQQueue(aq_queue.getOwner(), aq_queue.getName());
            AQxmlDebug.traceEx(3,
                               "AQxmlProcessor.register_operation-aq_ex",
                               aq_ex);
            AQxmlError.throwAQEx(436, aq_ex);
        }
	finally
	  {
	    // Closing the statement, queue and session is best-effort. Failures are only traced, so
	    // the original error is the one reported.
	    try
	      {
		AQxmlDebug.trace(3,
				 "AQxmlProcessor.regoster_operation-finally",
				 "");
		try {
		  if (reg_stmt != null)
		    reg_stmt.close ();
		} catch (Exception ex) {}
		if (aq_queue != null) aq_queue.close ();
		if (aq_sess != null)
                  aq_sess.close();
	      }
	    catch (Exception ex) {
	      AQxmlDebug.trace(3,
				      "AQxmlProcessor.regoster_operation-finally",
				      " ");
	    }
	  }

	// The response carries the status set on the success path.
	reg_resp = new AQxmlRegisterResponse();
        reg_resp.setStatusResponse(status_resp);
        return reg_resp;


    } //registerOperation

    /**
     * Resolves a destination alias through LDAP and returns [owner, name]. It walks chains of
     * alias entries as convertXmlAgent does, then reads orclDBAQObjOwner and orclDBAQObjName from
     * a final entry of type queue. A missing context or alias raises 437, and directory errors
     * raise 447.
     */
    String[] resolveDestination (String dest_alias)
      throws AQxmlException
    {
      String destown = null, destnam = null;
      
      AQxmlDebug.trace(4, 
		       "AQxmlProcessor.resolveDestination", "entry");	
      try {
	DirContext ldapCtx = (serv_ctx == null) ? null :
	  serv_ctx.getLdapContext();
	SearchControls ctls = new SearchControls();
	ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
	String obj_dn = null, obj_typ = null;
	DirContext ctx = null;
	NamingEnumeration results = null;
	SearchResult si = null;
	Attributes attrs = null;
	
	if ((ldapCtx == null) || (dest_alias == null))
	  AQxmlError.throwAQEx(437);
	
	// The search is restricted to the entry cn=<alias> by the OBJECT_SCOPE set above, and only its
	// first result is read.
	results = ldapCtx.search("cn=" + dest_alias, "(objectclass=*)", ctls);
	if ( results == null )
	  {
	    AQxmlDebug.trace(3, "AQxmlProcessor.resolveDestination",
			     "cannot find the alias in LDAP");
	    AQxmlError.throwAQEx(437);
	  }
	si =   (SearchResult)results.next();
	attrs = si.getAttributes();
	
	obj_typ = (String)attrs.get("orclDBAQObjType").get();
	// Each alias entry points through orclDBAQPointerAttr to the DN of the next entry, which is
	// searched from a new context with the same environment.
	while (obj_typ.toLowerCase().equals("alias"))
	  {
	    /* an alias referring to another alias */
	    obj_dn = (String)attrs.get("orclDBAQPointerAttr").get();
	    
	    ctx = new InitialDirContext(ldapCtx.getEnvironment());
	    results = ctx.search(obj_dn, "(objectclass=*)", ctls);
	    if ( results == null ) 
	      {
		AQxmlDebug.trace(3, "AQxmlProcessor.resolveDestination",
				 "failed to search object " + obj_dn);
		AQxmlError.throwAQEx(437);
		
	      }
	    /* attrs points to the next alias */
	    si =   (SearchResult)results.next();
	    attrs = si.getAttributes();
	    obj_typ = (String)attrs.get("orclDBAQObjType").get();
	  }
	/* the final object should be a queue */
	if (obj_typ.toLowerCase().equals("queue"))
	  {
	    // Only a final entry of type queue yields an owner and name.
	    destown = (String)attrs.get("orclDBAQObjOwner").get();
	    destnam = (String)attrs.get("orclDBAQObjName").get();
	  }
      }      
      catch (NamingException ex) 
	{
	  AQxmlDebug.traceEx(3, 
			     "AQxmlProcessor.resolveDestination",
			     ex);
	  AQxmlError.throwAQEx(447, ex);
	}

      AQxmlDebug.trace(4, 
		       "AQxmlProcessor.resolveDestination", 
		       "dest owner:"+destown + " dest name:"+destnam);	
      // If the final entry is not a queue, or lacks either attribute, error 401 is raised with the
      // text destination lookup.
      if (destown == null || destnam == null)
	AQxmlError.throwAQEx(401,
			     "destination lookup");
      String[] deststr = new String[2];
      deststr[0] = destown; 
      deststr[1] = destnam; 
      return deststr;
    }


    /**
     * For enqueue, dequeue and register requests whose destination is still an alias, replaces the
     * alias with the owner and name from resolveDestination and marks it resolved. Other request
     * types pass through unchanged, and agent aliases are left for convertXmlAgent.
     */
    void resolveLdapQAlias(AQxmlDocument xml_doc)
                           throws AQxmlException {

        AQxmlProducerOption prod_opt = null;
        AQxmlConsumerOption cons_opt = null;
        AQxmlRegisterOption reg_opt = null;
        String[] dests = null;
	
        AQxmlDebug.trace(4, 
			 "AQxmlProcessor.resolveLdapQAlias", "entry");	
	if ((xml_doc instanceof AQxmlSendRequest) ||
	    (xml_doc instanceof AQxmlPublishRequest) ||
            (xml_doc instanceof AQxmlPushRequest)) 
	    {
		// The producer options of all three enqueue request classes are reached through the common
		// AQxmlEnqueueRequest type.
		prod_opt = ((AQxmlEnqueueRequest) xml_doc).getProducerOption();
		if (prod_opt.aliasUnresolved()) 
		    {
			dests = resolveDestination(prod_opt.getDestinationAlias());
			prod_opt.setDestinationOwner(dests[0]);
			prod_opt.setDestinationName(dests[1]);
			// The resolved flag prevents a second directory lookup if the same request object is
			// processed again.
			prod_opt.setAliasUnresolved(false);
		    }
	    }
	else if (xml_doc instanceof AQxmlReceiveRequest)
	    {
		cons_opt = ((AQxmlReceiveRequest) xml_doc).getConsumerOption();
		if (cons_opt.aliasUnresolved())
		    {
			dests = resolveDestination(cons_opt.getDestinationAlias());
			cons_opt.setDestinationOwner(dests[0]);
			cons_opt.setDestinationName(dests[1]);
			cons_opt.setAliasUnresolved(false);
		    }
	    }
	else if (xml_doc instanceof AQxmlRegisterRequest)
	    {
		reg_opt = ((AQxmlRegisterRequest) xml_doc).getRegisterOption();
		if (reg_opt.aliasUnresolved())
		    {
			dests = resolveDestination(reg_opt.getDestinationAlias());
			reg_opt.setDestinationOwner(dests[0]);
			reg_opt.setDestinationName(dests[1]);
			reg_opt.setAliasUnresolved(false);
 		    }
	    }
	AQxmlDebug.trace(4, 
			 "AQxmlProcessor.resolveLdapQAlias", "exit");	
    } //resolveLdapQAlias

    /**
     * Sends each message of a send or push request to a JMS queue with persistent delivery and the
     * message's own priority and expiration. Sender and reply-to agents are converted to
     * AQjmsAgent only when the header and property list are present. Returned message IDs have
     * their ID: prefix removed. On a JMS failure the session and connection are closed, the cached
     * queue is evicted, and error 406 is raised.
     */
    AQxmlDocument sendJmsMessages(AQxmlSessionContext sess_ctx,
                                  AQxmlEnqueueRequest enq_req)
                                  throws AQxmlException {

        AQxmlProducerOption prod_opt = null;
        QueueConnection q_conn = null;
        QueueSession q_sess = null;
        Queue jms_queue = null;
        QueueSender q_sender = null;

        AQxmlEnqueueResponse enq_resp = null;
        AQxmlStatusResponse status_resp = null;
        AQjmsMessage jms_msg = null;

        AQxmlMessageHeader msg_hdr = null;
        AQxmlMessagePropertyList msgProp = null;
        AQjmsAgent jms_sdr = null;
        AQjmsAgent jms_rplt = null;

        Vector xml_msg_list = null;

        Connection db_conn = null;
        int i = 0;
        int size = 0;

        AQxmlDebug.trace(4,
                         "AQxmlProcessor.sendJmsMessages",
                         "Entry");

        if (enq_req == null)
            AQxmlError.throwAQEx(401, "enq_req = null");

        try {

            db_conn = sess_ctx.getCurrentDBConnection();
            prod_opt = enq_req.getProducerOption();
    
            // visibility 1 (immediate) is rejected
            if (prod_opt.getVisibility() == 1)
            {
                // Visibility 1 is rejected with error 443 before the JMS connection is opened.
                AQxmlError.throwAQEx(443);
            }

            xml_msg_list = enq_req.getMessageList();

            // enq_resp is still null at this point, so the response class is chosen from the
            // request class.
            if (enq_resp == null) {
              if (enq_req instanceof AQxmlSendRequest) {
                 enq_resp = new AQxmlSendResponse(
                               prod_opt.getDestinationName());
              }
              else if (enq_req instanceof AQxmlPushRequest) {
                 enq_resp = new AQxmlPushResponse(prod_opt.getDestinationName());
              }
	      else {
                  AQxmlError.throwAQEx(401, "invalid enq req "+enq_req);
              }
            }
	    // A transacted session (true) over the session's database connection, and the connection
	    // is not started because sending does not depend on it.
	    q_conn = AQjmsQueueConnectionFactory.createQueueConnection(db_conn);
	    q_sess = q_conn.createQueueSession(true, 0);

	    jms_queue = (Queue) serv_ctx.getJmsQueue((AQjmsSession) q_sess, 
                                                 prod_opt.getDestinationOwner(),
                                                 prod_opt.getDestinationName());
	    enq_resp.setDestination(((AQjmsDestination) jms_queue).getCompleteName());
	    // The transformation set on the sender applies to every message sent through it in this
	    // call.
	    q_sender = q_sess.createSender(jms_queue);

	    if (prod_opt.getTransformation() != null)
		((AQjmsQueueSender) q_sender).setTransformation(prod_opt.getTransformation());
	    size = xml_msg_list.size();

	    for (i = 0; i < size; i++) {
		jms_msg = (AQjmsMessage) ((AQxmlJmsMessage)
						    xml_msg_list.elementAt(i)).getJmsMessage();

		msg_hdr =  ((AQxmlJmsMessage) (xml_msg_list.elementAt(i))).getHeader ();

		if ((msg_hdr != null) && (msg_hdr.getSenderId () != null))
		{
		    jms_sdr = (AQjmsAgent) convertXmlAgent(msg_hdr.getSenderId(),
						     1);
		    jms_msg.setSenderID (jms_sdr);
		}

		msgProp = ((AQxmlJmsMessage)
			   xml_msg_list.elementAt(i)).getPropertyList();
		if ((msgProp != null) && (msgProp.getReplyTo () != null))
		{
		    jms_rplt = (AQjmsAgent) convertXmlAgent(msgProp.getReplyTo(),
						      1);
		    jms_msg.setJMSReplyTo (jms_rplt);
		}


		q_sender.send(jms_msg, DeliveryMode.PERSISTENT,
			      jms_msg.getJMSPriority (), jms_msg.getJMSExpiration ());

                // For example, a JMS ID "ID:6F2A" is reported as "6F2A".
                String mid = jms_msg.getJMSMessageID();
                if (mid.startsWith("ID:")) {
                    mid = mid.substring(3);
                }
                enq_resp.setMessageId(mid);

	    }

            status_resp =
                    new AQxmlStatusResponse(0);

            enq_resp.setStatusResponse(status_resp);

	    // Closing runs in the order sender, session, connection.
	    q_sender.close();
	    q_sess.close();
	    q_conn.close();
	}
        catch (JMSException jms_ex) {
	  try 
	  {
	    if (q_sess != null) q_sess.close();
	    if (q_conn != null) q_conn.close();
	  } catch (Exception ex) {}
	    serv_ctx.removeJmsQueue(prod_opt.getDestinationOwner(),
                                    prod_opt.getDestinationName());
	    AQxmlDebug.traceEx(3,
			       "AQxmlProcessor.sendJmsMessages",
			       jms_ex);
	    AQxmlError.throwAQEx(406, jms_ex);
	}

	return enq_resp;
    } //sendJmsMessages

    void setServletContext(AQxmlServContext servlet_ctx) {
        serv_ctx = servlet_ctx;
    }

    /**
     * Appends an xml-stylesheet processing instruction to the response document. Whenever a
     * callback context is given, its instruction is used even if it is null, in which case nothing
     * is added. The servlet's instruction is used only when there is no callback context. Errors
     * are traced and leave the document without the instruction.
     */
    static void setStylesheetInResponse (Document resp_doc,
					 AQxmlCallbackContext user_cbk_ctx,
					 String servlet_proc_instr)
    {
      String proc_instr = null;
      ProcessingInstruction pinstr = null;
      try {
	if (user_cbk_ctx != null)
	  proc_instr = user_cbk_ctx.getStyleSheetProcessingInstr ();
	else 
	  if (servlet_proc_instr != null)
	    proc_instr = servlet_proc_instr;
	if (proc_instr != null) {
	  // The instruction's data text is passed through unchanged from the chosen source.
	  pinstr = 
	    resp_doc.createProcessingInstruction("xml-stylesheet", proc_instr);
	  resp_doc.appendChild(pinstr);
	}
      } 
      catch (Exception ex) {
	AQxmlDebug.traceEx(1, 
          "AQxmlProcessor.setStylesheetInResponse-exception: ", ex); 
      }
    }

    void setXmlDriver(AQxmlDriver xml_drv) {
        driver = xml_drv;
    }

    /**
     * Records a propagation batch with status code 2 through
     * dbms_aqjms_internal.aq$_update_prop_stat. It binds the source queue id, database link, batch
     * number and status. A batch number of 0 skips the call entirely, and SQL failures become
     * error 410.
     */
    void updPropStatus(Connection db_conn, int source_qid,
                       String src_dbnm, int batch_num)
                       throws AQxmlException
    {
      OracleCallableStatement update_stmt = null;
        AQxmlDebug.trace(3, "AQxmlProcessor.updPropStatus", "Enter");
      AQxmlDebug.trace(5,
                       "AQxmlProcessor.updPropStatus",
                       "src_Qid: "+source_qid +"  src_Dbnm"+src_dbnm +
                       "batch_num: "+batch_num);
      
      try
      {
        if (batch_num != 0)
        {
          update_stmt = (OracleCallableStatement) db_conn.prepareCall("begin "
              + "dbms_aqjms_internal.aq$_update_prop_stat("
              + "qid=>?, db_link=>?, sequence_number=>?, status_code=>?" + "); end; ");
          // The queue id, batch number and status code are bound explicitly as INTEGERs, and the
          // link as a string.
          update_stmt.setObject(1, new Integer(source_qid), Types.INTEGER);
          update_stmt.setString(2, src_dbnm);
          update_stmt.setObject(3, new Integer(batch_num), Types.INTEGER);
          update_stmt.setObject(4, new Integer(2), Types.INTEGER);
          update_stmt.executeQuery();
            AQxmlDebug.trace(3, "AQxmlProcessor.updPropStatus", "Exit");
        }
        
      } catch (SQLException sql_ex)
      {
        AQxmlDebug.traceEx(3, "AQxmlProcessor.pushMessages-sql_ex", sql_ex);
        AQxmlError.throwAQEx(410, sql_ex);
      } finally
      {
        try
        {
          // The statement is closed in finally, with close errors ignored.
          if (update_stmt != null) update_stmt.close();
        } catch (Exception ee) {}
      }
    }

    /**
     * Writes an error to a writer. An AQxmlException is rendered as a fault document, with the
     * stylesheet instruction when one is given. Any other exception, or a failure while rendering,
     * is written as the text ERROR !!! followed by the exception and its stack trace. If
     * createExceptionResponse returns null, nothing is written for an AQxmlException.
     */
    static void writeErrorMessagetoStream(PrintWriter writer, Exception excp,
                                          AQxmlServContext serv_ctx, AQxmlDriver aqxml_drv,
                                          int fault_code, String xsl_proc_instr) 
    {
      Document responseDoc = null;
      ProcessingInstruction pinstr = null;
      AQxmlDocument excpAQxmlDoc = null;

      AQxmlDebug.trace(3, "AQxmlProcessor.writeErrorMessagetoStream", "entry");
      /* write the exception message utilizing a AQxmlResponse*/
      try {
        if(excp instanceof AQxmlException) {
			excpAQxmlDoc = createExceptionResponse ((AQxmlException)excp, fault_code);

			  responseDoc = new XMLDocument();
              setStylesheetInResponse (responseDoc, null, xsl_proc_instr);
              
              if (excpAQxmlDoc != null)
              {
                // The single fault is wrapped in a one-element array because generateDOMDocument
                // takes a list of responses.
                AQxmlDocument[] retDocs = new AQxmlDocument[1];
                retDocs[0] = excpAQxmlDoc;
                aqxml_drv.generateDOMDocument(retDocs, responseDoc, serv_ctx);
                AQxmlDebug.trace(5, "AQxmlProcessor.writeErrorMessagetoStream",
                                 "print to stream");
                        ((XMLDocument) responseDoc).print(writer);
                      }
        }
        else {
                writer.println("ERROR !!!  "+excp);
                excp.printStackTrace (writer);
        }
      }
      catch (Exception ex) {
              // The plain-text fallback also covers failures part-way through rendering, so some
              // output may already have been written before it.
              writer.println("ERROR !!!  "+excp);
              excp.printStackTrace (writer);
      }
      AQxmlDebug.trace(3, "AQxmlProcessor.writeErrorMessagetoStream", "exit");
    }

}
