package oracle.AQ.xml;

/**
 * The type information of an object type: the result code (0 found), the type id, version and
 * type descriptor (the ids in hex).
 */
public class AQxmlTypeInfoResponse extends AQxmlServerResponse
{
   String queue;
   String resultCode;
   String toid;
   String version;
   String tds;

   public AQxmlTypeInfoResponse(String queue, String resultCode, String toid,
                                String version, String tds)
   {
      this.queue = queue;
      this.resultCode = resultCode;
      this.toid = toid;
      this.version = version;
      this.tds = tds;
   }
}
