package oracle.AQ.xml;

/** Asks for the type information of an object type, named "SCHEMA.NAME". */
public class AQxmlTypeInfoRequest extends AQxmlClientRequest
{
   String queue;

   public String getQueue()
   {
      return queue;
   }
}
