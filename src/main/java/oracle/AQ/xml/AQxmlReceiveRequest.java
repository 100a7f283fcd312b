/*
 * A client request whose consumer options are created with it and returned by reference.
 */
package oracle.AQ.xml;

public class AQxmlReceiveRequest extends AQxmlClientRequest
{
   AQxmlConsumerOption consumerOption = new AQxmlConsumerOption();

   public AQxmlConsumerOption getConsumerOption()
   {
      return consumerOption;
   }
}
