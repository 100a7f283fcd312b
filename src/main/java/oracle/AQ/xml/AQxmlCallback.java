package oracle.AQ.xml;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A user's hook around each operation of the servlet (see the servlet's "callback" parameter).
 * The context gives the request document, the database connection and, after the operation, its
 * response. What a callback throws is traced and ignored.
 */
public interface AQxmlCallback
{
   void beforeAQOperation(HttpServletRequest request, HttpServletResponse response,
                          AQxmlCallbackContext ctx) throws Exception;

   void afterAQOperation(HttpServletRequest request, HttpServletResponse response,
                         AQxmlCallbackContext ctx) throws Exception;
}
