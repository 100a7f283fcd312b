package oracle.jms;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.AQ.AQSignature;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;

/**
 * A message signature as the object type SYS.AQ$_SIG_PROP (SIGNATURE, CAN_ALGO, DIGEST_ALGO,
 * SIGN_ALGO); the signature text is stored as its UTF-8 bytes.
 */
public class AQjmsSignature extends AQSignature implements ORAData
{
  public AQjmsSignature()
  {
  }

  public Datum toDatum(Connection conn) throws SQLException
  {
    String sig = getSignature();
    return new STRUCT("SYS.AQ$_SIG_PROP", new Object[] {
        sig == null ? null : sig.getBytes(StandardCharsets.UTF_8),
        getCanalgo(), getDigalgo(), getSigalgo() });
  }
}
