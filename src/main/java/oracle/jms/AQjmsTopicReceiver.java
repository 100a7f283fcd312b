package oracle.jms;

import javax.jms.JMSException;

/**
 * The AQ extensions of a TopicReceiver.
 **/
public interface AQjmsTopicReceiver extends TopicReceiver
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
