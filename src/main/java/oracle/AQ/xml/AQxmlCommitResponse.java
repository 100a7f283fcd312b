/*
 * An empty response, written as the element commitResponse in the access namespace.
 */
package oracle.AQ.xml;

public class AQxmlCommitResponse extends AQxmlServerResponse
{
}
