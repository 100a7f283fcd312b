package oracle.AQ;

/**
 * An error of the queue API: a message, an error number and, when another exception caused it,
 * that exception.
 */
public class AQException extends Exception {

  private int error_code = 0;
  private Exception next_ex = null;

  public AQException(String message) {
    super(message);
  }

  public AQException(String message, int error_code) {
    super(message);
    this.error_code = error_code;
  }

  public AQException(String message, int error_code, Exception next_ex) {
    super(message, next_ex);
    this.error_code = error_code;
    this.next_ex = next_ex;
  }

  /** The error number (for database errors, the server's error code). */
  public int getErrorCode() {
    return error_code;
  }

  /** The exception that caused this one, or null. */
  public Exception getNextException() {
    return next_ex;
  }
}
