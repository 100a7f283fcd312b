package oracle.jms;

/**
 * A parameter that exists at the versions that support generic JMS
 * messages.
 */
class GenMsgSupport implements VersionSupport
{
  public boolean support(short version)
  {
    return AQjmsInterOp.hasGenMsgSupport(version);
  }
}
