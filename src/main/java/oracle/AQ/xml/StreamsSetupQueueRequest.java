/*
 * A DDL request whose five fields are plain strings, all null by default.
 */
package oracle.AQ.xml;

public class StreamsSetupQueueRequest extends AQxmlClientRequest implements AQxmlDDLRequest
{
	String queue_table;
	String storage_clause;
	String queue_name;
	String queue_user;
	String comment;
}
