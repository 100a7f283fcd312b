package oracle.jms;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace output of the provider, written to the java.util.logging logger
 * "oracle.jms". Level 1 is the most important trace, 5 the most detailed.
 */
public class AQjmsOracleDebug
{
  private static final Logger logger = Logger.getLogger("oracle.jms");

  private static Level toLevel(int level)
  {
    return (level <= 1) ? Level.FINE : (level <= 3) ? Level.FINER : Level.FINEST;
  }

  public static void trace(int level, String where, String msg)
  {
    Level lvl = toLevel(level);
    if (logger.isLoggable(lvl))
      logger.logp(lvl, null, where, msg);
  }

  public static void traceEx(int level, String where, Throwable ex)
  {
    Level lvl = toLevel(level);
    if (logger.isLoggable(lvl))
      logger.logp(lvl, null, where, "exception", ex);
  }

  public static void println(String msg)
  {
    logger.finest(msg);
  }
}
