/* Stand-in for the vendor JDBC driver's oracle.jdbc.OracleConnection. getTypeMap() gives a mutable Hashtable. */
package oracle.jdbc;

public interface OracleConnection extends java.sql.Connection
{
  /** True while the connection works inside a global (XA) transaction; local commit and rollback are refused. */
  boolean getUsingXAFlag();

  void setUsingXAFlag(boolean value);
}
