/*
 * A client request with no fields or methods beyond AQxmlClientRequest.
 */
package oracle.AQ.xml;

public class AQxmlRollbackRequest extends AQxmlClientRequest
{
}
