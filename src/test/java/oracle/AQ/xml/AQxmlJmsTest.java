/*
 * Tests the XML messaging servlet end to end. One embedded server on the XMLJMS database is
 * started before the class and stopped after it. Each test builds request envelopes with the
 * static helpers of AQxmlTestServer, posts them through a client, and checks the response by
 * pulling element texts out with value or values. Each client keeps its own HTTP session cookie,
 * so tests with two clients can check visibility, transactions and locks between sessions. The
 * e-mail test skips HTTP and calls the processor's e-mail entry point with a data source on the
 * same database.
 */
package oracle.AQ.xml;

import static oracle.AQ.xml.AQxmlTestServer.IDAP;
import static oracle.AQ.xml.AQxmlTestServer.SOAP;
import static oracle.AQ.xml.AQxmlTestServer.envelope;
import static oracle.AQ.xml.AQxmlTestServer.receive;
import static oracle.AQ.xml.AQxmlTestServer.send;
import static oracle.AQ.xml.AQxmlTestServer.value;
import static oracle.AQ.xml.AQxmlTestServer.values;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.Map;

import oracle.jdbc.util.RepConversion;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** JMS messages through the servlet in Jetty (sending, receiving, commit and rollback, and faults), and by e-mail. */
public class AQxmlJmsTest {
  /**
   * Same SID as the one given to the server at start, so the e-mail test and the servlet tests
   * reach one database.
   */
  static final String URL = "jdbc:oracle:thin:@localhost:1521:XMLJMS";
  /**
   * Shared by every test in the class and never emptied between them, so many receives filter on a
   * correlation ID that only the same test sends.
   */
  static AQxmlTestServer server;

  @BeforeClass
  public static void start() throws Exception {
    // An empty map adds no init parameters beyond the URL and credentials that the server sets
    // itself.
    server = new AQxmlTestServer("XMLJMS", Map.of());
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /**
   * The header argument is raw XML placed inside messageHeader after correlationID, such as a
   * recipientList or a delay; an empty string adds nothing. Nothing is escaped, so the texts must
   * not contain markup characters.
   */
  static String text(String correlation, String text, String header) {
    return "<jmsTextMessage><messageHeader><correlationID>" + correlation + "</correlationID>" + header
        + "</messageHeader><text>" + text + "</text></jmsTextMessage>";
  }

  @Test
  public void sendsAndReceivesEachBodyType() throws Exception {
    // Serializes a String object and turns its bytes into text with RepConversion; the test later
    // expects the same text back, so the object body must round-trip unchanged.
    ByteArrayOutputStream object = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(object)) {
      out.writeObject("an object");
    }
    String hex = RepConversion.bArray2String(object.toByteArray());
    AQxmlTestServer.Client client = server.client();
    // One envelope carries four auto-committed send requests, one per body type, so the four
    // message IDs come back in a single response.
    String resp = client.post(IDAP, send("send", "TEXT_Q", "<jmsTextMessage><messageHeader>"
        + "<correlationID>c1</correlationID></messageHeader><propertyList><replyTo><name>R1</name>"
        + "</replyTo><type>order</type><properties><item><name>qty</name><type>int</type><value>5"
        + "</value></item></properties></propertyList><text>hello</text></jmsTextMessage>", true)
        + send("send", "BYTES_Q", "<jmsBytesMessage><bytes>0A0B</bytes></jmsBytesMessage>", true)
        + send("send", "MAP_Q", "<jmsMapMessage><map><item><name>k</name><type>long</type>"
            + "<value>7</value></item></map></jmsMapMessage>", true)
        + send("send", "OBJECT_Q", "<jmsObjectMessage><object>" + hex + "</object></jmsObjectMessage>", true));
    assertEquals(4, values(resp, "messageId").length);

    // Receives from all four queues in one request; TEXT_Q is filtered on c1 so only this test's
    // text message is taken.
    resp = client.post(IDAP, receive("TEXT_Q", "<correlation>c1</correlation>", true) + receive("BYTES_Q", "", true)
        + receive("MAP_Q", "", true) + receive("OBJECT_Q", "", true));
    assertEquals("hello", value(resp, "text"));
    assertEquals("c1", value(resp, "correlationID"));
    // value returns the first match. The replyTo name comes before the property item name qty in
    // the text message, so the first name is R1.
    assertEquals("R1", value(resp, "name"));
    // Checked with contains because several type elements appear (order, int, long), and value
    // would only return the first.
    assertTrue(resp.contains("<type>order</type>"));
    assertTrue(resp.contains("<item><name>qty</name><type>int</type><value>5</value></item>"));
    assertEquals("0A0B", value(resp, "bytes"));
    assertTrue(resp.contains("<item><name>k</name><type>long</type><value>7</value></item>"));
    assertEquals(hex, value(resp, "object"));
  }

  @Test
  public void publishesToRecipientsOrToAllSubscribers() throws Exception {
    AQxmlTestServer.Client client = server.client();
    // The first message lists SUB1 as its only recipient; the second has an empty header and goes
    // to every subscriber.
    client.post(SOAP, send("publish", "TEXT_T", text("p1", "to-sub1",
        "<recipientList><agent><name>SUB1</name></agent></recipientList>") + text("p2", "to-all", ""), true));

    String resp = client.post(SOAP, receive("TEXT_T", "<consumerName>SUB2</consumerName><batchSize>5</batchSize>", true));
    // The response envelope uses the request's SOAP namespace as its default namespace.
    assertTrue(resp, resp.contains("<Envelope xmlns=\"" + SOAP + "\"><Body><receiveResponse"));
    // SUB2 is not in the first message's recipient list, so with a batch of 5 it gets only to-all.
    assertArrayEquals(new String[] {"to-all"}, values(resp, "text"));
    resp = client.post(SOAP, receive("TEXT_T", "<consumerName>SUB1</consumerName><batchSize>5</batchSize>", true));
    // SUB1 gets both messages, in publish order.
    assertArrayEquals(new String[] {"to-sub1", "to-all"}, values(resp, "text"));
  }

  @Test
  public void readsANonAsciiBodyPostedWithoutCharset() throws Exception {
    AQxmlTestServer.Client client = server.client();
    // The content type names no charset, but postRaw still encodes the body as UTF-8, so getting
    // the same non-ASCII text back shows the servlet decoded those bytes correctly.
    client.contentType = "text/xml";
    client.post(IDAP, send("send", "TEXT_Q", text("u1", "\u00c5sa \u00fc \u20ac", ""), true));
    assertEquals("\u00c5sa \u00fc \u20ac",
        value(client.post(IDAP, receive("TEXT_Q", "<correlation>u1</correlation>", true)), "text"));
  }

  @Test
  public void browsesLocksSelectsAndWaits() throws Exception {
    // Two clients mean two HTTP sessions, so a's uncommitted work and locks are separate from b's.
    AQxmlTestServer.Client a = server.client();
    AQxmlTestServer.Client b = server.client();
    a.post(IDAP, send("send", "TEXT_Q", text("b1", "one", "") + text("b2", "two", ""), true));

    // These mode options return the first message without removing it, since "one" is received
    // again further down.
    assertEquals("one", value(a.post(IDAP, receive("TEXT_Q",
        "<dequeueMode>1</dequeueMode><navigationMode>1</navigationMode>", true)), "text"));
    // The correlation filter takes the second message out of order.
    assertEquals("two", value(a.post(IDAP, receive("TEXT_Q", "<correlation>b2</correlation>", true)), "text"));
    // Without auto-commit, a's session keeps an open transaction on "one" after this receive.
    assertEquals("one", value(a.post(IDAP, receive("TEXT_Q", "<dequeueMode>2</dequeueMode>", false)), "text"));
    String resp = b.post(IDAP, receive("TEXT_Q", "", true));
    // With "two" consumed and "one" held by a, b's plain receive answers with this error code
    // instead of a message.
    assertEquals("25228", value(resp, "errorCode"));

    // Rolling back a's transaction releases "one", which b can then take.
    a.post(IDAP, "<rollbackRequest/>");
    assertEquals("one", value(b.post(IDAP, receive("TEXT_Q", "<waitTime>1</waitTime>", true)), "text"));
    long start = System.currentTimeMillis();
    // With nothing left, the receive waits its one second and reports status -1. The 900 ms bound
    // leaves some slack below the second asked for.
    resp = b.post(IDAP, receive("TEXT_Q", "<waitTime>1</waitTime>", true));
    assertEquals("-1", value(resp, "status"));
    assertTrue(System.currentTimeMillis() - start >= 900);
  }

  @Test
  public void headerDelayHoldsTheMessageBack() throws Exception {
    AQxmlTestServer.Client client = server.client();
    long start = System.currentTimeMillis();
    // The delay of 2 in the header holds the message back, so the immediate receive finds no text
    // element and value gives null.
    client.post(IDAP, send("send", "TEXT_Q", text("d1", "delayed", "<delay>2</delay>"), true));
    assertNull(value(client.post(IDAP, receive("TEXT_Q", "<correlation>d1</correlation>", true)), "text"));
    // A wait time of 5 outlasts the delay, and the elapsed time of at least 2000 ms shows the
    // message was held about two seconds.
    assertEquals("delayed", value(client.post(IDAP, receive("TEXT_Q",
        "<correlation>d1</correlation><waitTime>5</waitTime>", true)), "text"));
    assertTrue(System.currentTimeMillis() - start >= 2000);
  }

  @Test
  public void commitsAndRollsBackAcrossRequestsOfASession() throws Exception {
    AQxmlTestServer.Client a = server.client();
    AQxmlTestServer.Client b = server.client();
    // With autoCommit false, the message stays invisible to b until a commits. The commit request
    // reaches the same transaction because a's cookie keeps its session.
    a.post(IDAP, send("send", "TEXT_Q", text("t1", "kept", ""), false));
    assertNull(value(b.post(IDAP, receive("TEXT_Q", "<correlation>t1</correlation>", true)), "text"));
    a.post(IDAP, "<commitRequest/>");
    assertEquals("kept", value(b.post(IDAP, receive("TEXT_Q", "<correlation>t1</correlation>", true)), "text"));

    // t2 is rolled back and t3 is auto-committed, so the condition that selects both IDs, with
    // room for 2, returns only "auto".
    a.post(IDAP, send("send", "TEXT_Q", text("t2", "dropped", ""), false));
    a.post(IDAP, "<rollbackRequest/>");
    a.post(IDAP, send("send", "TEXT_Q", text("t3", "auto", ""), true));
    assertArrayEquals(new String[] {"auto"},
        values(b.post(IDAP, receive("TEXT_Q", "<condition>JMSCorrelationID IN ('t2', 't3')</condition>"
            + "<batchSize>2</batchSize>", true)), "text"));
  }

  @Test
  public void answersFaultsForMalformedRequestsAndUnknownQueues() throws Exception {
    AQxmlTestServer.Client client = server.client();
    // The envelope and body are never closed, so the servlet cannot parse the request and answers
    // with a client fault.
    String resp = client.postRaw("<e:Envelope xmlns:e=\"" + IDAP + "\"><e:Body><sendRequest>");
    assertEquals("Client Fault", value(resp, "faultstring"));
    assertEquals("401", value(resp, "errorCode"));

    // An unknown queue gives a server fault in the SOAP form, with its own error code.
    resp = client.post(SOAP, receive("NO_SUCH_Q", "", true));
    assertTrue(resp.contains("<Fault><faultcode>100</faultcode><faultstring>Server Fault</faultstring>"));
    assertEquals("436", value(resp, "errorCode"));
  }

  @Test
  public void servesRequestsByEmail() throws Exception {
    // Same URL and user as the servlet's init parameters.
    AQxmlDataSource data_src = new AQxmlDataSource(URL, "XMLUSER", "xmlpw");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    AQxmlProcessor.processEmailMessage(data_src, "mailer", new StringReader(
        envelope(IDAP, send("send", "TEXT_Q", text("m1", "mailed", ""), true))), out, null);
    assertEquals(1, values(out.toString("UTF-8"), "messageId").length);

    // Reset so the second response is not appended to the first.
    out.reset();
    AQxmlProcessor.processEmailMessage(data_src, "mailer", new StringReader(
        envelope(IDAP, receive("TEXT_Q", "<correlation>m1</correlation>", true))), out, null);
    assertEquals("mailed", value(out.toString("UTF-8"), "text"));
  }
}
