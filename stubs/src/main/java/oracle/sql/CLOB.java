/* Stand-in for the vendor JDBC driver's oracle.sql.CLOB: character LOB content held in memory. A temporary CLOB
 * belongs to the program; a CLOB read from a stored row is the row's own (writing it changes the stored value).
 * Positions are 1-based. */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class CLOB extends Datum
{
  public static final int DURATION_SESSION = 10;

  private final StringBuilder content;

  /** A LOB of the database with the given content (used by the database stand-in). */
  public CLOB(String content)
  {
    this.content = new StringBuilder(content);
  }

  public static CLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException
  {
    return new CLOB("");
  }

  public synchronized int putString(long pos, String str) throws SQLException
  {
    int start = (int) pos - 1;
    if (start < 0)
      throw new SQLException("invalid LOB position " + pos);
    while (content.length() < start)
      content.append(' ');
    int end = Math.min(content.length(), start + str.length());
    content.replace(start, end, str);
    return str.length();
  }

  public synchronized String getSubString(long pos, int length) throws SQLException
  {
    int start = (int) pos - 1;
    if (start < 0 || length < 0)
      throw new SQLException("invalid LOB position " + pos);
    if (start >= content.length())
      return "";
    return content.substring(start, Math.min(content.length(), start + length));
  }

  public synchronized long length() throws SQLException
  {
    return content.length();
  }

  /** Drops the content; the CLOB stays usable (empty). */
  public synchronized void freeTemporary() throws SQLException
  {
    content.setLength(0);
  }
}
