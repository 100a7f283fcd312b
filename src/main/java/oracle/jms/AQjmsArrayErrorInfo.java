package oracle.jms;

/**
 * One failed message of an array enqueue, the object type SYS.AQ$_JMS_ARRAY_ERROR_INFO
 * (ERROR_POSITION, ERROR_MSG).
 */
public class AQjmsArrayErrorInfo
{
  private int    error_position;
  private String error_msg;

  AQjmsArrayErrorInfo(int error_position, String error_msg)
  {
    this.error_position = error_position;
    this.error_msg = error_msg;
  }

  public int getErrorPosition() { return error_position; }
  public String getErrorMsg() { return error_msg; }
}
