package oracle.jms;

import javax.jms.QueueSender;

/**
 * A queue sender that can apply a transformation to the messages it enqueues.
 */
public interface AQjmsQueueSender extends QueueSender
{
  public void setTransformation(String transfxm);
}
