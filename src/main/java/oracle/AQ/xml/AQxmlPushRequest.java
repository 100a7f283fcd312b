package oracle.AQ.xml;

/** Messages pushed by a propagator from a source queue; see AQxmlProducerOption. */
public class AQxmlPushRequest extends AQxmlEnqueueRequest
{
}
