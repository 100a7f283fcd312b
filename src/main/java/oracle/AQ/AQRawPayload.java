package oracle.AQ;

/**
 * The body of a message on a RAW queue.
 */
public class AQRawPayload {

  private byte[] data = null;

  AQRawPayload() {
  }

  AQRawPayload(byte[] data) {
    this.data = data;
  }

  /** Sets the body to the first length bytes of data. */
  public void setStream(byte[] data, int length) {
    this.data = new byte[length];
    System.arraycopy(data, 0, this.data, 0, length);
  }

  public byte[] getBytes() {
    return data;
  }
}
