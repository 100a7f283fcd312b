package oracle.jms;

import javax.jms.JMSException;
import javax.jms.QueueReceiver;

/**
 * The AQ extensions of a JMS QueueReceiver.
 **/
public interface AQjmsQueueReceiver extends QueueReceiver
{
  /**
   * Sets the navigation mode of the following dequeues:
   * 1 first message, 2 next transaction, 3 next message.
   **/
  void setNavigationMode(int mode) throws JMSException;

  /**
   * Sets the transformation applied to the messages received.
   **/
  void setTransformation(String transformation) throws JMSException;
}
