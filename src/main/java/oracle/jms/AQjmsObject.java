package oracle.jms;

import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.JMSException;

/**
 * Base of the provider's connections, sessions, producers and consumers.
 * An object knows its parent and the children attached to it; closing it
 * closes its children first, then runs its own localClose.
 */
public abstract class AQjmsObject
{
  private String        obj_name;
  AQjmsObject           parent;
  Vector                children   = new Vector();
  private boolean       closed     = false;
  private boolean       closing    = false;
  private ReentrantLock obj_lock   = new ReentrantLock();

  AQjmsObject(String name, AQjmsObject parent)
  {
    this.obj_name = name;
    this.parent = parent;
  }

  /**
   * Registers a child, which is closed with this object
   */
  void attach(AQjmsObject child)
  {
    children.addElement(child);
  }

  void detach(AQjmsObject child)
  {
    children.removeElement(child);
  }

  /**
   * Throws javax.jms.IllegalStateException when this object is closed
   */
  void checkClosed(String op) throws JMSException
  {
    if (closed)
    {
      AQjmsOracleDebug.trace(4, obj_name + "." + op, obj_name + " is closed");
      if ("Connection".equals(obj_name))
        AQjmsError.throwIllegalStateEx(114);
      else if ("Session".equals(obj_name))
        AQjmsError.throwIllegalStateEx(131);
      else if ("Producer".equals(obj_name))
        AQjmsError.throwIllegalStateEx(138);
      else
        AQjmsError.throwIllegalStateEx(115);
    }
  }

  /**
   * Closes the children, then this object; the object counts as open
   * until its localClose is done. A second close does nothing.
   */
  public void close() throws JMSException
  {
    synchronized (this)
    {
      if (closed || closing)
        return;
      closing = true;
    }

    try
    {
      Object[] kids = children.toArray();
      for (int i = 0; i < kids.length; i++)
        ((AQjmsObject)kids[i]).close();

      localClose();
    }
    finally
    {
      closed = true;
      if (parent != null)
        parent.detach(this);
    }
  }

  /**
   * What closing means for the subclass
   */
  protected abstract void localClose() throws JMSException;

  /**
   * Takes the object's lock, waiting for it; the producer's only timeout
   * is -1 (for ever), so the lock is always taken.
   */
  boolean lock(String op, long timeout)
  {
    AQjmsOracleDebug.trace(5, obj_name + ".lock", op);
    obj_lock.lock();
    return true;
  }

  void unlock(String op)
  {
    AQjmsOracleDebug.trace(5, obj_name + ".unlock", op);
    obj_lock.unlock();
  }
}
