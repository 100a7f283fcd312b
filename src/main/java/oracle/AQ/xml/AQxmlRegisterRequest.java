/*
 * A client request whose register options are created with it and returned by reference.
 */
package oracle.AQ.xml;

public class AQxmlRegisterRequest extends AQxmlClientRequest
{
   AQxmlRegisterOption registerOption = new AQxmlRegisterOption();

   public AQxmlRegisterOption getRegisterOption()
   {
      return registerOption;
   }
}
