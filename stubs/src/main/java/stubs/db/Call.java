/* Part of the database stand-in (stands in for the database server's PL/SQL): one parsed anonymous block
 * "begin pkg.proc(args); end;". Arguments are positional or named (name => value); a value is a placeholder ?
 * or a literal pasted into the text: null, true or false. White space around "=>", "," and the parentheses does
 * not matter. A leading "sys." is dropped from the procedure name. */
package stubs.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.sql.STRUCT;

final class Call
{
  private static final Pattern BLOCK =
    Pattern.compile("begin\\s+([\\w$#.]+)\\s*\\((.*)\\)\\s*;\\s*end\\s*;", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern NAMED = Pattern.compile("([\\w$#]+)\\s*=>\\s*(.*)", Pattern.DOTALL);

  final DbConnection connection;
  final Database database;
  final String procedure;
  private final List<String> names = new ArrayList<>();
  /** Placeholder number (1-based) of each argument, 0 for a literal. */
  private final List<Integer> placeholders = new ArrayList<>();
  private final List<Object> literals = new ArrayList<>();
  private final Map<Integer, Object> binds;
  private final Map<Integer, Object> outs;

  private Call(DbConnection connection, String procedure, Map<Integer, Object> binds, Map<Integer, Object> outs)
  {
    this.connection = connection;
    this.database = connection.database;
    this.procedure = procedure;
    this.binds = binds;
    this.outs = outs;
  }

  /** Null when the text is not an anonymous block calling one procedure. */
  static Call parse(String sql, DbConnection connection, Map<Integer, Object> binds, Map<Integer, Object> outs)
    throws SQLException
  {
    Matcher block = BLOCK.matcher(sql.trim());
    if (!block.matches())
      return null;
    String procedure = block.group(1).toLowerCase();
    if (procedure.startsWith("sys."))
      procedure = procedure.substring(4);
    Call call = new Call(connection, procedure, binds, outs);
    int placeholder = 0;
    for (String argument : block.group(2).split(","))
    {
      Matcher named = NAMED.matcher(argument.trim());
      String value = named.matches() ? named.group(2).trim() : argument.trim();
      call.names.add(named.matches() ? named.group(1).toLowerCase() : null);
      call.placeholders.add(value.equals("?") ? ++placeholder : 0);
      call.literals.add(value.equals("?") ? null : literal(value));
    }
    return call;
  }

  private static Object literal(String value) throws SQLException
  {
    if (value.equalsIgnoreCase("null"))
      return null;
    if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
      return Boolean.valueOf(value);
    throw new SQLException("ORA-06550: unsupported argument " + value, "65000", 6550);
  }

  /** Argument index (0-based) for a name or a 1-based position; -1 when absent. */
  private int index(Object key)
  {
    if (key instanceof Integer)
      return (Integer) key <= names.size() ? (Integer) key - 1 : -1;
    return names.indexOf(key);
  }

  /** The value of an argument, by name (named calls) or 1-based position (positional calls); null when absent. */
  Object in(Object key)
  {
    int i = index(key);
    if (i < 0)
      return null;
    return placeholders.get(i) > 0 ? binds.get(placeholders.get(i)) : literals.get(i);
  }

  void out(Object key, Object value)
  {
    int i = index(key);
    if (i >= 0 && placeholders.get(i) > 0)
      outs.put(placeholders.get(i), value);
  }

  String string(Object key) throws SQLException
  {
    return (String) Values.convert(in(key), String.class);
  }

  int integer(Object key, int valueIfNull) throws SQLException
  {
    Object value = in(key);
    return value == null ? valueIfNull : (Integer) Values.convert(value, int.class);
  }

  boolean bool(Object key) throws SQLException
  {
    return (Boolean) Values.convert(in(key), boolean.class);
  }

  byte[] bytes(Object key) throws SQLException
  {
    return (byte[]) Values.convert(in(key), byte[].class);
  }

  /** The NAME of an SYS.AQ$_AGENT argument, upper case; null for SQL NULL. */
  String agentName(Object key) throws SQLException
  {
    Object agent = in(key);
    if (agent instanceof STRUCT)
      agent = ((STRUCT) agent).getAttributes()[0];
    return agent == null ? null : agent.toString().toUpperCase();
  }
}
