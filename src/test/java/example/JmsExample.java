/*
 * Walks through point-to-point and publish/subscribe messaging on one non-transacted,
 * auto-acknowledged session. It sends a text and a list object to two queues and publishes one
 * text to a topic. It then receives each message with a one-second timeout and prints it. The
 * connection is closed in the finally block whether or not a step fails.
 */
package example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import oracle.jms.AQjmsFactory;
import oracle.jms.AQjmsSession;

/**
 * Sends a text and an object message to queues, publishes to a topic, and
 * receives and prints them, on the stand-in database.
 */
public class JmsExample
{
  public static void main(String[] args) throws Exception
  {
    Properties info = new Properties();
    info.put("user", "JMSUSER");
    info.put("password", "jmspw");
    Connection conn = AQjmsFactory.getQueueConnectionFactory(
      "jdbc:oracle:thin:@localhost:1521:ORCL", info).createConnection();
    try
    {
      Session sess = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
      // JMS delivers nothing to consumers until the connection is started, so this must precede
      // the receive calls.
      conn.start();
      // getQueue and getTopic are provider extensions taking owner and name, which is why the
      // session is cast to AQjmsSession.
      Queue textQueue = ((AQjmsSession) sess).getQueue("JMSUSER", "TEXT_Q");
      Queue objectQueue = ((AQjmsSession) sess).getQueue("JMSUSER", "OBJECT_Q");
      Topic topic = ((AQjmsSession) sess).getTopic("JMSUSER", "TEXT_T");

      sess.createProducer(textQueue).send(sess.createTextMessage("Hello, queue"));
      sess.createProducer(objectQueue).send(sess.createObjectMessage(
        new ArrayList<String>(Arrays.asList("red", "green", "blue"))));
      // The subscriber is created before publishing, because a nondurable topic consumer only gets
      // messages published after it exists.
      MessageConsumer subscriber = sess.createConsumer(topic);
      sess.createProducer(topic).send(sess.createTextMessage("Hello, topic"));

      // receive returns null if nothing arrives within 1000 ms, and the getText call would then
      // throw NullPointerException.
      TextMessage text = (TextMessage) sess.createConsumer(textQueue).receive(1000);
      System.out.println("from TEXT_Q:   " + text.getText());
      ObjectMessage object = (ObjectMessage) sess.createConsumer(objectQueue).receive(1000);
      System.out.println("from OBJECT_Q: " + object.getObject());
      TextMessage published = (TextMessage) subscriber.receive(1000);
      System.out.println("from TEXT_T:   " + published.getText());
    }
    finally
    {
      conn.close();
    }
  }
}
