package oracle.AQ.xml;

/********************************************************************/
/* class AQxmlException                                             */
/* An error of the XML servlet: its number and the exception that   */
/* caused it, if any                                                */
/********************************************************************/
public class AQxmlException extends Exception
{
   int       error_code;
   Exception next_ex;

   AQxmlException(String message, int error_code, Exception next_ex)
   {
      super(message);
      this.error_code = error_code;
      this.next_ex = next_ex;
   }

   public int getErrorCode()
   {
      return error_code;
   }

   /** The exception that caused this one, or null. */
   public Exception getNextException()
   {
      return next_ex;
   }
}
