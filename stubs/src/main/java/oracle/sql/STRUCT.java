/* Stand-in for the vendor JDBC driver's oracle.sql.STRUCT: a value of an object type, i.e. the type name
 * ("SCHEMA.NAME", upper case) and the attribute values in the order the type declares them. */
package oracle.sql;

public class STRUCT extends Datum
{
  private final String sqlTypeName;
  private final Object[] attributes;

  public STRUCT(String sqlTypeName, Object[] attributes)
  {
    this.sqlTypeName = sqlTypeName;
    this.attributes = attributes;
  }

  public String getSQLTypeName()
  {
    return sqlTypeName;
  }

  /** The live attribute array. */
  public Object[] getAttributes()
  {
    return attributes;
  }
}
