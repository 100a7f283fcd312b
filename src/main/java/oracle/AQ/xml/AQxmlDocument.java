package oracle.AQ.xml;

/**
 * A request or a response of the XML servlet. Its XML form follows its class and fields (see
 * AQxmlGenConverter).
 */
public abstract class AQxmlDocument
{
}
