package oracle.AQ.xml;

/** A message of a request or response: its header, signature and (in the subclasses) body. */
public abstract class AQxmlMessage
{
   AQxmlMessageHeader messageHeader = new AQxmlMessageHeader();
   AQxmlSignature     signature;

   public AQxmlMessageHeader getHeader()
   {
      return messageHeader;
   }

   public AQxmlSignature getSignature()
   {
      return signature;
   }

   public void setSignature(AQxmlSignature signature)
   {
      this.signature = signature;
   }
}
