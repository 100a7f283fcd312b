/* Stand-in for the vendor JDBC driver's oracle.sql.BLOB: binary LOB content held in memory. A temporary BLOB
 * belongs to the program; a BLOB read from a stored row is the row's own (writing it changes the stored value).
 * Positions are 1-based. */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

public class BLOB extends Datum
{
  private byte[] content;

  /** A LOB of the database with the given content (used by the database stand-in). */
  public BLOB(byte[] content)
  {
    this.content = content.clone();
  }

  public static BLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException
  {
    return new BLOB(new byte[0]);
  }

  public synchronized int putBytes(long pos, byte[] bytes) throws SQLException
  {
    int start = (int) pos - 1;
    if (start < 0)
      throw new SQLException("invalid LOB position " + pos);
    if (content.length < start + bytes.length)
      content = Arrays.copyOf(content, start + bytes.length);
    System.arraycopy(bytes, 0, content, start, bytes.length);
    return bytes.length;
  }

  public synchronized byte[] getBytes(long pos, int length) throws SQLException
  {
    int start = (int) pos - 1;
    if (start < 0 || length < 0)
      throw new SQLException("invalid LOB position " + pos);
    if (start >= content.length)
      return new byte[0];
    return Arrays.copyOfRange(content, start, Math.min(content.length, start + length));
  }

  public synchronized long length() throws SQLException
  {
    return content.length;
  }

  /** Drops the content; the BLOB stays usable (empty). */
  public synchronized void freeTemporary() throws SQLException
  {
    content = new byte[0];
  }
}
