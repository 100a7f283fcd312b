package oracle.jms;

/**
 * A parameter that exists from a given database version on.
 */
class NormalVersionSupport implements VersionSupport
{
  private int min_version;

  NormalVersionSupport(int minVersion)
  {
    min_version = minVersion;
  }

  public boolean support(short version)
  {
    return version >= min_version;
  }
}
