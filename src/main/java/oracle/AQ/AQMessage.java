package oracle.AQ;

/**
 * A message of a queue: its properties, its body (raw or object, by the queue's payload type) and,
 * after an enqueue or dequeue, its message id.
 */
public class AQMessage {

  private AQMessageProperty msg_prop = new AQMessageProperty();
  private AQRawPayload raw_payload = null;
  private AQObjectPayload object_payload = null;
  byte[] message_id = null;

  AQMessage(AQRawPayload raw_payload, AQObjectPayload object_payload) {
    this.raw_payload = raw_payload;
    this.object_payload = object_payload;
  }

  /** The body of a message of a RAW queue (null on an object queue). */
  public AQRawPayload getRawPayload() {
    return raw_payload;
  }

  /** The body of a message of an object queue (null on a RAW queue). */
  public AQObjectPayload getObjectPayload() {
    return object_payload;
  }

  public void setMessageProperty(AQMessageProperty msg_prop) {
    this.msg_prop = msg_prop;
  }

  public AQMessageProperty getMessageProperty() {
    return msg_prop;
  }

  public byte[] getMessageId() {
    return message_id;
  }
}
