package oracle.AQ;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.STRUCT;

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

  /**
   * The object type SYS.AQ$_SIG_PROP (SIGNATURE, CAN_ALGO, DIGEST_ALGO, SIGN_ALGO); the signature
   * text is stored as its UTF-8 bytes.
   */
  public Datum toDatum(Connection conn) throws SQLException {
    return new STRUCT("SYS.AQ$_SIG_PROP", new Object[] {
                        signature == null ? null : signature.getBytes(StandardCharsets.UTF_8),
                        canalgo, digalgo, sigalgo });
  }
}
