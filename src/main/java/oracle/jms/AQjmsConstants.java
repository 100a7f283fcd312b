package oracle.jms;

/**
 * Settings of the provider.
 */
public class AQjmsConstants
{
  /**
   * Whether XA data sources use the driver's native XA; false, since the
   * thin driver is the default one.
   */
  public static boolean useNativeXA()
  {
    return false;
  }
}
