/*
 * Converts between an array of AQjmsArrayErrorInfo and the database collection
 * SYS.AQ$_JMS_ARRAY_ERRORS. toDatum builds one SYS.AQ$_JMS_ARRAY_ERROR_INFO struct per non-null
 * entry and leaves null slots null, and create reverses this so that each index keeps its
 * position.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * The errors of an array enqueue, the collection type SYS.AQ$_JMS_ARRAY_ERRORS: one entry per
 * message position, null where the message was enqueued.
 */
public class AQjmsArrayErrors implements ORAData, ORADataFactory
{
  /**
   * Its errors array is null, so this instance serves only create.
   */
  private static final AQjmsArrayErrors _factory = new AQjmsArrayErrors(null);

  private AQjmsArrayErrorInfo[] errors;

  AQjmsArrayErrors(AQjmsArrayErrorInfo[] errors)
  {
    this.errors = errors;
  }

  public static ORADataFactory getORADataFactory()
  {
    return _factory;
  }

  public AQjmsArrayErrorInfo[] getArray()
  {
    return errors;
  }

  public Datum toDatum(Connection conn) throws SQLException
  {
    STRUCT[] elems = new STRUCT[errors.length];
    for (int i = 0; i < errors.length; i++)
      if (errors[i] != null)
        elems[i] = new STRUCT("SYS.AQ$_JMS_ARRAY_ERROR_INFO", new Object[] {
            Integer.valueOf(errors[i].getErrorPosition()), errors[i].getErrorMsg() });
    return new ARRAY(ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_ARRAY_ERRORS", conn), conn, elems);
  }

  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    if (d == null)
      return null;
    // A null element means the message at that index was enqueued, so its slot stays null in
    // infos.
    Object[] elems = (Object[])((ARRAY)d).getArray();
    AQjmsArrayErrorInfo[] infos = new AQjmsArrayErrorInfo[elems.length];
    for (int i = 0; i < elems.length; i++)
      if (elems[i] != null)
      {
        Object[] attrs = ((STRUCT)elems[i]).getAttributes();
        // Attribute 0 is the NUMBER position, read through Number, and attribute 1 is the message
        // text.
        infos[i] = new AQjmsArrayErrorInfo(((Number)attrs[0]).intValue(), (String)attrs[1]);
      }
    return new AQjmsArrayErrors(infos);
  }
}
