package oracle.jms;

/**
 * Tells whether a statement parameter exists at a database version.
 */
interface VersionSupport
{
  boolean support(short version);
}
