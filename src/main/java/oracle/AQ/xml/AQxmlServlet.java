package oracle.AQ.xml;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.InitialDirContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/********************************************************************/
/* class AQxmlServlet                                               */
/* Takes queue operations as XML (IDAP or SOAP envelope) in the     */
/* body of a POST and answers them in the same envelope.            */
/* Init parameters: url, user, password (the database), ldap_url    */
/* (optional: the directory of destination and agent aliases),      */
/* callback (optional: an AQxmlCallback class), stylesheet          */
/* (optional: the xml-stylesheet processing instruction of the      */
/* responses). The user's work stays open in the HTTP session until */
/* a commit or rollback request, or the request's autoCommit.       */
/********************************************************************/
public class AQxmlServlet extends HttpServlet
{
   AQxmlServContext serv_ctx = null;
   AQxmlCallback    user_cbk = null;
   String           xsl_proc_instr = null;

   public void init() throws ServletException
   {
      String ldap_url = getInitParameter("ldap_url");
      String cbk_class = getInitParameter("callback");

      try
      {
         serv_ctx = new AQxmlServContext(new AQxmlDataSource(getInitParameter("url"),
                                                             getInitParameter("user"),
                                                             getInitParameter("password")));
         if (ldap_url != null)
         {
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, ldap_url);
            serv_ctx.setLdapContext(new InitialDirContext(env));
         }
         if (cbk_class != null)
            user_cbk = (AQxmlCallback) Class.forName(cbk_class).getConstructor().newInstance();
         xsl_proc_instr = getInitParameter("stylesheet");
      }
      catch (Exception ex)
      {
         AQxmlDebug.traceEx(1, "AQxmlServlet.init", ex);
         throw new ServletException(ex);
      }
   }

   protected void doPost(HttpServletRequest request, HttpServletResponse response)
             throws IOException
   {
      AQxmlDriver driver = new AQxmlDriver();
      HttpSession http_sess = request.getSession(true);

      response.setCharacterEncoding("UTF-8");
      try
      {
         AQxmlProcessor proc = new AQxmlProcessor(serv_ctx);
         proc.setXmlDriver(driver);
         if (http_sess.getAttribute("AQxmlSessionContext") == null)
         {
            http_sess.setMaxInactiveInterval(serv_ctx.getMaxInactiveTime());
            http_sess.setAttribute("AQxmlSessionContext",
                                   new AQxmlSessionContext(
                                      new AQxmlAuthContext(request.getRemoteUser()), proc));
         }
         proc.processMessage(request, response, user_cbk, xsl_proc_instr);
      }
      catch (AQxmlException aqxml_ex)
      {
         response.setContentType("text/xml");
         AQxmlProcessor.writeErrorMessagetoStream(response.getWriter(), aqxml_ex, serv_ctx,
                                                  driver, 110, xsl_proc_instr);
      }
   }
}
