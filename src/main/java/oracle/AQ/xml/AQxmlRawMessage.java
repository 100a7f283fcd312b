package oracle.AQ.xml;

import oracle.jdbc.util.RepConversion;

/** A message of a RAW queue; the bytes are written in hex. */
public class AQxmlRawMessage extends AQxmlMessage
{
   byte[] raw;

   public byte[] getBytes()
   {
      return raw;
   }

   /** The hex text of the bytes, as message ids are written. */
   public static String bArray2String(byte[] bytes)
   {
      return RepConversion.bArray2String(bytes);
   }
}
