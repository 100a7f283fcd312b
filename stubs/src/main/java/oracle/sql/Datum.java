/* Stand-in for the vendor JDBC driver's oracle.sql.Datum: the base class of SQL values (objects, collections, LOBs). */
package oracle.sql;

public abstract class Datum
{
}
