package oracle.AQ;

import java.sql.SQLException;

/**
 * An AQException raised by the database: it carries the SQLException's message and error code
 * (25228 when a dequeue finds no message) and gives the SQLException as its next exception.
 */
public class AQOracleSQLException extends AQException {

  public AQOracleSQLException(SQLException sql_ex) {
    super(sql_ex.getMessage(), sql_ex.getErrorCode(), sql_ex);
  }
}
