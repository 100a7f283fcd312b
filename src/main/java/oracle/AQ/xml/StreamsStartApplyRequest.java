/*
 * A DDL request with a single string field, null by default.
 */
package oracle.AQ.xml;

public class StreamsStartApplyRequest extends AQxmlClientRequest implements AQxmlDDLRequest
{
	String apply_name;
}
