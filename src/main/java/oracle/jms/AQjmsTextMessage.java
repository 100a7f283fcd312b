package oracle.jms;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.util.RepConversion;
import oracle.sql.CLOB;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * Implements a "Jms Text Message"
 */

public class AQjmsTextMessage extends AQjmsMessage implements TextMessage
{
  /**
   * Message body as a Java string; it stays null until setText or readTextMessageContainer fills
   * it, and getText returns it without touching either container.
   */
  String              text_data;
  /**
   * Text container that populateMessageContainer fills and readTextMessageContainer reads; each
   * constructor gives it the same header as header_ext.
   */
  AQjmsTextMessage_C  text_msg_cont;
  /**
   * populateGenMessageContainer fills it with header, type 0, length and either inline text or a
   * LOB.
   */
  AQjmsGenMessage_C   gen_msg_cont;  // Generic Message.
  /**
   * Temporary CLOB created by one of the populate methods; closeContainer frees it and sets it
   * back to null.
   */
  private CLOB        text_lob = null;

  // Constructors
  public AQjmsTextMessage() throws JMSException
  {
     // Each constructor builds or adopts both containers so that either can be filled later
     // without a null check.
     super (true);
     this.text_data = null;
     try
     {
        this.text_msg_cont = new AQjmsTextMessage_C();
        this.text_msg_cont.setHeader(super.header_ext);

        this.gen_msg_cont = new AQjmsGenMessage_C();
        this.gen_msg_cont.setHeader(super.header_ext);
     }
     catch (SQLException sqle)
     {
       // SQL errors from container setup are wrapped so callers only see a JMSException.
       throw new AQjmsException(sqle);
     }
  }

  /**
   * Copies the base message state through super(msg) but starts with no text; the body is not
   * carried over here.
   */
  AQjmsTextMessage(AQjmsMessage msg) throws JMSException
  {
     super (msg);
     this.text_data = null;

     try
     {
        this.text_msg_cont = new AQjmsTextMessage_C();
        this.text_msg_cont.setHeader(super.header_ext);

        this.gen_msg_cont = new AQjmsGenMessage_C();
        this.gen_msg_cont.setHeader(super.header_ext);
     }
     catch (SQLException sqle)
     {
        throw new AQjmsException(sqle);
     }
  }

  AQjmsTextMessage(AQjmsSession sess) throws JMSException
  {
     super (sess, true);
     this.text_data = null;

     try
     {
        this.text_msg_cont = new AQjmsTextMessage_C();
        this.text_msg_cont.setHeader(super.header_ext);

        this.gen_msg_cont = new AQjmsGenMessage_C();
        this.gen_msg_cont.setHeader(super.header_ext);
     }
     catch (SQLException sqle)
     {
        throw new AQjmsException(sqle);
     }
  }

  /**
   * Builds the message from a stored generic container: its header, length, inline text and LOB
   * are copied into a new text container before the body is read.
   */
  AQjmsTextMessage(AQjmsSession sess, AQjmsGenMessage_C gen_msg_cont) 
                          throws JMSException
  {
     super (sess, true);
     this.text_data = null;

     try
     {
        this.text_msg_cont = new AQjmsTextMessage_C();
        this.text_msg_cont.setHeader(gen_msg_cont.getHeader());
        this.text_msg_cont.setTextLen(gen_msg_cont.getTextLen());
        this.text_msg_cont.setTextVc(gen_msg_cont.getTextVc());
        this.text_msg_cont.setTextLob(gen_msg_cont.getTextLob());
        // header_ext is replaced by the stored header so the message's header matches what was
        // received.
        super.header_ext = gen_msg_cont.getHeader();

        // Store the gen_msg_cont
        this.gen_msg_cont = gen_msg_cont;
        // Must run after the copies above, since it reads length, inline text and LOB from
        // text_msg_cont.
        readTextMessageContainer();
     }
     catch (SQLException sqle)
     {
        throw new AQjmsException(sqle);
     }
  }
  
  /**
   * Adopts the given text container directly, reads the body from it, then mirrors its fields into
   * a fresh generic container so both views hold the same data.
   */
  AQjmsTextMessage(AQjmsSession sess, AQjmsTextMessage_C msg_cont) 
                          throws JMSException
  {
     super (sess, true);
     this.text_data = null;

     try
     {
        this.text_msg_cont = msg_cont;
        super.header_ext = msg_cont.getHeader();

        readTextMessageContainer();
        this.gen_msg_cont = new AQjmsGenMessage_C();
        this.gen_msg_cont.setHeader(this.text_msg_cont.getHeader());
        this.gen_msg_cont.setTextLen(this.text_msg_cont.getTextLen());
        this.gen_msg_cont.setTextVc(this.text_msg_cont.getTextVc());
        this.gen_msg_cont.setTextLob(this.text_msg_cont.getTextLob());
     }
     catch (SQLException sqle)
     {
        throw new AQjmsException(sqle);
     }
  }
  
  /**
   * Description: Clear out a message's body.
   */
  public void clearBody() throws JMSException
  {
     // Drops the text, sets the access mode and makes properties writable, then frees any
     // temporary LOB this message created.
     this.text_data = null;
     setAccessMode(2);
     setPropReadOnly(false);
     closeContainer();
  }

  /**
   *  Description: Clear a message's properties.
   */
  public void clearProperties() throws JMSException
  {
     super.clearProperties();
     try
     {
        // Passes the cleared header to the text container again; the null check skips this while
        // the container is not yet set.
        if (this.text_msg_cont != null)
            this.text_msg_cont.setHeader(super.header_ext);
     }
     catch (SQLException sqle)
     {
        throw new AQjmsException(sqle);
     }
  }

/**
* Close the message container.  All the temp LOBs should be freed.
*/
  protected void closeContainer()
  {
     // Only a LOB created by this object is freed; when text_lob is null the container's LOB is
     // left alone.
     if (this.text_lob != null)
     {
        try
        {
          AQjmsOracleDebug.trace(1, 
             "AQjmsTextMessage.closeContainer",
             "Freeing text LOB"+this.text_lob+", len: "+this.text_lob.length());
          this.text_lob.freeTemporary();
          AQjmsOracleDebug.trace(1, 
             "AQjmsTextMessage.closeContainer",
             "Freeing text LOB 2"+this.text_lob);
          // The container's LOB is freed as well when it is set and is not text_lob itself.
          if (this.text_msg_cont.getTextLob() != null &&
              this.text_msg_cont.getTextLob() != this.text_lob)
             this.text_msg_cont.getTextLob().freeTemporary();
        }
        catch (SQLException sqle)
        {
           // A failed free is only traced, so this method never throws; text_lob is still reset
           // below.
           AQjmsOracleDebug.traceEx(1, 
               "AQjmsTextMessage.closeContainer (LOB Leak!!)", sqle);
        }
     }
     // Resetting makes a second call do nothing and keeps a freed LOB from being freed again.
     this.text_lob = null;
  }

 /*
  * Return the generic message container.
  */
  AQjmsGenMessage_C getGenMessageCont()
  {
    return this.gen_msg_cont;
  }

  /**
   * Returns the message container.
   */
  protected ORAData getMessageCont()
  {
    // Returns the text container as ORAData; populateMessageContainer must run first for it to
    // hold the current text.
    return this.text_msg_cont;
  }

  /**
   * Returns this message's text.
   */
  public String getText() throws JMSException
  {
     return this.text_data;
  }
  
  /**
  * Populates the data in the Generic Message container
  *  - Set the LOB after the write.
  */
  void populateGenMessageContainer(AQjmsSession session) throws JMSException
  {
     String data = null;
     int    text_len = 0;
     CLOB   clob = null;

     AQjmsOracleDebug.trace(4,
                "AQjmsTextMessage.populateGenMessageContainer", "entry");

     try
     {
        this.gen_msg_cont.setHeader(super.header_ext);
        // The message type is set to 0 on every call, whatever was stored before.
        this.gen_msg_cont.setMessageType(new Integer(0));

        data = this.text_data;
        // Null text gives a length of 0 and takes the inline path with a null string.
        if (data != null) text_len = data.length();
        AQjmsOracleDebug.trace(5,
            "AQjmsTextMessage.populateGenMessageContainer",
            "text_len: "+text_len);

        // maxBytes turns the character count into a byte figure; above 4000 the text goes to a
        // LOB. If it returned 3 bytes per character, 1500 characters give 4500 and use a LOB,
        // while 1000 give 3000 and stay inline.
        if (session.maxBytes(text_len) > 4000)
        {
           this.gen_msg_cont.setTextLen(new Integer(text_len));
           this.gen_msg_cont.setTextVc(null);
           
           // Creates an uncached temporary CLOB that lasts for the database session unless
           // closeContainer frees it earlier.
           clob = CLOB.createTemporary((OracleConnection)session.getDBConnection(), false, 
                                 CLOB.DURATION_SESSION);
           // Kept in text_lob so that closeContainer can free it.
           text_lob = clob;
           // LOB offsets start at 1, so the whole text is written from the first character.
           clob.putString(1, data);
           // The LOB is attached only after the write, so the container never holds an empty LOB.
           this.gen_msg_cont.setTextLob(clob);
        }
        else
        {
           // The inline path clears the LOB field so a LOB from an earlier call is not sent as
           // well.
           this.gen_msg_cont.setTextLen(new Integer(text_len));
           this.gen_msg_cont.setTextVc(data);
           this.gen_msg_cont.setTextLob(null);
        }
     }
     catch (SQLException sqle)
     {
        throw new AQjmsException(sqle);
     }

     AQjmsOracleDebug.trace(4,
           "AQjmsTextMessage.populateMessageContainer", "exit");
  }

  /**
  * Populates the data in the Text Message container
  * Uses a LOB when the text needs more than 4000 bytes.
  */
  protected boolean populateMessageContainer(AQjmsSession session, 
                                                  boolean ntab) 
                             throws JMSException, SQLException
  {
     String data = null;
     int    text_len = 0;
     boolean isLobUsed = false;
     int    num_bytes = 0;

     AQjmsOracleDebug.trace(4,
                "AQjmsTextMessage.populateMessageContainer", "entry");

     this.text_msg_cont.setHeader(super.header_ext);
     data = this.text_data;
     if (data != null) text_len = data.length();
     AQjmsOracleDebug.trace(5,
                "AQjmsTextMessage.populateMessageContainer", 
                "text_len: "+text_len);

     // Same 4000-byte rule as populateGenMessageContainer, so both containers choose the same
     // storage for the same text.
     if (session.maxBytes(text_len) > 4000)
     {
        this.text_msg_cont.setTextLen(new Integer(text_len));
        this.text_msg_cont.setTextVc(null);
        // True is returned whenever the text is too long, even when ntab is false; in that case
        // only the length and a null inline text are set, and the LOB field keeps its previous
        // value.
        isLobUsed = true;
        if (ntab)
        {
           long startTime = 0;
           long endTime = 0;
           // The start and end times are used only for the trace lines.
           startTime = System.currentTimeMillis();
           text_lob = CLOB.createTemporary((OracleConnection)session.getDBConnection(), 
                                              false, CLOB.DURATION_SESSION);
           endTime = System.currentTimeMillis();
           AQjmsOracleDebug.trace(1, 
                  "AQjmsTextMessage.populateMessageContainer", 
                  "Created temp CLOB: "+text_lob+", Time: "+ (endTime-startTime) +" msecs");
           startTime = System.currentTimeMillis();
           // putString returns the amount written, which is traced only.
           num_bytes = text_lob.putString(1, data);
           endTime = System.currentTimeMillis();
           AQjmsOracleDebug.trace(1, 
                  "AQjmsTextMessage.populateMessageContainer", 
                  "Wrote: "+num_bytes+" bytes to clob, Time: "+ (endTime-startTime) +" msecs");
           this.text_msg_cont.setTextLob(text_lob);
        }
     }
     else
     {
        this.text_msg_cont.setTextLen(new Integer(text_len));
        this.text_msg_cont.setTextVc(data);
        this.text_msg_cont.setTextLob(null);
     }

     AQjmsOracleDebug.trace(4,
                "AQjmsTextMessage.populateMessageContainer", "exit");
     // The result tells the caller whether the text still has to go through a LOB, for example by
     // write_lob after the row exists.
     return isLobUsed;
  }

  /**
  * Read the data from the Text Message container
  */
  void readTextMessageContainer() throws JMSException
  {
     int    text_len = 0;
     CLOB   clob = null;

     AQjmsOracleDebug.trace(4,
                "AQjmsTextMessage.readTextMessageContainer", "entry");

     try
     {
        text_len = this.text_msg_cont.getTextLen();
        AQjmsOracleDebug.trace(5,
                "AQjmsTextMessage.readTextMessageContainer", 
                "text_len: "+text_len);

        // Inline text wins; the LOB is read only when no inline text was stored.
        text_data = this.text_msg_cont.getTextVc();
        if (text_data == null)
        {
           // Get the LOB
           clob = this.text_msg_cont.getTextLob();
           // When both inline text and LOB are null, text_data stays null. getSubString reads
           // text_len characters starting at the first.
           if (clob != null)
              text_data = clob.getSubString(1, text_len);
        }
     }
     catch (SQLException sqle)
     {
          AQjmsOracleDebug.traceEx(3,
               "AQjmsTextMessage.readTextMessageContainer", sqle);
        // The error is traced before it is wrapped, so the SQL cause shows in the debug log too.
        throw new AQjmsException(sqle);
     }
     AQjmsOracleDebug.trace(4,
                "AQjmsTextMessage.readTextMessageContainer", "exit");
  }

  /**
   * Sets the string containing this message's data.
   */
  public void setText(String string) throws JMSException
  {
    // A read-only body is rejected with error 163; otherwise only text_data changes, and the
    // containers pick it up at the next populate call.
    if (isBodyReadOnly())
       AQjmsError.throwMsgNotWriteableEx(163);
    else
       this.text_data = string;

  }

  /**
  * Selects the stored message row by msgid from the given queue table
  * and writes the text into the CLOB of that row.
  * If is_anydata_dest is true, the CLOB is fetched through
  * aq$_getclob_from_jmsanydata.
  */
  protected void write_lob(AQjmsSession session,
                                  String qtable,
                                  byte[] msgid, 
                                  boolean isGenMessage,
                                  boolean is_anydata_dest)
                                      throws JMSException
  {
     // Text needs more than 4000 bytes: the stored row is found by msgid and the text is written
     // into that row's CLOB. Shorter text leaves the method without any SQL.
     Connection currConn = null;
     String txt = null;
     int    text_len = 0;
     CLOB   clob = null;
     OracleCallableStatement stmt = null;
     String sqlStr = null;

     try
     {
        currConn = session.getDBConnection();

        txt = this.text_data;
        if (txt != null) text_len = txt.length();
        AQjmsOracleDebug.trace(5,
                "AQjmsTextMessage.write_clob", "text_len: "+text_len);

        // A null table name is reported as error 122 before any SQL is built.
        if (qtable == null)
        {
           AQjmsOracleDebug.trace(1,
                   "AQjmsTextMessage.write_lob", 
                   "Internal error - qtable is null");
           AQjmsError.throwEx(122, "qtable is null");
        }

        // Uses the same byte rule as the populate methods, so only rows whose text went to a LOB
        // are written here.
        if (session.maxBytes(text_len) > 4000)
        {
          // Pick the factory matching the stored payload type.
          ORADataFactory fact = null;

          // The factory must match the stored object type, generic or text, or getORAData would
          // map the column to the wrong class.
          if (isGenMessage)
                   fact = AQjmsGenMessage_C.getFactory();
          else
                   fact = AQjmsTextMessage_C.getFactory();

          AQjmsOracleDebug.trace(4,
                 "AQjmsTextMessage.write_lob", 
                 "msg_id: "+RepConversion.bArray2String(msgid));
          AQjmsOracleDebug.trace(5,
                 "AQjmsTextMessage.write_lob", 
                 "is_anydata_dest: "+is_anydata_dest);
          if (is_anydata_dest)
          {
             // For an ANYDATA queue the database function extracts the CLOB from user_data; the
             // msgid is bound as the single parameter.
             sqlStr = "SELECT dbms_aqin.aq$_getclob_from_jmsanydata(user_data) FROM "
                                  + qtable
                                  + " where msgid = ?";
          }
          else
          {
             sqlStr = "SELECT user_data FROM "
                                  + qtable
                                  + " where msgid = ?";
          }

          stmt = (OracleCallableStatement) 
                     currConn.prepareCall(sqlStr);
          stmt.setBytes(1, msgid);
          ResultSet rset = stmt.executeQuery();

          if (rset.next())
          {
             AQjmsOracleDebug.trace(4,
                    "AQjmsTextMessage.write_lob", 
                    "found the msg");
             // The ANYDATA query returns the CLOB itself; otherwise user_data is mapped to a
             // container object and its text LOB is taken.
             if (is_anydata_dest)
                clob = ((OracleResultSet)rset).getCLOB(1);
             else 
             {
                if (isGenMessage)
                {
                   AQjmsGenMessage_C adtRetrieved = (AQjmsGenMessage_C) 
                                   ((OracleResultSet)rset).getORAData(1, fact);
                   clob = adtRetrieved.getTextLob();
                } 
                else 
                {
                   AQjmsTextMessage_C adtRetrieved = (AQjmsTextMessage_C) 
                                   ((OracleResultSet)rset).getORAData(1, fact);
                   clob = adtRetrieved.getTextLob();
                }
             }
          }
          
          // No matching row, or a row without a LOB, leaves clob null; the statement is closed and
          // error 122 is raised.
          if (clob == null)
          {
             AQjmsOracleDebug.trace(1,
                   "AQjmsTextMessage.write_lob", 
                   "Internal error - text_lob is null");
             try{
                     stmt.close();
             }catch(Exception e){ }
             AQjmsError.throwEx(122, "text_lob is null");
          }
          // Writes the full text from offset 1 into the stored LOB, replacing its content from the
          // start.
          clob.putString(1, txt);

          // Close failures are ignored so they cannot hide a write that succeeded.
          try{
                  stmt.close();
          }catch(Exception e){ }
        }
     }
     catch (SQLException sqle)
     {
                // On any SQL error the statement is closed if it was opened, then the error is
                // traced and wrapped.
                try{
                        if(stmt!=null) stmt.close();
                }catch(Exception e){ }
                AQjmsOracleDebug.traceEx(3,
                                "AQjmsTextMessage.write_lob", sqle);
                throw new AQjmsException(sqle);
     }
     AQjmsOracleDebug.trace(4,
                "AQjmsTextMessage.write_lob", "exit");
  }
}
