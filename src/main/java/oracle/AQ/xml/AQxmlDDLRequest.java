package oracle.AQ.xml;

/**
 * Marks the administrative (streams) requests: they run in a database session of their own,
 * apart from the user's open transaction.
 */
public interface AQxmlDDLRequest
{
}
