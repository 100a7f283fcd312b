package oracle.jms;

import oracle.AQ.AQSignature;
import oracle.sql.ORAData;

/**
 * A message signature as the object type SYS.AQ$_SIG_PROP (AQSignature.toDatum).
 */
public class AQjmsSignature extends AQSignature implements ORAData
{
}
