/*
 * Tests the servlet's streams administration requests. One server on the XMLSTREAMS database is
 * started before the class and stopped after it. Each test posts one or two request elements in an
 * IDAP envelope and reads the statuses, rule names or fault from the response.
 */
package oracle.AQ.xml;

import static oracle.AQ.xml.AQxmlTestServer.IDAP;
import static oracle.AQ.xml.AQxmlTestServer.value;
import static oracle.AQ.xml.AQxmlTestServer.values;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The streams administration requests through the servlet in Jetty. */
public class AQxmlStreamsTest {
  static AQxmlTestServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = new AQxmlTestServer("XMLSTREAMS", Map.of());
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  @Test
  public void setsUpAQueueThatRulesCanUse() throws Exception {
    // Two requests in one envelope: the first sets up STRM_Q, and the second adds table rules on
    // that same queue, so the queue must exist by the time the second request runs.
    String resp = server.client().post(IDAP, "<streamsSetupQueueRequest><queue_table>STRM_QT</queue_table>"
        + "<queue_name>STRM_Q</queue_name><queue_user>XMLUSER</queue_user></streamsSetupQueueRequest>"
        + "<streamsAddTableRulesRequest><table_name>JMSUSER.ORDERS</table_name><streams_type>apply"
        + "</streams_type><streams_name>APPLY2</streams_name><queue_name>STRM_Q</queue_name>"
        + "<include_ddl>true</include_ddl></streamsAddTableRulesRequest>");
    // value returns only the first status, the one from the queue setup.
    assertEquals("0", value(resp, "status"));
    // With include_ddl true, both a DML and a DDL rule name are expected.
    assertNotNull(resp, value(resp, "dml_rule_name"));
    assertNotNull(resp, value(resp, "ddl_rule_name"));
  }

  @Test
  public void addsTablePropagationRules() throws Exception {
    String resp = server.client().post(IDAP, "<streamsAddTablePropagationRulesRequest><table_name>"
        + "JMSUSER.ORDERS</table_name><streams_name>PROP1</streams_name><src_queue_name>JMSUSER.RAW_T"
        + "</src_queue_name><dest_queue_name>JMSUSER.RAW_T@REMOTE</dest_queue_name>"
        + "</streamsAddTablePropagationRulesRequest>");
    assertNotNull(resp, value(resp, "dml_rule_name"));
    // Without include_ddl, only a DML rule is made, and value gives null when no such element
    // exists.
    assertNull(resp, value(resp, "ddl_rule_name"));
  }

  @Test
  public void startsApplyAndCapture() throws Exception {
    String resp = server.client().post(IDAP, "<streamsStartApplyRequest><apply_name>APPLY1</apply_name>"
        + "</streamsStartApplyRequest><streamsStartCaptureRequest><capture_name>CAPTURE1</capture_name>"
        + "</streamsStartCaptureRequest>");
    // One status per request, in request order.
    assertArrayEquals(new String[] {"0", "0"}, values(resp, "status"));
  }

  @Test
  public void faultsOnAnUnknownProcessName() throws Exception {
    String resp = server.client().post(IDAP, "<streamsStartApplyRequest><apply_name>NO_SUCH_APPLY"
        + "</apply_name></streamsStartApplyRequest>");
    // An apply process name the database does not know gives a server fault with this error code.
    assertEquals("Server Fault", value(resp, "faultstring"));
    assertEquals("410", value(resp, "errorCode"));
  }
}
