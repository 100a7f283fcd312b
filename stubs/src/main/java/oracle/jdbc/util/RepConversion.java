/* Stand-in for the vendor JDBC driver's oracle.jdbc.util.RepConversion: bytes as hex text. */
package oracle.jdbc.util;

import java.util.HexFormat;

public class RepConversion
{
  /** Upper-case hex, two digits a byte; null gives null. */
  public static String bArray2String(byte[] bytes)
  {
    return bytes == null ? null : HexFormat.of().withUpperCase().formatHex(bytes);
  }
}
