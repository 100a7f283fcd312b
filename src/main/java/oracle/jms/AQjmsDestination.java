package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 * A JMS destination in the database: a single-consumer queue is a JMS
 * queue, a multi-consumer queue a JMS topic.
 */
public class AQjmsDestination implements Queue, Topic
{
  private String  owner;
  private String  name;
  private String  table_name;
  private String  adt_type;
  private boolean multi_consumer;

  public AQjmsDestination(String owner, String name, String tableName,
                          String adtType, boolean multiConsumer)
  {
    this.owner = owner;
    this.name = name;
    this.table_name = tableName;
    this.adt_type = adtType;
    this.multi_consumer = multiConsumer;
  }

  public boolean isQueue()
  {
    return !multi_consumer;
  }

  public boolean isTopic()
  {
    return multi_consumer;
  }

  /**
   * The name, or null if this is a topic
   */
  public String getQueueName() throws JMSException
  {
    return multi_consumer ? null : name;
  }

  /**
   * The name, or null if this is a queue
   */
  public String getTopicName() throws JMSException
  {
    return multi_consumer ? name : null;
  }

  /**
   * "OWNER.NAME"
   */
  public String getCompleteName()
  {
    return owner + "." + name;
  }

  /**
   * "OWNER.QUEUE_TABLE"
   */
  public String getCompleteTableName()
  {
    return owner + "." + table_name;
  }

  /**
   * The payload type of the queue, e.g. SYS.AQ$_JMS_TEXT_MESSAGE
   */
  public String getAdtType() throws JMSException
  {
    return adt_type;
  }

  public AQjmsDestination cloneDestination() throws JMSException
  {
    return new AQjmsDestination(owner, name, table_name, adt_type,
                                multi_consumer);
  }

  public String toString()
  {
    return getCompleteName();
  }
}
