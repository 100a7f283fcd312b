/*
 * Checks that a failed commit on an XA session reports its text in the current default locale, and
 * that the Dutch and Swedish message bundles match the English one. The first test reads each text
 * through commitError after changing Locale.getDefault, and puts the saved locale back in finally.
 * The second test compares the bundles' key sets and, for each key, its set of numbered
 * placeholders.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.TransactionInProgressException;
import javax.jms.XAConnection;
import javax.jms.XASession;

import oracle.jdbc.pool.OracleDataSource;

import org.junit.Test;

/**
 * The same error gives its text in the user's locale: English,
 * Dutch or Swedish.
 */
public class JmsErrorMessagesTest
{
  /**
   * Returns the text of the TransactionInProgressException that commit must throw. If commit
   * returns normally, fail throws an AssertionError, which this catch does not take, so the final
   * null is there only for the compiler.
   */
  private static String commitError(XASession xs) throws Exception
  {
    try
    {
      xs.commit();
      fail("commit on an XA session");
    }
    catch (TransactionInProgressException e)
    {
      return e.getMessage();
    }
    return null;
  }

  @Test
  public void theSameErrorInEnglishDutchAndSwedish() throws Exception
  {
    OracleDataSource ds = new OracleDataSource();
    ds.setURL("jdbc:oracle:thin:@localhost:1521:ERRTEST");
    XAConnection conn = AQjmsFactory.getXATopicConnectionFactory(ds, null)
                        .createXAConnection("JMSUSER", "jmspw");
    Locale saved = Locale.getDefault();
    try
    {
      XASession xs = conn.createXASession();
      // One session serves all three calls, so each expected text can only come from the locale
      // set just before that commit.
      Locale.setDefault(Locale.ENGLISH);
      assertEquals("Invalid attempt to call method commit on an XASession", commitError(xs));
      Locale.setDefault(new Locale("nl"));
      assertEquals("Ongeldige poging om methode commit aan te roepen op een XASession",
                   commitError(xs));
      Locale.setDefault(new Locale("sv"));
      assertEquals("Ogiltigt f\u00f6rs\u00f6k att anropa metoden commit f\u00f6r en XASession.",
                   commitError(xs));
    }
    finally
    {
      // The default locale is JVM-wide, so restoring it keeps later tests from running in Swedish.
      Locale.setDefault(saved);
      conn.close();
    }
  }

  /**
   * Collects the distinct single-digit placeholders of one bundle value. The pattern matches {0}
   * to {9} but not {10}, and the TreeSet drops order and repeats, so "{1} of {0} and {0}" gives
   * [{0}, {1}].
   */
  private static TreeSet<String> placeholders(ResourceBundle b, String key)
  {
    TreeSet<String> found = new TreeSet<String>();
    Matcher m = Pattern.compile("\\{\\d\\}").matcher(b.getString(key));
    while (m.find())
      found.add(m.group());
    return found;
  }

  /** The English bundle has every key of the translations, with the same arguments. */
  @Test
  public void englishBundleHasEveryTranslatedKey()
  {
    ResourceBundle en = new AQjmsMessages();
    ResourceBundle[] translations = { new AQjmsMessages_nl(), new AQjmsMessages_sv() };
    for (ResourceBundle t : translations)
    {
      // The key sets must be equal, so a key missing from either side fails, not only one missing
      // from English.
      assertEquals(t.keySet(), en.keySet());
      for (String key : t.keySet())
        assertEquals(key, placeholders(t, key), placeholders(en, key));
    }
  }
}
