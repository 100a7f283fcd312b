package oracle.AQ;

/**
 * The body of a message on an object queue: an oracle.sql.STRUCT, an ORAData (such as
 * oracle.xdb.XMLType) or, after a dequeue, what the caller's factory or class made of it.
 */
public class AQObjectPayload {

  private Object data = null;

  AQObjectPayload() {
  }

  AQObjectPayload(Object data) {
    this.data = data;
  }

  public void setPayloadData(Object data) {
    this.data = data;
  }

  public Object getPayloadData() {
    return data;
  }
}
