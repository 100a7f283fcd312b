package oracle.AQ;

/**
 * Options of a dequeue. Dequeue mode: 1 browse, 2 locked, 3 remove (the default). Navigation:
 * 1 first message, 2 next transaction, 3 next message (the default). Visibility: 1 immediate,
 * 2 with the transaction (the default). Wait in seconds: -1 forever (the default), 0 none.
 * The message id, correlation (a LIKE pattern) and condition choose the message.
 */
public class AQDequeueOption {

  String consumer_name = null;
  int dequeue_mode = 3;
  int navigation_mode = 3;
  int visibility = 2;
  int wait_time = -1;
  byte[] message_id = null;
  String correlation = null;
  AQSignature signature = null;
  String transformation = null;
  String condition = null;

  public AQDequeueOption() {
  }

  public void setConsumerName(String consumer_name) {
    this.consumer_name = consumer_name;
  }

  public void setDequeueMode(int dequeue_mode) {
    this.dequeue_mode = dequeue_mode;
  }

  public void setNavigationMode(int navigation_mode) {
    this.navigation_mode = navigation_mode;
  }

  public void setVisibility(int visibility) {
    this.visibility = visibility;
  }

  public void setWaitTime(int wait_time) {
    this.wait_time = wait_time;
  }

  public void setMessageId(byte[] message_id) {
    this.message_id = message_id;
  }

  public void setCorrelation(String correlation) {
    this.correlation = correlation;
  }

  public void setSignature(AQSignature signature) {
    this.signature = signature;
  }

  public void setTransformation(String transformation) {
    this.transformation = transformation;
  }

  public void setCondition(String condition) {
    this.condition = condition;
  }
}
