package oracle.AQ.xml;

/** The converter of the IDAP envelope. */
class AQxmlIdapConverter extends AQxmlGenConverter
{
   String getNamespace()
   {
      return AQxmlDriver.IDAP_NS;
   }
}
