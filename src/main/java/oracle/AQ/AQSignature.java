package oracle.AQ;

import java.sql.SQLException;

/**
 * The signature of a message: the signature value, the canonicalisation, digest and signing
 * algorithms, the signer's certificate and the digest value.
 */
public class AQSignature {

  private String signature;
  private String canalgo;
  private String digalgo;
  private String sigalgo;
  private String certificate;
  private String digval;

  public String getSignature() throws SQLException {
    return signature;
  }

  public void setSignature(String signature) throws SQLException {
    this.signature = signature;
  }

  public String getCanalgo() throws SQLException {
    return canalgo;
  }

  public void setCanalgo(String canalgo) throws SQLException {
    this.canalgo = canalgo;
  }

  public String getDigalgo() throws SQLException {
    return digalgo;
  }

  public void setDigalgo(String digalgo) throws SQLException {
    this.digalgo = digalgo;
  }

  public String getSigalgo() throws SQLException {
    return sigalgo;
  }

  public void setSigalgo(String sigalgo) throws SQLException {
    this.sigalgo = sigalgo;
  }

  public String getCertificate() throws SQLException {
    return certificate;
  }

  public void setCertificate(String certificate) throws SQLException {
    this.certificate = certificate;
  }

  public String getDigval() throws SQLException {
    return digval;
  }

  public void setDigval(String digval) throws SQLException {
    this.digval = digval;
  }
}
