/*
 * A server response with no members beyond the inherited status response.
 */
package oracle.AQ.xml;

public class StreamsStartCaptureResponse extends AQxmlServerResponse
{
}
