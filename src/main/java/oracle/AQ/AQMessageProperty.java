package oracle.AQ;

import java.util.Date;
import java.util.Vector;

/**
 * The properties of a message: set before an enqueue, read after a dequeue. Delay and expiration
 * are in seconds; an expiration of -1 means never. Priority: a lower number is dequeued first.
 */
public class AQMessageProperty {

  String correlation = null;
  AQAgent sender = null;
  Vector recipient_list = null;
  int delay = 0;
  String exception_queue = null;
  int priority = 1;
  int expiration = -1;
  AQSignature signature = null;
  Date enqueue_time = null;
  int attempts = 0;
  int state = 0;

  public AQMessageProperty() {
  }

  public void setCorrelation(String correlation) {
    this.correlation = correlation;
  }

  public String getCorrelation() {
    return correlation;
  }

  public void setSender(AQAgent sender) {
    this.sender = sender;
  }

  public AQAgent getSender() {
    return sender;
  }

  /** The recipients (AQAgent elements) of the message on a multi-consumer queue. */
  public void setRecipientList(Vector recipient_list) {
    this.recipient_list = recipient_list;
  }

  public void setDelay(int delay) {
    this.delay = delay;
  }

  public int getDelay() {
    return delay;
  }

  public void setExceptionQueue(String exception_queue) {
    this.exception_queue = exception_queue;
  }

  public String getExceptionQueue() {
    return exception_queue;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public int getPriority() {
    return priority;
  }

  public void setExpiration(int expiration) {
    this.expiration = expiration;
  }

  public int getExpiration() {
    return expiration;
  }

  public void setSignature(AQSignature signature) {
    this.signature = signature;
  }

  public AQSignature getSignature() {
    return signature;
  }

  /** When the database took the message (set by a dequeue). */
  public Date getEnqueueTime() {
    return enqueue_time;
  }

  /** How many times a dequeue of the message was rolled back (set by a dequeue). */
  public int getAttempts() {
    return attempts;
  }

  /** 0 ready, 1 waiting, 2 processed, 3 expired (set by a dequeue). */
  public int getState() {
    return state;
  }
}
