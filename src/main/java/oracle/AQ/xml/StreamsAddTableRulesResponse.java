/*
 * Carries a DML rule name and a DDL rule name as a server response; the two-argument constructor
 * sets both at once, or the setters set them one at a time, and the getters read them back.
 */
package oracle.AQ.xml;

public class StreamsAddTableRulesResponse extends AQxmlServerResponse
{
	String dml_rule_name;
	String ddl_rule_name;

	/**
	 * Leaves both rule names null until the setters are called.
	 */
	public StreamsAddTableRulesResponse()
			throws AQxmlException
	{
	}

	public StreamsAddTableRulesResponse( String dmlRuleName, String ddlRuleName )
			throws AQxmlException
	{
		dml_rule_name = dmlRuleName;
		ddl_rule_name = ddlRuleName;
	}

	public String getDdlRuleName()
	{
		return( ddl_rule_name );
	}

	public String getDmlRuleName()
	{
		return( dml_rule_name );
	}

	public void setDdlRuleName( String ddlRuleName )
	{
		ddl_rule_name = ddlRuleName;
	}

	public void setDmlRuleName( String dmlRuleName )
	{
		dml_rule_name = dmlRuleName;
	}
}
