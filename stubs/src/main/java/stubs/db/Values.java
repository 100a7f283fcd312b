/* Part of the database stand-in (stands in for the database server and the vendor JDBC driver): how values are
 * stored, handed out and converted for the JDBC getters. */
package stubs.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import oracle.jdbc.util.RepConversion;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;

public final class Values
{
  private Values()
  {
  }

  /** The SQL value of a bound object: ORAData and CustomDatum become their Datum. */
  public static Object datum(Object value, Connection conn) throws SQLException
  {
    if (value instanceof ORAData)
      return ((ORAData) value).toDatum(conn);
    if (value instanceof CustomDatum)
      return ((CustomDatum) value).toDatum((oracle.jdbc.OracleConnection) conn);
    return value;
  }

  /** A deep copy for storing: every LOB becomes a LOB of the database holding a copy of the content; an empty
   *  string becomes NULL, as the database stores it. */
  static Object store(Object value, Connection conn) throws SQLException
  {
    return copy(value, conn, true);
  }

  /** A copy of a stored value to hand out: objects and collections are copied, LOBs stay the stored ones. */
  static Object view(Object value) throws SQLException
  {
    return copy(value, null, false);
  }

  private static Object copy(Object value, Connection conn, boolean store) throws SQLException
  {
    if (store)
      value = datum(value, conn);
    if (store && "".equals(value))
      return null;
    if (value instanceof STRUCT)
    {
      Object[] attributes = ((STRUCT) value).getAttributes().clone();
      for (int i = 0; i < attributes.length; i++)
        attributes[i] = copy(attributes[i], conn, store);
      return new STRUCT(((STRUCT) value).getSQLTypeName(), attributes);
    }
    if (value instanceof ARRAY && ((ARRAY) value).getArray() instanceof Object[])
    {
      Object[] elements = ((Object[]) ((ARRAY) value).getArray()).clone();
      for (int i = 0; i < elements.length; i++)
        elements[i] = copy(elements[i], conn, store);
      return new ARRAY(((ARRAY) value).getDescriptor(), conn, elements);
    }
    if (store && value instanceof CLOB)
      return new CLOB(((CLOB) value).getSubString(1, (int) ((CLOB) value).length()));
    if (store && value instanceof BLOB)
      return new BLOB(((BLOB) value).getBytes(1, (int) ((BLOB) value).length()));
    if (value instanceof byte[])
      return ((byte[]) value).clone();
    return value;
  }

  /** Converts a column or OUT value as the JDBC getter of the given return type does (SQL NULL: 0, false or null). */
  static Object convert(Object value, Class<?> type) throws SQLException
  {
    if (type == Object.class)
      return value;
    if (value instanceof Boolean)
      value = ((Boolean) value) ? 1 : 0;
    try
    {
      if (type == int.class)
        return value == null ? 0 : number(value).intValue();
      if (type == boolean.class)
        return value != null && number(value).intValue() != 0;
      if (value == null)
        return null;
      if (type == String.class)
      {
        if (value instanceof byte[])
          return RepConversion.bArray2String((byte[]) value);
        if (value instanceof CLOB)
          return ((CLOB) value).getSubString(1, (int) ((CLOB) value).length());
        return value.toString();
      }
      if (type == byte[].class && value instanceof BLOB)
        return ((BLOB) value).getBytes(1, (int) ((BLOB) value).length());
      return type.cast(value);
    }
    catch (ClassCastException | NumberFormatException e)
    {
      throw new SQLException("cannot convert " + value.getClass().getName() + " to " + type.getName(), "99999", 17004);
    }
  }

  private static Number number(Object value)
  {
    if (value instanceof Number)
      return (Number) value;
    return new BigDecimal(value.toString().trim());
  }
}
