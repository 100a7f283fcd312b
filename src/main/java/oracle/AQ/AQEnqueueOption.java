package oracle.AQ;

/**
 * Options of an enqueue: visibility (1 immediate, 2 with the transaction), the message id
 * the new message is placed before or after, the sequence deviation, and the transformation.
 */
public class AQEnqueueOption {

  int visibility;
  byte[] relative_msgid;
  Integer sequence_deviation;
  String transformation = null;

  public AQEnqueueOption(int visibility, byte[] relative_msgid, Integer sequence_deviation) {
    this.visibility = visibility;
    this.relative_msgid = relative_msgid;
    this.sequence_deviation = sequence_deviation;
  }

  public void setTransformation(String transformation) {
    this.transformation = transformation;
  }
}
