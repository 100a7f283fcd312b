package oracle.AQ;

/**
 * A queue handle of an AQ session.
 */
public interface AQQueue {

  /** Releases the handle; the session's connection stays as it is. */
  void close();
}
