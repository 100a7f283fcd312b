package oracle.AQ.xml;

/** The converter of the SOAP 1.1 envelope. */
class AQxmlSoapConverter extends AQxmlGenConverter
{
   String getNamespace()
   {
      return "http://schemas.xmlsoap.org/soap/envelope/";
   }
}
