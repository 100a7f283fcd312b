/*
 * As an AQxmlEnqueueRequest, the session manager takes its destination from the producer options
 * and treats it as an enqueue operation.
 */
package oracle.AQ.xml;

public class AQxmlSendRequest extends AQxmlEnqueueRequest
{
}
