package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * An <CODE>AQjmsObjectMessage</CODE> contains a Serializable Java object
 * as its message body.
 * <P>It inherits from the <CODE>AQjmsMessage</CODE> and adds a body
 * containing a single Java serializable object.
 * <P>It uses the <CODE>Serializable</CODE> interface to serialize and
 * deserialize Java objects.
 * <P>Creating Java Object Messages: <CODE>AQjmsSession</CODE> methods are 
 * provided for creating AQjmsObjectMessages. 
 */

public class AQjmsObjectMessage extends AQjmsMessage 
    implements ObjectMessage
				 {
  // this is used to store the object message container when the message is
  // retrieved from the database.
  AQjmsObjectMessage_C obj_msg_cont;
  // Used to store the generic message container.
  AQjmsGenMessage_C gen_msg_cont;

 //this contains the serializable object;
  Serializable serial_obj;

  // this contains the raw bytes received from the dequeue.
  byte[] bytes_data;

  // for the buffered case, I will hold the temporary blob here.
  // This is used to free the blob later point.
  BLOB bytes_lob = null;
 

  /**
   * A ObjectMessage constructor. It doesn't need any
   * parameter.
   *
   * @exception JMSException general exception
   */

   public AQjmsObjectMessage() 
	throws JMSException {
     super(true);
     
     try {
       serial_obj = null;		
     obj_msg_cont = new AQjmsObjectMessage_C();
     obj_msg_cont.setHeader(header_ext);

     gen_msg_cont = new AQjmsGenMessage_C();
     gen_msg_cont.setHeader(header_ext);
     bytes_data = null;
     
     }
     catch (SQLException oex) {
       AQjmsOracleDebug.traceEx(3, "Constructor", oex);
       throw new AQjmsException(oex);
     }
  }

  /**
   * An internal constructor that builds an object message from
   * another message.
   *
   * @exception JMSException general exception
   */
   AQjmsObjectMessage(AQjmsMessage msg) throws JMSException {
     super(msg);

     try {
       serial_obj = null;		
     obj_msg_cont = new AQjmsObjectMessage_C();
     obj_msg_cont.setHeader(header_ext);

     gen_msg_cont = new AQjmsGenMessage_C();
     gen_msg_cont.setHeader(header_ext);
     bytes_data = null;
     }
     catch (SQLException oex) {
       AQjmsOracleDebug.traceEx(3, "Constructor", oex);
       throw new AQjmsException(oex);
     }

   }
  
  /**
   * This constructor is used to construct the outgoing message.
   */
  AQjmsObjectMessage(AQjmsSession session) 
    throws JMSException {
    super(session, true);

    try {
      serial_obj = null;		
      obj_msg_cont = new AQjmsObjectMessage_C();
      obj_msg_cont.setHeader(header_ext);
      
      gen_msg_cont = new AQjmsGenMessage_C();
      gen_msg_cont.setHeader(header_ext);
      bytes_data = null;
      }
      catch (SQLException oex) {
        AQjmsOracleDebug.traceEx(3, "Constructor", oex);
        throw new AQjmsException(oex);
      }
  }


  /**
   * This constructor is used to construct the user object message
   * container from a generic message container.
   */ 
  AQjmsObjectMessage(AQjmsSession session, AQjmsGenMessage_C gen_message_cont) 
    throws JMSException {
    super(session, true);

    try {
      serial_obj = null;
      // set the header into the container
      obj_msg_cont = new AQjmsObjectMessage_C();
      obj_msg_cont.setHeader(gen_message_cont.getHeader());

      obj_msg_cont.setBytesLen(gen_message_cont.getBytesLen());
      obj_msg_cont.setBytesRaw(gen_message_cont.getBytesRaw());
      obj_msg_cont.setBytesLob(gen_message_cont.getBytesLob());

      // create the header
      header_ext = gen_message_cont.getHeader();
      // get the object from the user object container
      readObjectMessageContainer(false);
      bytes_data = null;
    }
    catch (SQLException oex) {
      AQjmsOracleDebug.traceEx(3, "Constructor w/container", oex);

      throw new AQjmsException(oex);
    }
  }

  /**
   * This constructor is used to construct the user object message
   * container. It uses the given object_msg_cont as this
   * AQjmsObjectMessage's obj_msg_cont and reads the header and
   * the body from it.
   */ 
  AQjmsObjectMessage(AQjmsSession session, AQjmsObjectMessage_C object_msg_cont) 
    throws JMSException {
    super(session, true);

    try {
      serial_obj = null;
      obj_msg_cont = object_msg_cont;

      header_ext = object_msg_cont.getHeader();

      readObjectMessageContainer(false);
      bytes_data = null;
    }
    catch (SQLException oex) {
      AQjmsOracleDebug.traceEx(3, "Constructor w/container", oex);

      throw new AQjmsException(oex);
    }
  }

  /**
   * This constructor is used to construct the user object message
   * container. It uses the given object_msg_cont as this
   * AQjmsObjectMessage's obj_msg_cont and reads the header and
   * the body from it. If xml_receive is true the body is kept
   * as raw bytes.
   */ 
  AQjmsObjectMessage(AQjmsSession session, AQjmsObjectMessage_C object_msg_cont,
    boolean xml_receive)
    throws JMSException {
    super(session, true);

    try {
      serial_obj = null;
      obj_msg_cont = object_msg_cont;
      bytes_data = null;
      header_ext = object_msg_cont.getHeader();

      readObjectMessageContainer(xml_receive);
    }
    catch (SQLException oex) {
      AQjmsOracleDebug.traceEx(3, "Constructor w/container: xml_receive: "+xml_receive, oex);

      throw new AQjmsException(oex);
    }
  }

  /**
   * This constructor is used to construct the user object message
   * container. 
   * If store_bytes is false then
   * - deserialise the bytes_data into the object and store in serial_obj;
   * else
   * - store bytes_data as it is in the bytes_data member. 
   */ 
  AQjmsObjectMessage(AQjmsSession session, byte[] bytes_data_in, 
    boolean store_bytes) 
    throws JMSException {
    super(session, true);

    if(store_bytes) {
      bytes_data = bytes_data_in;
    }
    else {
      serial_obj = convertByteArrayToSerializable(bytes_data_in);
    }
  }

  // Cached class object of AQjmsObjectMessage, used to get its classloader
  // when no thread context classloader is available.
  static Class cachedObjectMessageClass;

  static {
    cachedObjectMessageClass = null;
  }

  static Class classForName(String class_name) {
 
    try {
      return Class.forName(class_name);
    } 
    catch (ClassNotFoundException cnfex) {
      // Report a missing class as NoClassDefFoundError.
      throw new NoClassDefFoundError(cnfex.getMessage());

    }
 
  }
                                                                                

  /**
   * Clear out the message body. Clearing a message's body does not 
   * clear its header values or property entries.
   * <P>If this message body was read-only, calling this method leaves 
   * the message body is in the same state as an empty body in a newly 
   * created message.
   *
   * @exception JMSException internal error due to some system error.
   */

  public void clearBody() throws JMSException {
    serial_obj = null;
    bytes_data = null;

    setAccessMode(2);
    setPropReadOnly(false);
    closeContainer();

  }

  /** 
   * Clear out the message properties.
   * <P>Clearing a message's properties does not clear its body.
   * <P>If this message body was read-only, calling this method leaves
   * the properties in the same state as those in a newly created message.
   *
   * @exception JMSException internal error due to some system error.
   */
  public void clearProperties() throws JMSException {
    super.clearProperties();

    AQjmsOracleDebug.println("ObjectMessage.clearprop-1");
    try {
        if(obj_msg_cont != null) {
        	obj_msg_cont.setHeader(header_ext);
        }

    }
    catch (SQLException se) {
      AQjmsOracleDebug.println("Message.clearprop-ex-2"+se);
      throw new AQjmsException(se);
    }

  }
  
  protected void closeContainer() {
    if (bytes_lob != null) {
      try {
        bytes_lob.freeTemporary();
      }
      catch (SQLException sex) {
        // freeing the temporary blob failed.
        AQjmsOracleDebug.traceEx(1, 
          "AQjmsBytesMessage.closeContainer (LOB Leak!!)", sex);

      }
    }
    bytes_lob = null;
    return ;
  }

  /**
   * This method takes in byte array and converts it
   * into Serializable object.
   *
   */
  static Serializable convertByteArrayToSerializable(byte [] bytes_data_in) 
    throws JMSException {
    Serializable serial_obj_local;
    AQjmsOracleDebug.trace(4,
        "AQjmsObjectMessage.convertByteArrayToSerializable", "entry");

    if(bytes_data_in == null) {
       serial_obj_local = null;
       return null;
    }

    try {
      // do the de-serialisation
      ByteArrayInputStream bais = new ByteArrayInputStream(bytes_data_in);

      // If we have thread context classloader, use it to get the classloader.
      // If we don't have it, use current classloader..
      AQjmsOracleDebug.trace(4,
        "AQjmsObjectMessage.convertByteArrayToSerializable", "Before deserializing object using new class loader object input stream");

      ClassLoader cl = AQjmsReflect.threadReflect.getThreadContextClassLoader();
      if(cl == null)  { 
	if(cachedObjectMessageClass != null) {
	  cl = cachedObjectMessageClass.getClassLoader();
        } else {
	  cachedObjectMessageClass= classForName(
                 "oracle.jms.AQjmsObjectMessage");
  	  cl = cachedObjectMessageClass.getClassLoader();
        }
      } 

      AQjmsObjectInputStream ois =  
          new AQjmsObjectInputStream(bais, cl);

      serial_obj_local = (Serializable)ois.readObject(); 
      AQjmsOracleDebug.trace(4,
        "AQjmsObjectMessage.convertByteArrayToSerializable", "After deserializing object using new class loader object input stream");

      AQjmsOracleDebug.trace(4,
          "AQjmsObjectMessage.convertByteArrayToSerializable", "exit");
      return serial_obj_local;
    } 
    catch (ClassNotFoundException cnfex) {
      AQjmsError.throwEx(109, cnfex.getMessage());

    }
    catch (InvalidClassException icex) {
      AQjmsError.throwEx(109, icex.getMessage());
    } 
    catch (IOException ioex) {
        AQjmsOracleDebug.traceEx(3, "AQjmsObjectMessage.ioexp-2", ioex);
        AQjmsError.throwEx(157, ioex.getMessage());
    }
    
    return null;
  }
  /**
   * This method takes in the serializable object
   * and converts the object into byte array.
   *
   * @exception JMSException general exception
   */
  static byte[] convertSerializableToByteArray(Serializable serial_obj_in) 
    throws JMSException {
    byte[] bytes_data_local;
    AQjmsOracleDebug.trace(4,
        "AQjmsObjectMessage.convertSerializableToByteArray", "entry");

    if(serial_obj_in == null) {
       bytes_data_local = null;
       return null;
    }

    try {
      // do the serialisation
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(serial_obj_in);

      AQjmsOracleDebug.trace(4,
          "AQjmsObjectMessage.convertSerializableToByteArray", "exit");
      bytes_data_local = baos.toByteArray();
      return bytes_data_local;
    } 
    catch (IOException ioex) {
        AQjmsOracleDebug.traceEx(3, "AQjmsObjectMessage.ioexp-1", ioex);

      AQjmsError.throwEx(157, ioex.getMessage());

    }
    return null;
  }

  public byte [] getBytesData()
  {
	return bytes_data;
  }

  
  /**
   * Gets the generic container of the message.
   *
   */
  AQjmsGenMessage_C getGenMessageCont(){
    return gen_msg_cont ;
  }

  /**
   * Retrieves the body of the message as obj_msg_cont.
   *
   * @return	The body of the message.
   */
  protected ORAData getMessageCont() {
    return obj_msg_cont;
  }

  /**
   * Gets the body of the Object message stored in the object member. 
   *
   * @exception JMSException general exception
   * @return the body of the object message.
   */
   public Serializable getObject() throws JMSException {
   return serial_obj;
  }  

  byte[] getSerialObject() throws JMSException {
    Serializable serial_bytes_obj = getObject();
    byte [] bytes_local;
      

    if(bytes_data != null)
      bytes_local = bytes_data;
    else
      bytes_local = convertSerializableToByteArray(serial_bytes_obj);
    
    return bytes_local;
  }

  
  /**
   * This method creates the message container to enqueue
   * the generic message with the java object message type.
   *
   */
  void populateGenMessageContainer(AQjmsSession session) throws JMSException
  {
    byte [] bytes_local = null;
    int bytes_len = 0;
    BLOB bytes_lob = null;
    try
    {
      gen_msg_cont.setHeader(header_ext);
      gen_msg_cont.setMessageType(new Integer(4));
      if(bytes_data == null)
         bytes_local = convertSerializableToByteArray(serial_obj); 
      else
         bytes_local = bytes_data; 

      if (bytes_local != null)
        bytes_len = bytes_local.length;
      gen_msg_cont.setBytesLen(new Integer(bytes_len));

      if(bytes_len > 2000 )
      {
        gen_msg_cont.setBytesRaw(null);
        bytes_lob = BLOB.createTemporary((OracleConnection)session.getDBConnection(),
					 false,10);
        // write the data into the create blob
        bytes_lob.putBytes(1, bytes_local);
        // Perform the re-set of the blob
        gen_msg_cont.setBytesLob(bytes_lob);
      }
      else{
     	gen_msg_cont.setBytesRaw(bytes_local);
	gen_msg_cont.setBytesLob(null);
      
      }
    }
    catch(SQLException se)
    {
      throw new AQjmsException(se);
    }
    
  }

  /**
   * This method is used to create the message container
   * for the user object which is being enqueued.
   *
   */
  protected boolean populateMessageContainer(AQjmsSession session, boolean keep_lob) 
    throws JMSException {
    byte [] bytes_local = null;
    int bytes_len = 0;
    boolean lob_used = false;

    try {
      obj_msg_cont.setHeader(header_ext);

      if(bytes_data == null)
        bytes_local = convertSerializableToByteArray(serial_obj); 
        
      else
        bytes_local = bytes_data; 

      if (bytes_local != null)
        bytes_len = bytes_local.length;

      obj_msg_cont.setBytesLen(new Integer(bytes_len));

      if(bytes_len > 2000 ){
        lob_used = true;

        obj_msg_cont.setBytesRaw(null);

        if(keep_lob) {
        // Use the connection stored in the session object.
        bytes_lob = BLOB.createTemporary((OracleConnection)session.getDBConnection(),
					 false,10);
        // write the data into the create blob
        bytes_lob.putBytes(1, bytes_local);
        // Perform the re-set of the blob
        obj_msg_cont.setBytesLob(bytes_lob);
        }
      }
      else{
     	obj_msg_cont.setBytesRaw(bytes_local);
	obj_msg_cont.setBytesLob(null);
      
      }
    }
    catch (SQLException se) {
        throw new AQjmsException(se);
    }
     
    return lob_used;
  }

  
  /**
   * This method is used to retrieve the user object
   * from the object message container.
   *
   */
  void readObjectMessageContainer(boolean store_bytes) throws JMSException {
    int bytes_len = 0;
    BLOB bytes_lob = null;
    byte [] bytes_local = null;
    AQjmsOracleDebug.trace(4,
        "AQjmsObjectMessage.readObjectMessageContainer", "entry");
    try
    {
      bytes_len = obj_msg_cont.getBytesLen();
      AQjmsOracleDebug.trace(5,
        "AQjmsObjectMessage.readObjectMessageContainer",
      "- bytes_len: "+bytes_len);

      if(bytes_len > 2000 ){

        bytes_lob = obj_msg_cont.getBytesLob();
        if (bytes_lob != null)
          bytes_local = bytes_lob.getBytes(1, bytes_len);
          
      }
      else
      {
        bytes_local = obj_msg_cont.getBytesRaw();
      }
      if(!store_bytes) {
        serial_obj = convertByteArrayToSerializable(bytes_local);
        bytes_data = null;
      }
      else {
        bytes_data = bytes_local;
        serial_obj = null;
      }
    }
    catch (SQLException se) {
      throw new AQjmsException(se);
    }
    AQjmsOracleDebug.trace(4,
        "AQjmsObjectMessage.readObjectMessageContainer", "exit");
    return ;
  }

  public void setBytesData( byte[] bytes_data_in ) {
    bytes_data = bytes_data_in ;
  }
  
  /**
   * Sets the serializable object containing this message's data.
   * It is important to note that an <CODE>ObjectMessage</CODE> 
   * contains a copy of the object; thus any changes made to the 
   * object after a message has been sent will not affect
   * the message itself.
   *
   * @param object	The <CODE>Serializable</CODE> object containing
   *			the message data
   *
   * @exception JMSException general error
   * @exception MessageNotWriteableException if message in read-only mode.
   * @exception MessageFormatException if object is not serializable.
   */

  public void setObject(Serializable object) throws JMSException {
    byte [] bytes_local = null;
    if (isBodyReadOnly())
      AQjmsError.throwMsgNotWriteableEx(163);
    else if( object==null)
    {
      serial_obj = null;
      return;
    }
    else if (object instanceof Serializable)
    {
      bytes_local = convertSerializableToByteArray(object);
      // create a copy of the object.
      serial_obj = convertByteArrayToSerializable(bytes_local);
    }
    else
      AQjmsError.throwMsgFormatEx(161,
                                  "invalid object type"); 
  }

// This method is used to write the data of this object message
// into the lob of the enqueued message row in the queue table.
 protected void write_lob(AQjmsSession session, String qtable, byte [] nqmsgid,
    boolean gen_message, boolean is_anydata_dest) throws JMSException {
    BLOB lob_val = null;
    int bytes_len = 0;
    byte[] bytes_local = null;
    OracleCallableStatement stmt = null;
    ResultSet rs = null;
    AQjmsOracleDebug.trace(4,
        "AQjmsObjectMessage.write_blob", "entry");
 
    try {
      Connection db_con = session.getDBConnection();
      if(bytes_data == null)
        bytes_local = convertSerializableToByteArray(serial_obj);
      else       
         bytes_local = bytes_data; 

      if(bytes_local == null)
        return;

      bytes_len = bytes_local.length;

      if(qtable == null) {
        AQjmsOracleDebug.trace(1, 
          "AQjmsObjectMessage.write_blob", "Internal error - qtable is null");
        AQjmsError.throwEx(122,"qtable is null");
      }

      AQjmsOracleDebug.trace(5,
        "AQjmsObjectMessage.write_blob",
        "- bytes_len: "+bytes_len);

      if(bytes_len > 2000 ) {
        ORADataFactory factory;

        if(gen_message)
          factory = AQjmsGenMessage_C.getFactory();
        else
          factory =  AQjmsObjectMessage_C.getFactory();

       AQjmsOracleDebug.trace(5, 
        "AQjmsObjectMessage.write_blob", 
	"is_anydata_dest: "+is_anydata_dest);

       if(is_anydata_dest)
          stmt = (OracleCallableStatement)
            db_con.prepareCall("SELECT"+" dbms_aqin.aq$_getblob_from_jmsanydata(user_data) "+ 
            "FROM "+qtable+" where msgid = ?");
        else
          stmt = (OracleCallableStatement)
          db_con.prepareCall("SELECT user_data FROM "+qtable+
              " where msgid = ?");

        stmt.setBytes(1,nqmsgid);
        
        rs = stmt.executeQuery();

        if(rs.next()){

          if(is_anydata_dest) {
            lob_val = ((OracleResultSet)rs).getBLOB(1);
          }
          else {
            if(gen_message) {
              AQjmsGenMessage_C user_obj_cont =
                (AQjmsGenMessage_C)((OracleResultSet)rs).
                getORAData(1, factory);
              lob_val = user_obj_cont.getBytesLob();
            }
            else {
              AQjmsObjectMessage_C user_obj_cont =
                (AQjmsObjectMessage_C)((OracleResultSet)rs).
              getORAData(1, factory);
            lob_val = user_obj_cont.getBytesLob();
            }

          }

        }
        if(lob_val == null) {
          try {
            stmt.close();
          }
          catch(Exception ex) {
          }
          AQjmsError.throwEx(122,"blob is null");
        }

        // write the data into the create blob
        lob_val.putBytes(1, bytes_local);
        try {
          stmt.close();
        }
        catch(Exception ex) {
        }

      }
    }
     catch(SQLException se) {
       try {
         stmt.close();
       }
        catch(Exception ex) {
        }
        throw new AQjmsException(se);
     }

    AQjmsOracleDebug.trace(4,
        "AQjmsObjectMessage.write_blob", "exit");
  }

}
