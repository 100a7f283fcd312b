package oracle.AQ.xml;

/**
 * The flags are written into the call as they are: include_tagged_lcr may stay null, the others
 * have their defaults.
 */
public class StreamsAddTableRulesRequest extends AQxmlClientRequest implements AQxmlDDLRequest
{
	String table_name;
	String streams_type;
	String streams_name;
	String queue_name;
	Boolean include_dml = Boolean.TRUE;
	Boolean include_ddl = Boolean.FALSE;
	Boolean include_tagged_lcr = null;
	String source_db_name;
	Boolean inclusion_rule = Boolean.TRUE;
}
