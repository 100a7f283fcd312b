/*
 * An empty request read from the element commitRequest; its fields are inherited.
 */
package oracle.AQ.xml;

public class AQxmlCommitRequest extends AQxmlClientRequest
{
}
