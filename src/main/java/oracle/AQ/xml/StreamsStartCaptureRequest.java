/*
 * A DDL request with a single string field, null by default.
 */
package oracle.AQ.xml;

public class StreamsStartCaptureRequest extends AQxmlClientRequest implements AQxmlDDLRequest
{
	String capture_name;
}
