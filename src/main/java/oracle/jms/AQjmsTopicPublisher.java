package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicPublisher;

/**
 * A topic publisher that can apply a transformation and publish to an explicit recipient list.
 */
public interface AQjmsTopicPublisher extends TopicPublisher
{
  public void setTransformation(String transfxm);

  public void publish(Message message, AQjmsAgent[] recipList) throws JMSException;

  public void publish(Message message, AQjmsAgent[] recipList, int deliveryMode,
                      int priority, long timeToLive) throws JMSException;
}
