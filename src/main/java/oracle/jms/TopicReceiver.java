package oracle.jms;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Topic;

/**
 * A TopicReceiver receives the messages of a multi-consumer queue (topic)
 * that are addressed to a named recipient, without a subscription.
 **/
public interface TopicReceiver extends MessageConsumer
{
  /**
   * The topic this receiver receives from.
   **/
  Topic getTopic() throws JMSException;
}
