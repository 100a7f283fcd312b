package oracle.AQ;

/**
 * Global settings of the queue API.
 */
public class AQDriverManager {

  static boolean cache_stmt = true;

  /** Whether sessions keep their prepared statements for reuse; false prepares each call anew. */
  public static void setCacheStmtFlag(boolean flag) {
    cache_stmt = flag;
  }
}
