/*
 * Works out whether the database connection is inside a global transaction and whether that state
 * has changed since the last check. The constructor looks up a TransactionManager in JNDI once. If
 * one is found, checkForGlobalTxn asks it for the current transaction and spots changes by
 * comparing that transaction's toString with the last one seen. Otherwise it reads the using-XA
 * flag from the OracleConnection. inGlobalTrans returns the cached flag and refreshes it first
 * only when asked to.
 */
package oracle.jms;

import java.sql.Connection;

import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import oracle.jdbc.OracleConnection;

/**
 * Handles the xa related transaction tasks.
 */

class EmulatedXAHandler
{
  private static final String JNDI_TRANS_MANAGER =
      "java:comp/pm/TransactionManager";

  /**
   * Null when the lookup fails or yields another type; this fixes which branch checkForGlobalTxn
   * takes for the handler's whole life.
   */
  private TransactionManager m_tm;
  /**
   * Used only as a change key: the toString of the last transaction seen, or null when none is
   * recorded.
   */
  private String appTxnString = null;
  /**
   * Read only in the fallback branch, where it is cast to OracleConnection.
   */
  private Connection dbConn = null;
  private boolean globalTxnFlag = false;

  /**
   * Constructor
   */
  EmulatedXAHandler(Connection conn) 
  {
    AQjmsOracleDebug.trace(3, 
       "EmulatedXAHandler.constructor", "enter");

    dbConn = conn;

    AQjmsOracleDebug.trace(3, 
       "EmulatedXAHandler.constructor", 
        "looking up the transaction manager object in OC4J.");
    Object tmObject = null;
    try {
      InitialContext ctx = new InitialContext();
      tmObject = ctx.lookup(JNDI_TRANS_MANAGER);
    }
    catch(NamingException ne) {
      // A NamingException is logged and swallowed, so construction still succeeds and the handler
      // falls back to the connection flag.
      AQjmsOracleDebug.traceEx(3,
          "EmulatedXAHandler.constructor", ne);
    }

    if (tmObject != null && tmObject instanceof TransactionManager) 
    {
      AQjmsOracleDebug.trace(3, 
         "EmulatedXAHandler.constructor",
         "Found the transaction manager, we are running inside OC4J container.");
      m_tm = (TransactionManager)tmObject;
    }
    else 
    {
      AQjmsOracleDebug.trace(3, 
         "EmulatedXAHandler.constructor",
         "Can not find the transaction manager, we are NOT running in OC4J container");
    }
      
    AQjmsOracleDebug.trace(3, 
      "EmulatedXAHandler.constructor", "exit"); 
  }

  /*
   *  check for change in global txn state.
   */
  boolean checkForGlobalTxn()
       throws JMSException
  {
     AQjmsOracleDebug.trace(3, 
        "EmulatedXAHandler.checkForGlobalTxn", "entry");

     // True only when the state differs from the previous call. For example, the first call inside
     // transaction T returns true, a second call inside T returns false, and the first call after
     // T ends returns true.
     boolean txnChanged = false;

      if (m_tm != null) 
      {
	Transaction currTrans;
         try {
            currTrans = m_tm.getTransaction();
            if (currTrans == null)
	    {
             AQjmsOracleDebug.trace(3, 
                "EmulatedXAHandler.checkForGlobalTxn",
                "OC4J TM answers NOT IN global txn");
                globalTxnFlag = false;
		// Leaving a transaction counts as a change only if one had been recorded.
		if (appTxnString != null)
		{
                  AQjmsOracleDebug.trace(5, "EmulatedXAHandler.checkForGlobalTxn",
                         "Transaction change: " + appTxnString + " --> null");
                     txnChanged = true;
                     appTxnString = null;
		}

	    }
	    else 
	    {
            AQjmsOracleDebug.trace(3, 
               "EmulatedXAHandler.checkForGlobalTxn",
		"OC4J TM answers IN global txn");
		    globalTxnFlag = true;
		if (appTxnString == null || 
				!appTxnString.equals(currTrans.toString()))
		{
                  AQjmsOracleDebug.trace(5, "EmulatedXAHandler.checkForGlobalTxn",
                         "Transaction change: " + appTxnString + " --> " + 
                            currTrans.toString());
                      txnChanged = true;
                      appTxnString = currTrans.toString();
		}
	     }
           }
              catch(Exception ex) {
              AQjmsOracleDebug.traceEx(3,
                "EmulatedXAHandler.checkForGlobalTxn", ex);
              // Any failure while querying the manager is raised as a JMSException through
              // AQjmsError.
              AQjmsError.throwEx(122, ex);
           }
        }
        else {
           // Without a manager, a change means only that the flag flipped; no transaction identity
           // is tracked.
           boolean newFlag = ((OracleConnection)dbConn).getUsingXAFlag();
           if( newFlag != globalTxnFlag )
           {
              txnChanged = true;
              globalTxnFlag = newFlag;
           }
        }

     return txnChanged;
  }

  boolean inGlobalTrans(boolean reCheck) 
       throws JMSException
  {
    AQjmsOracleDebug.trace(3, 
       "EmulatedXAHandler.inGlobalTrans",
       "entry, reCheck=" + reCheck);

    // The change result is discarded here; only the refreshed flag matters. With reCheck false, a
    // possibly stale cached value is returned.
    if (reCheck)
	   checkForGlobalTxn();

    AQjmsOracleDebug.trace(3, 
       "EmulatedXAHandler.inGlobalTrans", "exit");

   return globalTxnFlag;
  }

}
