/*
 * An enqueue request with no fields or methods beyond AQxmlEnqueueRequest.
 */
package oracle.AQ.xml;

public class AQxmlPublishRequest extends AQxmlEnqueueRequest
{
}
