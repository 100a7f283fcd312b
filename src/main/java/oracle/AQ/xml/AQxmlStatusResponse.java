package oracle.AQ.xml;

/** The status of an operation: 0 success, -1 failure with an error code and message. */
public class AQxmlStatusResponse
{
   int    status;
   int    errorCode;
   String errorMessage;

   public AQxmlStatusResponse(int status)
   {
      this.status = status;
   }

   public AQxmlStatusResponse(int status, int errorCode, String errorMessage)
   {
      this.status = status;
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
   }

   public void setErrorCode(int errorCode)
   {
      this.errorCode = errorCode;
   }

   public void setErrorMessage(String errorMessage)
   {
      this.errorMessage = errorMessage;
   }
}
