/*
 * Holds the six signature strings of a message as a plain bean. AQxmlMessage keeps one in a field
 * that may be null. Each getter returns exactly what its matching setter stored, with no checking
 * or conversion.
 */
package oracle.AQ.xml;

/**
 * The signature of a message: the signature value, the canonicalisation, digest and signing
 * algorithms, the signer's certificate and the digest value.
 */
public class AQxmlSignature
{
   /**
    * The fields are package-visible, so code in this package can fill them without the setters.
    */
   String signature;
   String canalgo;
   String digalgo;
   String sigalgo;
   String certificate;
   String digval;

   public String getSignature()
   {
      return signature;
   }

   public void setSignature(String signature)
   {
      this.signature = signature;
   }

   public String getCanalgo()
   {
      return canalgo;
   }

   public void setCanalgo(String canalgo)
   {
      this.canalgo = canalgo;
   }

   public String getDigalgo()
   {
      return digalgo;
   }

   public void setDigalgo(String digalgo)
   {
      this.digalgo = digalgo;
   }

   public String getSigalgo()
   {
      return sigalgo;
   }

   public void setSigalgo(String sigalgo)
   {
      this.sigalgo = sigalgo;
   }

   public String getCertificate()
   {
      return certificate;
   }

   public void setCertificate(String certificate)
   {
      this.certificate = certificate;
   }

   public String getDigval()
   {
      return digval;
   }

   public void setDigval(String digval)
   {
      this.digval = digval;
   }
}
