/* Part of the database stand-in (stands in for the database server): a stored message as seen by a JMS message
 * selector or an AQ dequeue condition; the expressions themselves are parsed and evaluated by artemis-selector.
 * Names: JMSMessageID ('ID:' + hex), JMSCorrelationID, JMSPriority, JMSTimestamp, JMSType and JMSX* (from the JMS
 * header), the header's user properties; for AQ conditions priority, corrid and tab.user_data.<attribute>. */
package stubs.db;

import java.math.BigDecimal;
import java.sql.SQLException;
import oracle.jdbc.util.RepConversion;
import oracle.sql.ARRAY;
import oracle.sql.STRUCT;
import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.selector.filter.BooleanExpression;
import org.apache.activemq.artemis.selector.filter.FilterException;
import org.apache.activemq.artemis.selector.filter.Filterable;
import org.apache.activemq.artemis.selector.impl.SelectorParser;

final class MessageFilter implements Filterable
{
  private static final String USER_DATA = "user_data$";

  private final Database.Message message;
  private final Database database;

  private MessageFilter(Database.Message message, Database database)
  {
    this.message = message;
    this.database = database;
  }

  /** A selector or condition; "tab.user_data.X" becomes the name "user_data$X", which the parser accepts. */
  static BooleanExpression parse(String selector) throws SQLException
  {
    try
    {
      return SelectorParser.parse(selector.replaceAll("(?i)\\btab\\.user_data\\.", "user_data\\$"));
    }
    catch (FilterException | RuntimeException e)
    {
      throw new SQLException("ORA-25441: invalid selector or condition: " + selector, "99999", 25441);
    }
  }

  static boolean matches(BooleanExpression expression, Database.Message message, Database database)
  {
    try
    {
      return expression.matches(new MessageFilter(message, database));
    }
    catch (FilterException e)
    {
      return false;
    }
  }

  public Object getProperty(SimpleString simpleName)
  {
    String name = simpleName.toString();
    switch (name)
    {
      case "JMSMessageID":
        return "ID:" + RepConversion.bArray2String(message.id);
      case "JMSCorrelationID":
        return message.correlation;
      case "JMSPriority":
        return message.priority;
      case "JMSTimestamp":
        return message.enqueueTime.getTime();
      case "JMSType":
        return plain(header(1));
      case "JMSXUserID":
        return plain(header(2));
      case "JMSXAppID":
        return plain(header(3));
      case "JMSXGroupID":
        return plain(header(4));
      case "JMSXGroupSeq":
        return plain(header(5));
      default:
        break;
    }
    if (name.equalsIgnoreCase("priority"))
      return message.priority;
    if (name.equalsIgnoreCase("corrid"))
      return message.correlation;
    if (name.regionMatches(true, 0, USER_DATA, 0, USER_DATA.length()))
      return attribute(name.substring(USER_DATA.length()));
    return userProperty(name);
  }

  /** An attribute of an object payload, by name. */
  private Object attribute(String name)
  {
    if (!(message.payload instanceof STRUCT))
      return null;
    STRUCT payload = (STRUCT) message.payload;
    Database.ObjectType type = database.types.get(payload.getSQLTypeName());
    int i = type == null ? -1 : Database.attributeIndex(type, name);
    return i < 0 ? null : plain(payload.getAttributes()[i]);
  }

  /** Attribute i of the JMS header (the first attribute of every JMS payload type). */
  private Object header(int i)
  {
    if (!(message.payload instanceof STRUCT) || !((STRUCT) message.payload).getSQLTypeName().startsWith("SYS.AQ$_JMS_"))
      return null;
    Object header = ((STRUCT) message.payload).getAttributes()[0];
    return header instanceof STRUCT ? ((STRUCT) header).getAttributes()[i] : null;
  }

  /** A user property of SYS.AQ$_JMS_USERPROPERTY (NAME, TYPE, STR_VALUE, NUM_VALUE, JAVA_TYPE). */
  private Object userProperty(String name)
  {
    Object properties = header(6);
    if (!(properties instanceof ARRAY) || !(((ARRAY) properties).getArray() instanceof Object[]))
      return null;
    for (Object element : (Object[]) ((ARRAY) properties).getArray())
    {
      if (!(element instanceof STRUCT))
        continue;
      Object[] p = ((STRUCT) element).getAttributes();
      if (!name.equals(p[0]))
        continue;
      int javaType = p[4] == null ? 27 : ((Number) p[4]).intValue();
      Number number = (Number) p[3];
      if (javaType == 27 || number == null)
        return p[2];
      switch (javaType)
      {
        case 20:
          return number.intValue() != 0;
        case 24:
          return number.longValue();
        case 25:
          return number.floatValue();
        case 26:
          return number.doubleValue();
        default:
          return number.intValue();
      }
    }
    return null;
  }

  /** Numbers as the evaluator compares them. */
  private static Object plain(Object value)
  {
    if (value instanceof BigDecimal)
      return ((BigDecimal) value).scale() <= 0 ? (Object) ((BigDecimal) value).longValue()
                                               : (Object) ((BigDecimal) value).doubleValue();
    return value;
  }

  public <T> T getBodyAs(Class<T> type)
  {
    return null;
  }

  public Object getLocalConnectionId()
  {
    return null;
  }
}
