/* Stand-in for the vendor JDBC driver's oracle.jdbc.util.RepConversion: bytes as hex text. */
package oracle.jdbc.util;

public class RepConversion
{
  /** Upper-case hex, two digits a byte; null gives null. */
  public static String bArray2String(byte[] bytes)
  {
    if (bytes == null)
      return null;
    StringBuilder text = new StringBuilder(bytes.length * 2);
    for (byte b : bytes)
      text.append(String.format("%02X", b & 0xff));
    return text.toString();
  }
}
