package oracle.AQ.xml;

/** The converter of the IDAP envelope. */
class AQxmlIdapConverter extends AQxmlGenConverter
{
   String getNamespace()
   {
      return "http://ns.oracle.com/AQ/schemas/envelope";
   }
}
