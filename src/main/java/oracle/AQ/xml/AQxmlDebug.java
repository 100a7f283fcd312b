/*
 * Maps the servlet's trace levels onto java.util.logging levels and writes messages, exceptions
 * and errors to one shared logger. Each trace method checks isLoggable first, so nothing is
 * written while that level is off.
 */
package oracle.AQ.xml;

import java.util.logging.Level;
import java.util.logging.Logger;

/********************************************************************/
/* class AQxmlDebug                                                 */
/* Trace output of the XML servlet, written to the java.util.logging*/
/* logger "oracle.AQ.xml". Level 1 is the most important trace, 5   */
/* the most detailed.                                               */
/********************************************************************/
class AQxmlDebug
{
   private static final Logger logger = Logger.getLogger("oracle.AQ.xml");

   private static Level toLevel(int level)
   {
      // Level 1 and below gives FINE, 2 and 3 give FINER, and 4 and above give FINEST; for
      // example, level 3 logs at FINER.
      return (level <= 1) ? Level.FINE : (level <= 3) ? Level.FINER : Level.FINEST;
   }

   static void trace(int level, String where, String msg)
   {
      Level lvl = toLevel(level);
      // logp is given a null source class, so the where text is logged as the source method.
      if (logger.isLoggable(lvl))
         logger.logp(lvl, null, where, msg);
   }

   static void traceEx(int level, String where, Exception ex)
   {
      Level lvl = toLevel(level);
      if (logger.isLoggable(lvl))
         logger.logp(lvl, null, where, "exception", ex);
   }

   static void traceErr(int level, String where, Error err)
   {
      Level lvl = toLevel(level);
      if (logger.isLoggable(lvl))
         logger.logp(lvl, null, where, "error", err);
   }

   static void println(String msg)
   {
      // Always logged at FINEST, so it shows only when the logger allows its most detailed output.
      logger.finest(msg);
   }
}
