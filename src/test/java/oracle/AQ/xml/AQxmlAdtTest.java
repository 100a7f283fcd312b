/*
 * Drives the AQ XML servlet through an AQxmlTestServer set up with an in-memory LDAP directory, a
 * recording callback and a stylesheet. Tests post IDAP and SOAP requests and check values pulled
 * from the responses. They cover RAW, XMLType and object messages, and header fields that must not
 * leak between messages of one batch. They also cover notification registration, pushed sequence
 * numbers, type information, LDAP alias resolution and the callback and stylesheet hooks. One
 * directory and one server serve the whole class. One test bypasses the servlet and checks that
 * the processor closes the statements it opens.
 */
package oracle.AQ.xml;

import static oracle.AQ.xml.AQxmlTestServer.IDAP;
import static oracle.AQ.xml.AQxmlTestServer.SOAP;
import static oracle.AQ.xml.AQxmlTestServer.receive;
import static oracle.AQ.xml.AQxmlTestServer.send;
import static oracle.AQ.xml.AQxmlTestServer.value;
import static oracle.AQ.xml.AQxmlTestServer.values;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import oracle.jdbc.OracleConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RAW, XMLType and object messages, registration, push, sequence numbers and type information,
 * and the LDAP aliases, callbacks and stylesheet of the servlet.
 */
public class AQxmlAdtTest {
  static InMemoryDirectoryServer ldap;
  static AQxmlTestServer server;
  /**
   * Static because the server creates the callback from its class name. It is a synchronized
   * Vector the callback appends to and the callback test compares.
   */
  static final List<String> events = new Vector<String>();

  /** Records each operation it sees. */
  public static class RecordingCallback implements AQxmlCallback {
    public void beforeAQOperation(HttpServletRequest request, HttpServletResponse response,
        AQxmlCallbackContext ctx) throws Exception {
      // Records the request's root element name and whether the database connection has the XA
      // flag set.
      events.add("before " + ctx.getRequestDocument().getDocumentElement().getLocalName()
          + " xa=" + ((OracleConnection) ctx.getDBConnection()).getUsingXAFlag());
    }

    public void afterAQOperation(HttpServletRequest request, HttpServletResponse response,
        AQxmlCallbackContext ctx) {
      // Records the class name of the response object the servlet built.
      events.add("after " + ctx.getServerResponseDoc().getClass().getSimpleName());
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=aq");
    // Schema checking is turned off, so entries can carry the orclDBAQ attributes with only
    // objectClass top.
    config.setSchema(null);
    ldap = new InMemoryDirectoryServer(config);
    ldap.add("dn: dc=aq", "objectClass: domain", "dc: aq");
    // RAWALIAS points at the RAWQUEUE entry, which names queue RAW_Q of JMSUSER; the alias test
    // sends and receives through it.
    ldap.add("dn: cn=RAWALIAS,dc=aq", "objectClass: top", "cn: RAWALIAS", "orclDBAQObjType: alias",
        "orclDBAQPointerAttr: cn=RAWQUEUE");
    ldap.add("dn: cn=RAWQUEUE,dc=aq", "objectClass: top", "cn: RAWQUEUE", "orclDBAQObjType: queue",
        "orclDBAQObjOwner: JMSUSER", "orclDBAQObjName: RAW_Q");
    // SENDER is an agent alias whose target entry is named AGT1:addr1:0, and the alias test
    // expects name AGT1 and address addr1 back.
    ldap.add("dn: cn=SENDER,dc=aq", "objectClass: top", "cn: SENDER", "orclDBAQObjType: alias",
        "orclDBAQPointerAttr: cn=AGT1:addr1:0");
    ldap.add("dn: cn=AGT1:addr1:0,dc=aq", "objectClass: top", "cn: AGT1:addr1:0",
        "orclDBAQObjType: agent");
    ldap.startListening();
    // Servlet parameters: the directory URL on the listener's actual port, the callback class name
    // and the stylesheet processing-instruction text.
    server = new AQxmlTestServer("XMLADT", Map.of(
        "ldap_url", "ldap://localhost:" + ldap.getListenPort() + "/dc=aq",
        "callback", RecordingCallback.class.getName(),
        "stylesheet", "type=\"text/xsl\" href=\"aq.xsl\""));
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
    ldap.shutDown(true);
  }

  /**
   * The signature element, when given, sits between the message header and the raw hex payload.
   */
  static String raw(String header, String signature, String hex) {
    return "<rawMessage><messageHeader>" + header + "</messageHeader>" + signature + "<raw>" + hex
        + "</raw></rawMessage>";
  }

  static final String SENDER = "<senderId><name>SND1</name><address>a1</address></senderId>";
  static final String SIGNATURE = "<signature><signature>CAFE</signature><digalgo>SHA1</digalgo></signature>";

  @Test
  public void enqueuesAndReceivesRawWithCorrelationSenderAndSignature() throws Exception {
    AQxmlTestServer.Client client = server.client();
    String resp = client.post(IDAP, send("send", "RAW_Q",
        raw("<correlationID>r1</correlationID>" + SENDER, SIGNATURE, "0102FF"), true));
    assertEquals(1, values(resp, "messageId").length);

    // The receive is filtered by correlation r1, so only the message just sent matches.
    resp = client.post(IDAP, receive("RAW_Q", "<correlation>r1</correlation>", true));
    assertEquals("0102FF", value(resp, "raw"));
    assertEquals("SND1", value(resp, "name"));
    assertEquals("CAFE", value(resp, "signature"));
  }

  @Test
  public void enqueuesAndReceivesXmlTypeAndObjectMessages() throws Exception {
    AQxmlTestServer.Client client = server.client();
    client.post(SOAP, send("send", "XML_Q", "<adtMessage><messageHeader><correlationID>x1</correlationID>"
        + "</messageHeader><body><order><id>7</id></order></body></adtMessage>", true)
        + send("publish", "ADT_T", "<adtMessage><messageHeader><recipientList><agent><name>SUB1</name>"
        + "</agent></recipientList></messageHeader><body><PERSON><NAME>Ann</NAME><AGE>30</AGE></PERSON>"
        + "</body></adtMessage>", true));

    String resp = client.post(SOAP, receive("XML_Q", "<correlation>x1</correlation>", true));
    assertEquals("7", value(resp, "id"));
    resp = client.post(SOAP, receive("ADT_T", "<consumerName>SUB1</consumerName>", true));
    assertEquals("Ann", value(resp, "NAME"));
    assertEquals("30", value(resp, "AGE"));
    resp = client.post(SOAP, receive("ADT_T", "<consumerName>SUB2</consumerName>", true));
    // SUB1 was the only recipient, so SUB2's receive comes back as a SOAP fault whose faultstring
    // is Server Fault.
    assertEquals("Server Fault", value(resp, "faultstring"));
  }

  @Test
  public void carriesNoSenderRecipientsOrSignatureIntoTheNextMessage() throws Exception {
    AQxmlTestServer.Client client = server.client();
    // Two RAW messages in one send: the first has sender, recipient SUB1 and signature, the second
    // has none of them.
    client.post(IDAP, send("send", "RAW_T", raw(SENDER + "<recipientList><agent><name>SUB1</name>"
        + "</agent></recipientList>", SIGNATURE, "01") + raw("", "", "02"), true));

    String resp = client.post(IDAP, receive("RAW_T", "<consumerName>SUB2</consumerName>", true));
    // SUB2 receives only 02, which shows the first message's recipient list was not applied to the
    // second.
    assertArrayEquals(new String[] {"02"}, values(resp, "raw"));
    resp = client.post(IDAP, receive("RAW_T", "<consumerName>SUB1</consumerName><batchSize>2</batchSize>", true));
    assertArrayEquals(new String[] {"01", "02"}, values(resp, "raw"));
    // Splitting on the sender tag and subtracting one counts its occurrences: one sender and one
    // signature across two messages.
    assertEquals(1, resp.split("<senderId>").length - 1);
    assertEquals(1, values(resp, "signature").length);
  }

  @Test
  public void registersNotificationsOnlyWithAConsumerOnMultiConsumerQueues() throws Exception {
    AQxmlTestServer.Client client = server.client();
    String resp = client.post(IDAP, "<registerRequest><registerOption><destinationOwner>JMSUSER"
        + "</destinationOwner><destinationName>RAW_Q</destinationName><url>http://localhost/notify</url>"
        + "</registerOption></registerRequest>");
    // A registration without a consumer name succeeds on the single-consumer RAW_Q with status 0.
    assertEquals("0", value(resp, "status"));
    resp = client.post(IDAP, "<registerRequest><registerOption><destinationOwner>JMSUSER"
        + "</destinationOwner><destinationName>RAW_T</destinationName><url>http://localhost/notify</url>"
        + "</registerOption></registerRequest>");
    // The same registration on multi-consumer RAW_T lacks a consumer and fails with error code
    // 427.
    assertEquals("427", value(resp, "errorCode"));
  }

  @Test
  public void recordsThePushedSequenceNumberAtCommit() throws Exception {
    AQxmlTestServer.Client client = server.client();
    String seq = "<sequenceNumRequest><qid>7</qid><databaseLink>SRC.DB</databaseLink></sequenceNumRequest>";
    client.post(IDAP, "<pushRequest><producerOption><destinationOwner>JMSUSER</destinationOwner>"
        + "<destinationName>RAW_Q</destinationName><sourceQid>7</sourceQid><dbLink>SRC.DB</dbLink>"
        + "<sequenceNumber>42</sequenceNumber></producerOption><messageList>"
        + raw("<correlationID>push1</correlationID>", "", "AA") + "</messageList></pushRequest>");
    // A separate client asks before the push is committed, and the sequence number still reads 0.
    assertEquals("0", value(server.client().post(IDAP, seq), "sequenceNumber"));

    client.post(IDAP, "<commitRequest/>");
    // After the pushing client commits, the recorded sequence number for qid 7 and link SRC.DB is
    // 42.
    assertEquals("42", value(client.post(IDAP, seq), "sequenceNumber"));
    assertEquals("AA", value(client.post(IDAP, receive("RAW_Q", "<correlation>push1</correlation>", true)), "raw"));
  }

  @Test
  public void givesTheTypeInformationOfObjectTypes() throws Exception {
    String resp = server.client().post(IDAP, "<typeInfoRequest><queue>JMSUSER.PERSON</queue></typeInfoRequest>"
        + "<typeInfoRequest><queue>JMSUSER.NOSUCH</queue></typeInfoRequest>");
    String[] codes = values(resp, "resultCode");
    assertEquals("0", codes[0]);
    assertNotEquals("0", codes[1]);
    // Only the existing type yields a toid; the unknown type gets a nonzero result code.
    assertEquals(1, values(resp, "toid").length);
  }

  @Test
  public void typeInfoAndSequenceNumberRequestsCloseTheirStatements() throws Exception {
    String url = "jdbc:oracle:thin:@localhost:1521:XMLADT";
    Connection db = DriverManager.getConnection(url, "XMLUSER", "xmlpw");
    List<Statement> opened = new ArrayList<Statement>();
    // The session context is built without request objects, and the database connection is
    // injected directly.
    AQxmlSessionContext sess_ctx = new AQxmlSessionContext(null, null);
    // The proxy forwards every call to the real connection and records each Statement it returns,
    // so the test can check afterwards that each one was closed.
    sess_ctx.db_conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {Connection.class}, (proxy, method, args) -> {
          Object result = method.invoke(db, args);
          if (result instanceof Statement)
            opened.add((Statement) result);
          return result;
        });
    AQxmlProcessor proc = new AQxmlProcessor(new AQxmlServContext(new AQxmlDataSource(url, "XMLUSER", "xmlpw")));
    AQxmlTypeInfoRequest type = new AQxmlTypeInfoRequest();
    type.queue = "JMSUSER.PERSON";
    proc.getQueueTypeOperation(sess_ctx, type);
    AQxmlSequenceNumRequest seq = new AQxmlSequenceNumRequest();
    seq.databaseLink = "SRC.DB";
    proc.getSequenceNumOperation(sess_ctx, seq);
    // Exactly two statements, one per request, and each one must be closed by the time its
    // operation returns.
    assertEquals(2, opened.size());
    for (Statement s : opened)
      assertTrue(s.isClosed());
    db.close();
  }

  @Test
  public void resolvesDestinationAndAgentAliasesInLdap() throws Exception {
    AQxmlTestServer.Client client = server.client();
    // Both the queue and the sender are given only by alias, and the servlet resolves them in the
    // directory.
    client.post(IDAP, "<sendRequest><producerOption><destinationAlias>RAWALIAS</destinationAlias>"
        + "</producerOption><messageList>" + raw("<correlationID>l1</correlationID><senderId><alias>SENDER"
        + "</alias></senderId>", "", "0B") + "</messageList><autoCommit>true</autoCommit></sendRequest>");

    String resp = client.post(IDAP, "<receiveRequest><consumerOption><destinationAlias>RAWALIAS"
        + "</destinationAlias><correlation>l1</correlation></consumerOption><autoCommit>true</autoCommit>"
        + "</receiveRequest>");
    assertEquals("0B", value(resp, "raw"));
    assertEquals("AGT1", value(resp, "name"));
    assertEquals("addr1", value(resp, "address"));
  }

  @Test
  public void callsTheCallbacksAroundAnOperationAndAddsTheStylesheet() throws Exception {
    // Other tests on the shared server also trigger callbacks, so earlier events are cleared
    // first.
    events.clear();
    String resp = server.client().post(IDAP, send("send", "RAW_Q", raw("", "", "0C"), true));
    // The stylesheet instruction must follow the XML declaration directly and come before the
    // Envelope element.
    assertTrue(resp, resp.contains("?>\n<?xml-stylesheet type=\"text/xsl\" href=\"aq.xsl\"?><Envelope"));
    // Before the operation the callback saw the Envelope root on an XA-flagged connection, and
    // afterwards an AQxmlSendResponse.
    assertEquals(List.of("before Envelope xa=true", "after AQxmlSendResponse"), events);
  }
}
