/*
 * Runs the servlet in an embedded Jetty on a free port, behind BASIC authentication on every path,
 * and gives tests a small HTTP client. It also has string builders for envelopes and send or
 * receive requests, and a regex reader for response elements. The constructor starts the server
 * and records the URL, so it must finish before any client posts. Each Client sends the cookie
 * from its last response, so the posts of one client share an HTTP session, while different
 * clients do not.
 */
package oracle.AQ.xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;

/** The servlet in an embedded Jetty with BASIC authentication (the realm file), as web.xml maps it. */
class AQxmlTestServer {
  static final String IDAP = "http://ns.oracle.com/AQ/schemas/envelope";
  static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

  /**
   * Port 0 lets the system choose a free port; the real port is read once the server has started.
   */
  final Server server = new Server(0);
  final String url;

  /** The servlet on the database of the SID, with further init parameters. */
  AQxmlTestServer(String sid, Map<String, String> params) throws Exception {
    ServletContextHandler ctx =
        new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
    ServletHolder holder = ctx.addServlet(AQxmlServlet.class, "/aqxml");
    // Set first so the url, user and password set after it override any entries of the same name.
    holder.setInitParameters(params);
    holder.setInitParameter("url", "jdbc:oracle:thin:@localhost:1521:" + sid);
    holder.setInitParameter("user", "XMLUSER");
    holder.setInitParameter("password", "xmlpw");
    Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "aqxml");
    // Without this the constraint would not require a login.
    constraint.setAuthenticate(true);
    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setPathSpec("/*");
    mapping.setConstraint(constraint);
    ConstraintSecurityHandler security = (ConstraintSecurityHandler) ctx.getSecurityHandler();
    security.addConstraintMapping(mapping);
    security.setAuthenticator(new BasicAuthenticator());
    // The realm file path is relative, so it resolves against the working directory and the tests
    // must run from the project root.
    security.setLoginService(new HashLoginService("AQxml", "src/main/jetty/realm.properties"));
    server.setHandler(ctx);
    server.start();
    // Server(int) makes a single connector, so index 0 is the one whose chosen port the URL needs.
    url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/aqxml";
  }

  void stop() throws Exception {
    server.stop();
  }

  /** A client with its own HTTP session. */
  Client client() {
    return new Client();
  }

  class Client {
    /**
     * Null until a response sets a cookie; then sent with every later post.
     */
    String cookie = null;
    /**
     * Tests may replace this to post without a charset.
     */
    String contentType = "text/xml; charset=UTF-8";

    /** Posts the requests in an envelope of the namespace; gives the response text. */
    String post(String namespace, String requests) throws Exception {
      return postRaw(envelope(namespace, requests));
    }

    String postRaw(String body) throws Exception {
      // A new connection per post, so session continuity comes only from the cookie.
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", contentType);
      // Fixed BASIC credentials, base64 of user:password, which must match an entry in the realm
      // file.
      conn.setRequestProperty("Authorization", "Basic "
          + Base64.getEncoder().encodeToString("aquser:aqpw".getBytes(StandardCharsets.UTF_8)));
      if (cookie != null)
        conn.setRequestProperty("Cookie", cookie);
      try (OutputStream out = conn.getOutputStream()) {
        // The body is always encoded as UTF-8, whatever contentType says.
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
      // Reading a header sends the request. Only the name=value part before the first ';' is kept,
      // and a later Set-Cookie replaces the stored one.
      if (conn.getHeaderField("Set-Cookie") != null)
        cookie = conn.getHeaderField("Set-Cookie").split(";")[0];
      // getInputStream throws IOException for an HTTP error status, so a post only returns text
      // for a success status.
      try (InputStream in = conn.getInputStream()) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        // Decoded as UTF-8 regardless of any charset in the response headers.
        return bytes.toString(StandardCharsets.UTF_8);
      }
    }
  }

  static String envelope(String namespace, String requests) {
    // The prefix e binds the namespace for Envelope and Body only; the request elements inside
    // stay unprefixed.
    return "<e:Envelope xmlns:e=\"" + namespace + "\"><e:Body>" + requests + "</e:Body></e:Envelope>";
  }

  /**
   * kind is "send" or "publish" in these tests, giving sendRequest or publishRequest; messages is
   * raw XML for messageList.
   */
  static String send(String kind, String queue, String messages, boolean autoCommit) {
    return "<" + kind + "Request><producerOption><destinationOwner>JMSUSER</destinationOwner>"
        + "<destinationName>" + queue + "</destinationName></producerOption><messageList>"
        + messages + "</messageList><autoCommit>" + autoCommit + "</autoCommit></" + kind + "Request>";
  }

  /**
   * options is raw XML placed inside consumerOption after destinationName, such as correlation,
   * waitTime or consumerName.
   */
  static String receive(String queue, String options, boolean autoCommit) {
    return "<receiveRequest><consumerOption><destinationOwner>JMSUSER</destinationOwner>"
        + "<destinationName>" + queue + "</destinationName>" + options
        + "</consumerOption><autoCommit>" + autoCommit + "</autoCommit></receiveRequest>";
  }

  /** The texts of the elements of that name, in order. */
  static String[] values(String xml, String element) {
    // Matches the tag alone or followed by a space and attributes, and captures text that has no
    // '<'. For example, "<text>hello</text>" gives "hello", while "<textX>" and elements with
    // child elements are not matched. Entities come back undecoded.
    Matcher m = Pattern.compile("<" + element + "(?: [^>]*)?>([^<]*)</" + element + ">").matcher(xml);
    return m.results().map(r -> r.group(1)).toArray(String[]::new);
  }

  static String value(String xml, String element) {
    String[] all = values(xml, element);
    // Null when the element is absent, which tests check with assertNull.
    return all.length == 0 ? null : all[0];
  }
}
