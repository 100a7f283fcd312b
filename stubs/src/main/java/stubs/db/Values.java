/* Part of the database stand-in (stands in for the database server and the vendor JDBC driver): how values are
 * stored, handed out and converted for the JDBC getters. */
package stubs.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;

final class Values
{
  private Values()
  {
  }

  /** The SQL value of a bound object: ORAData and CustomDatum become their Datum. */
  static Object datum(Object value, Connection conn) throws SQLException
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
    value = datum(value, conn);
    if ("".equals(value))
      return null;
    if (value instanceof STRUCT)
    {
      Object[] attributes = ((STRUCT) value).getAttributes().clone();
      for (int i = 0; i < attributes.length; i++)
        attributes[i] = store(attributes[i], conn);
      return new STRUCT(((STRUCT) value).getSQLTypeName(), attributes);
    }
    if (value instanceof ARRAY)
    {
      Object elements = ((ARRAY) value).getArray();
      if (elements instanceof Object[])
      {
        Object[] copy = ((Object[]) elements).clone();
        for (int i = 0; i < copy.length; i++)
          copy[i] = store(copy[i], conn);
        elements = copy;
      }
      return new ARRAY(((ARRAY) value).getDescriptor(), conn, elements);
    }
    if (value instanceof CLOB)
      return new CLOB(((CLOB) value).getSubString(1, (int) ((CLOB) value).length()));
    if (value instanceof BLOB)
      return new BLOB(((BLOB) value).getBytes(1, (int) ((BLOB) value).length()));
    if (value instanceof byte[])
      return ((byte[]) value).clone();
    return value;
  }

  /** A copy of a stored value to hand out: objects and collections are copied, LOBs stay the stored ones. */
  static Object view(Object value) throws SQLException
  {
    if (value instanceof STRUCT)
    {
      Object[] attributes = ((STRUCT) value).getAttributes().clone();
      for (int i = 0; i < attributes.length; i++)
        attributes[i] = view(attributes[i]);
      return new STRUCT(((STRUCT) value).getSQLTypeName(), attributes);
    }
    if (value instanceof ARRAY && ((ARRAY) value).getArray() instanceof Object[])
    {
      Object[] copy = ((Object[]) ((ARRAY) value).getArray()).clone();
      for (int i = 0; i < copy.length; i++)
        copy[i] = view(copy[i]);
      return new ARRAY(((ARRAY) value).getDescriptor(), null, copy);
    }
    if (value instanceof byte[])
      return ((byte[]) value).clone();
    return value;
  }

  /** Converts a column or OUT value as the JDBC getter of the given return type does (SQL NULL: 0, false or null). */
  static Object convert(Object value, Class<?> type) throws SQLException
  {
    if (value instanceof Boolean && type != Object.class)
      value = ((Boolean) value) ? 1 : 0;
    if (type == Object.class)
      return value;
    if (value == null)
    {
      if (type == boolean.class)
        return false;
      if (type.isPrimitive())
        return convert(0, type);
      return null;
    }
    try
    {
      if (type == int.class || type == Integer.class)
        return number(value).intValue();
      if (type == long.class || type == Long.class)
        return number(value).longValue();
      if (type == short.class || type == Short.class)
        return number(value).shortValue();
      if (type == byte.class || type == Byte.class)
        return number(value).byteValue();
      if (type == double.class || type == Double.class)
        return number(value).doubleValue();
      if (type == float.class || type == Float.class)
        return number(value).floatValue();
      if (type == boolean.class || type == Boolean.class)
        return number(value).intValue() != 0;
      if (type == BigDecimal.class)
        return new BigDecimal(number(value).toString());
      if (type == String.class)
      {
        if (value instanceof byte[])
          return oracle.jdbc.util.RepConversion.bArray2String((byte[]) value);
        if (value instanceof CLOB)
          return ((CLOB) value).getSubString(1, (int) ((CLOB) value).length());
        return value.toString();
      }
      if (type == byte[].class && value instanceof BLOB)
        return ((BLOB) value).getBytes(1, (int) ((BLOB) value).length());
      if (type == Timestamp.class && value instanceof java.util.Date)
        return new Timestamp(((java.util.Date) value).getTime());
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

  static String hex(byte[] bytes)
  {
    return oracle.jdbc.util.RepConversion.bArray2String(bytes);
  }
}
