package oracle.jms;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
    *
    * AQjmsQueueBrowser is an implementation of the JMS `QueueBrowser`: it
    * looks at the messages of a queue without removing them.
   **/
public class AQjmsQueueBrowser extends AQjmsObject implements QueueBrowser
{
  AQjmsSession      jms_sess;
  AQjmsDestination  browse_dest;
  String            selector;

  /**
   * Creates a browser for the given session and queue.
   **/
  AQjmsQueueBrowser(AQjmsSession jms_sess, AQjmsDestination dest,
   String selector)
  throws JMSException
  {
    super("QueueBrowser", jms_sess);
    this.jms_sess    = jms_sess;
    this.browse_dest = dest;
    this.selector    = selector;

    // attach the browser to the session on which it is opened
    jms_sess.attach(this);
  }

  public Queue getQueue() throws JMSException
  {
    checkClosed("getQueue");
    return browse_dest;
  }

  public String getMessageSelector() throws JMSException
  {
    checkClosed("getMessageSelector");
    return selector;
  }

  /**
   * Each enumeration starts at the first message of the queue.
   **/
  public Enumeration getEnumeration() throws JMSException
  {
    checkClosed("getEnumeration");
    return new BrowserEnumeration();
  }

  protected void localClose() throws JMSException
  {
    jms_sess = null;
  }

  /**
   * Browses one message ahead, without waiting.
   **/
  class BrowserEnumeration implements Enumeration
  {
    private Message next      = null;
    private boolean started   = false;
    private boolean exhausted = false;

    public synchronized boolean hasMoreElements()
    {
      if (next == null && !exhausted)
      {
        try
        {
          checkClosed("hasMoreElements");
          next = AQjmsConsumer.dequeue(jms_sess, browse_dest, null, selector,
           AQjmsConsumer.BROWSE,
           (started ? AQjmsConsumer.NEXT_MESSAGE
                    : AQjmsConsumer.FIRST_MESSAGE),
           AQjmsConsumer.NO_WAIT, null, false);
        }
        catch (JMSException e)
        {
          AQjmsOracleDebug.traceEx(3, "AQjmsQueueBrowser.hasMoreElements", e);
          NoSuchElementException nse =
           new NoSuchElementException(e.getMessage());
          nse.initCause(e);
          throw nse;
        }
        started = true;
        exhausted = (next == null);
      }
      return next != null;
    }

    public synchronized Object nextElement()
    {
      if (!hasMoreElements())
        throw new NoSuchElementException();
      Message msg = next;
      next = null;
      return msg;
    }
  }
}
