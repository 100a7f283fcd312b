/*
 * Supplies the PL/SQL block strings that the AQ JMS layer prepares for subscriber, dequeue and
 * enqueue calls, and maps enqueue argument names to their JDBC bind positions. Each builder tests
 * the short server version against the is*compatible and hasGenMsgSupport predicates from the
 * newest level down and returns the first form that matches, so the order of its branches decides
 * which form a version gets. The three static maps are filled once in the static initializer and
 * read by getEnqueueStmtIndex. A caller should pass that method the same version and statement
 * kind it used to build the string, so the positions line up with the placeholders it prepared. No
 * per-call state is kept; the shared HashMaps are written here only during class initialization.
 */
package oracle.jms;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

/**
 * Holds the version-dependent PL/SQL call strings used for AQ JMS calls, and the bind positions of
 * the enqueue arguments. Each builder picks one form from the server version number, newest first,
 * so older servers get calls with fewer arguments.
 */
public class AQjmsInterOp {

  // *****************************************************************
  // STMT Inventory
  public static final int JMS_ENQU_STMT = 1;
  /**
   * Type codes passed to getEnqueueStmtIndex to choose the index map. They are switch labels
   * there, so they must stay distinct compile-time constants.
   */
  public static final int ADT_ENQU_STMT = 2;
  /**
   * Selects ADT_NOREP_ENQU_STMT_INDEX in getEnqueueStmtIndex and pairs with the string from
   * getEnquAdtNoRecplStmtByVersion, whose positions from signature onward sit one lower than in
   * the ADT_ENQU_STMT layout.
   */
  public static final int ADT_NOREP_ENQU_STMT = 3; // enqueue without recipient list
  
  // *****************************************************************
  
  public static final int UNSUPPORTED_PARAMETER = -1;
  
  /**
   * Maps each argument name of the five JMS message enqueue calls (bytes, map, object, stream,
   * text) to its 1-based bind position, counting only the ? placeholders. The literal
   * raw_user_data => null takes no placeholder. So from the message argument onward the position
   * is one less than the #N labels inside the statements: bytes_message is labelled #16 but binds
   * at 15. The positions follow the full 10.2 statement, where delivery_mode is the 22nd
   * placeholder.
   */
  public static final Map JMS_ENQU_STMT_INDEX = new HashMap();
  /**
   * Bind positions for the enqueue_obj call, which is laid out differently from the JMS map. Here
   * msgid (16) comes before recipients (17), while the JMS map has recipients at 16 and msgid at
   * 17. A position must therefore always be looked up in the map for the statement actually
   * prepared. All 20 entries line up with the placeholders of the 10.2 enqueue_obj statement.
   */
  public static final Map ADT_ENQU_STMT_INDEX = new HashMap();
  /**
   * Bind positions for enqueue_obj_no_recpl. With no recipients argument, signature,
   * transformation and delivery_mode each sit one lower than in the ADT map: 17, 18, 19 against
   * 18, 19, 20.
   */
  public static final Map ADT_NOREP_ENQU_STMT_INDEX = new HashMap();

  static {

      // ********************************************************************
      // JMS_ENQU_STMT
      // ********************************************************************
      JMS_ENQU_STMT_INDEX.put(
           "queue_name", new VersionParameter(1, 
                                           new NormalVersionSupport(8170))); 
           
      // sender_name is the second placeholder in every JMS enqueue form, from the 17-placeholder
      // 8.1.7 call up to the 22-placeholder 10.2 call, because nothing before it ever changes
      // between versions. Its index is at most 18, so getEnqueueStmtIndex never shifts it.
      JMS_ENQU_STMT_INDEX.put(
          "sender_name", new VersionParameter(2, 
                new NormalVersionSupport (8170))); 
                
      // Position 3 at every level. Some statements write sender_addr =>? or sender_addr=> ?
      // without spaces; PL/SQL reads these the same way, so the key is just the argument name.
      JMS_ENQU_STMT_INDEX.put(
          "sender_addr", new VersionParameter(3, 
          new NormalVersionSupport (8170))); 
          
      // Lookups compare keys with String.equals, so a caller asking for "Sender_Protocol", or for
      // a name with a trailing space, gets UNSUPPORTED_PARAMETER rather than 4.
      JMS_ENQU_STMT_INDEX.put(
          "sender_protocol", new VersionParameter (4, 
          new NormalVersionSupport (8170))); 
          
      // Like every entry up to payload_type, original_msgid sits before the literal raw_user_data
      // => null, so its bind position equals its #N label in the statement comments: #5 binds at
      // 5.
      JMS_ENQU_STMT_INDEX.put(
          "original_msgid", new VersionParameter (5, 
          new NormalVersionSupport (8170)));
          
      // Each put stores a new VersionParameter. Putting the same key twice into one map would
      // replace the earlier entry without any error, so each name must appear only once per map.
      JMS_ENQU_STMT_INDEX.put(
          "correlation", new VersionParameter (6, 
          new NormalVersionSupport (8170))); 
          
      // Position 7 in all forms. The 8170 threshold is the level of the oldest statement form
      // built here, and that form already has a visibility placeholder at 7.
      JMS_ENQU_STMT_INDEX.put(
          "visibility" , new VersionParameter (7, 
          new NormalVersionSupport (8170))); 
          
      // Binding a text message on a 9200 server still puts priority at 8. The forms differ only
      // from the message argument onward, so positions 1 to 14 are the same at every version.
      JMS_ENQU_STMT_INDEX.put(
          "priority", new VersionParameter (8, 
          new NormalVersionSupport (8170))); 
          
      // Position 9, identical in the bytes, map, object, stream and text calls, which is why one
      // shared JMS map serves all five builders.
      JMS_ENQU_STMT_INDEX.put(
          "delay" , new VersionParameter (9, 
          new NormalVersionSupport (8170))); 
          
      // The statements spell this argument expiration=> with no space before the arrow; the key
      // here is the plain name, and position 10 holds at every level.
      JMS_ENQU_STMT_INDEX.put(
          "expiration", new VersionParameter (10, 
          new NormalVersionSupport (8170))); 
          
      // Position 11 in every JMS form; the index is below 18, so it is returned unchanged whether
      // or not the server has gen_payload support.
      JMS_ENQU_STMT_INDEX.put(
          "relative_msgid", new VersionParameter (11, 
          new NormalVersionSupport (8170))); 
          
      // Position 12. Changing any index at or below 14 would shift every later position too,
      // because JDBC counts the ? placeholders strictly from the left.
      JMS_ENQU_STMT_INDEX.put(
          "sequence_deviation", new VersionParameter (12, 
          new NormalVersionSupport (8170))); 
          
      // Position 13 at every version level; in the statements it is the last argument before
      // payload_type.
      JMS_ENQU_STMT_INDEX.put(
          "exception_queue", new VersionParameter (13, 
         new NormalVersionSupport (8170))); 
         
      // payload_type is the last argument before the literal raw_user_data => null. From the next
      // entry onward, each bind position is one less than the #N label in the statements.
      JMS_ENQU_STMT_INDEX.put(
          "payload_type", new VersionParameter (14, 
          new NormalVersionSupport (8170))); 
          
      // Key for the type-specific message argument. The 15th placeholder is bytes_message,
      // map_message, object_message, stream_message or text_message, depending on which statement
      // is prepared.
      JMS_ENQU_STMT_INDEX.put(
          "jms_message", new VersionParameter (15, 
          new NormalVersionSupport (8170))); 
          
      // recipients binds at 16 in every JMS form, where it is labelled #17. In the 8.1.7 form,
      // recipients and msgid are the last two placeholders, 16 and 17 of 17.
      JMS_ENQU_STMT_INDEX.put(
          "recipients", new VersionParameter (16, 
          new NormalVersionSupport (8170))); 
          
      // msgid is 17 (labelled #18) at every level. In the 8.1.7 form it is the final placeholder,
      // which is why that form has 17 in total.
      JMS_ENQU_STMT_INDEX.put(
           "msgid", new VersionParameter (17, 
           new NormalVersionSupport (8170))); 
           
      // gen_payload is checked by GenMsgSupport rather than by a plain version number. It needs to
      // stay in step with hasGenMsgSupport and is10compatible, which decide whether the JMS
      // statements carry gen_payload at all.
      JMS_ENQU_STMT_INDEX.put(
          "gen_payload", new VersionParameter (18, 
          new GenMsgSupport ())); 
          
      // In the 10.x and gen_payload forms, signature follows gen_payload at 19. On versions
      // without gen_payload support, getEnqueueStmtIndex returns 18 instead: 9200 gives 18,
      // matching the 8.2-style form that server receives. The 8.1.7 form has no signature
      // placeholder.
      JMS_ENQU_STMT_INDEX.put(
          "signature", new VersionParameter (19, 
          new NormalVersionSupport (9000)));

      // transformation is 20 when gen_payload is present, as in the 20-, 21- and 22-placeholder
      // forms. Otherwise it is lowered to 19, the last placeholder of the 19-placeholder 8.2 form.
      JMS_ENQU_STMT_INDEX.put(
          "transformation", new VersionParameter (20, 
          new NormalVersionSupport (9000))); 
          
      // Same threshold as is10compatible, the first level whose JMS statements include
      // create_new_lob.
      JMS_ENQU_STMT_INDEX.put(
          "create_new_lob", new VersionParameter (21, 
         new NormalVersionSupport (10000))); 
         
      // Same threshold as is102compatible, the only level whose statements include delivery_mode.
      JMS_ENQU_STMT_INDEX.put(
          "delivery_mode", new VersionParameter (22, 
         new NormalVersionSupport (10200))); 
         


      // ********************************************************************
      // ADT_ENQU_STMT (ENQUEUE)
      // ********************************************************************

      ADT_ENQU_STMT_INDEX.put(
          "queue_name", new VersionParameter(1, 
                                           new NormalVersionSupport(8170))); 
           
      // The ADT maps repeat positions 1 to 14 of the JMS map because the first fourteen
      // enqueue_obj arguments match those of the JMS calls. The maps are separate objects, so
      // changing an entry in one leaves the others as they are.
      ADT_ENQU_STMT_INDEX.put(
          "sender_name", new VersionParameter(2, 
                new NormalVersionSupport (8170))); 
                
      // Position 3 in all three enqueue_obj forms, the same as in the JMS map.
      ADT_ENQU_STMT_INDEX.put(
          "sender_addr", new VersionParameter(3, 
          new NormalVersionSupport (8170))); 
          
      // Position 4 at every version; no enqueue_obj form drops or reorders the sender arguments.
      ADT_ENQU_STMT_INDEX.put(
          "sender_protocol", new VersionParameter (4, 
          new NormalVersionSupport (8170))); 
          
      // Position 5, before raw_user_data, so the position and the argument's place in the list
      // agree.
      ADT_ENQU_STMT_INDEX.put(
          "original_msgid", new VersionParameter (5, 
          new NormalVersionSupport (8170)));
          
      // Position 6 in the 17-, 19- and 20-placeholder enqueue_obj forms alike.
      ADT_ENQU_STMT_INDEX.put(
          "correlation", new VersionParameter (6, 
          new NormalVersionSupport (8170))); 
          
      // Position 7. The 8170 threshold is the oldest level built here, and that form already
      // carries visibility.
      ADT_ENQU_STMT_INDEX.put(
          "visibility" , new VersionParameter (7, 
          new NormalVersionSupport (8170))); 
          
      // The statements spell this argument priority=> without a space; it binds at 8 in every
      // enqueue_obj form.
      ADT_ENQU_STMT_INDEX.put(
          "priority", new VersionParameter (8, 
          new NormalVersionSupport (8170))); 
          
      // Position 9 at every level.
      ADT_ENQU_STMT_INDEX.put(
          "delay" , new VersionParameter (9, 
          new NormalVersionSupport (8170))); 
          
      // Position 10, written expiration=> in the statement text.
      ADT_ENQU_STMT_INDEX.put(
          "expiration", new VersionParameter (10, 
          new NormalVersionSupport (8170))); 
          
      // Position 11 in every enqueue_obj form.
      ADT_ENQU_STMT_INDEX.put(
          "relative_msgid", new VersionParameter (11, 
          new NormalVersionSupport (8170))); 
          
      // Position 12 in every enqueue_obj form.
      ADT_ENQU_STMT_INDEX.put(
          "sequence_deviation", new VersionParameter (12, 
          new NormalVersionSupport (8170))); 
          
      // Position 13; the exception queue name is bound the same way at all three levels.
      ADT_ENQU_STMT_INDEX.put(
          "exception_queue", new VersionParameter (13, 
         new NormalVersionSupport (8170))); 
         
      // Position 14, the last bound argument before the literal raw_user_data => null.
      ADT_ENQU_STMT_INDEX.put(
          "payload_type", new VersionParameter (14, 
          new NormalVersionSupport (8170))); 
          
      // The object payload is labelled 16 in the enqueue_obj statement but binds at 15, because
      // raw_user_data => null takes a place in the argument list and none in the bind list.
      ADT_ENQU_STMT_INDEX.put(
          "object_user_data", new VersionParameter (15, 
          new NormalVersionSupport (8170))); 
          
      // msgid is 16 in all enqueue_obj forms; here it comes before recipients, which is the
      // reverse of the JMS layout.
      ADT_ENQU_STMT_INDEX.put(
           "msgid", new VersionParameter (16, 
           new NormalVersionSupport (8170))); 
           
      // recipients is 17 in all three enqueue_obj forms and is the final placeholder of the
      // 17-placeholder 8.1.7 form, where the statement labels it #18.
      ADT_ENQU_STMT_INDEX.put(
          "recipients", new VersionParameter (17, 
          new NormalVersionSupport (8170))); 
      
          
      // signature is 18 in both the 8.2 and 10.2 enqueue_obj forms. getEnqueueStmtIndex applies
      // its gen_payload shift only to JMS_ENQU_STMT, so this value is returned unchanged for a
      // 9200 server.
      ADT_ENQU_STMT_INDEX.put(
          "signature", new VersionParameter (18, 
          new NormalVersionSupport (9000)));

      // transformation is 19, the last placeholder of the 19-placeholder form that 8200 through
      // 10199 receive.
      ADT_ENQU_STMT_INDEX.put(
          "transformation", new VersionParameter (19, 
          new NormalVersionSupport (9000))); 
          
       // delivery_mode appears only in the 10.2 form, as the 20th and last placeholder; it uses
       // the same 10200 threshold as is102compatible.
       ADT_ENQU_STMT_INDEX.put(
           "delivery_mode", new VersionParameter (20, 
           new NormalVersionSupport (10200)));    
      
      // ***********************************************************************
      // ADT_NOREP_ENQU_STMT (ENQUEUE - no recipient list)
      // ***********************************************************************

      ADT_NOREP_ENQU_STMT_INDEX.put(
          "queue_name", new VersionParameter(1, 
                                           new NormalVersionSupport(8170))); 
           
      // enqueue_obj_no_recpl shares positions 1 to 16 with enqueue_obj. Only the arguments after
      // msgid differ, because this call has no recipients argument.
      ADT_NOREP_ENQU_STMT_INDEX.put(
          "sender_name", new VersionParameter(2, 
                new NormalVersionSupport (8170))); 
                
      // Position 3 in the 16-, 18- and 19-placeholder forms alike.
      ADT_NOREP_ENQU_STMT_INDEX.put(
          "sender_addr", new VersionParameter(3, 
          new NormalVersionSupport (8170))); 
          
      // Position 4 at every level.
      ADT_NOREP_ENQU_STMT_INDEX.put(
          "sender_protocol", new VersionParameter (4, 
          new NormalVersionSupport (8170))); 
          
      // Position 5; no form of this call reorders the leading arguments.
      ADT_NOREP_ENQU_STMT_INDEX.put(
          "original_msgid", new VersionParameter (5, 
          new NormalVersionSupport (8170)));
          
      // Position 6 in every form of the no-recipient call.
      ADT_NOREP_ENQU_STMT_INDEX.put(
          "correlation", new VersionParameter (6, 
          new NormalVersionSupport (8170))); 
          
      // Position 7. The statement text writes visibility => ?, with no space after the comma; that
      // has no effect on binding.
      ADT_NOREP_ENQU_STMT_INDEX.put(
          "visibility" , new VersionParameter (7, 
          new NormalVersionSupport (8170))); 
          
      // Position 8 at every level.
      ADT_NOREP_ENQU_STMT_INDEX.put(
          "priority", new VersionParameter (8, 
          new NormalVersionSupport (8170))); 
          
      // Position 9 at every level.
      ADT_NOREP_ENQU_STMT_INDEX.put(
          "delay" , new VersionParameter (9, 
          new NormalVersionSupport (8170))); 
          
      // Position 10, written expiration=> in the statement text.
      ADT_NOREP_ENQU_STMT_INDEX.put(
          "expiration", new VersionParameter (10, 
          new NormalVersionSupport (8170))); 
          
      // Position 11 in every form of the no-recipient call.
      ADT_NOREP_ENQU_STMT_INDEX.put(
          "relative_msgid", new VersionParameter (11, 
          new NormalVersionSupport (8170))); 
          
      // Position 12 in every form of the no-recipient call.
      ADT_NOREP_ENQU_STMT_INDEX.put(
          "sequence_deviation", new VersionParameter (12, 
          new NormalVersionSupport (8170))); 
          
      // Position 13 in every form of the no-recipient call.
      ADT_NOREP_ENQU_STMT_INDEX.put(
          "exception_queue", new VersionParameter (13, 
         new NormalVersionSupport (8170))); 
         
      // Position 14, immediately before the literal raw_user_data => null.
      ADT_NOREP_ENQU_STMT_INDEX.put(
          "payload_type", new VersionParameter (14, 
          new NormalVersionSupport (8170))); 
          
      // The payload is labelled 16 beside the 10.2 statement but binds at 15, because of the
      // literal null before it.
      ADT_NOREP_ENQU_STMT_INDEX.put(
          "object_user_data", new VersionParameter (15, 
          new NormalVersionSupport (8170))); 
          
      // msgid is 16 and is the last placeholder of the 16-placeholder 8.1.7 form, so an 8170
      // caller binds nothing after it.
      ADT_NOREP_ENQU_STMT_INDEX.put(
           "msgid", new VersionParameter (16, 
           new NormalVersionSupport (8170))); 
           
      // signature is 17 here against 18 in ADT_ENQU_STMT_INDEX. Looking it up in the wrong map
      // would bind the signature into the transformation slot.
      ADT_NOREP_ENQU_STMT_INDEX.put(
          "signature", new VersionParameter (17, 
          new NormalVersionSupport (9000)));

      // transformation is 18, the final placeholder of the 18-placeholder form used from 8200 up
      // to 10199.
      ADT_NOREP_ENQU_STMT_INDEX.put(
          "transformation", new VersionParameter (18, 
          new NormalVersionSupport (9000))); 
          
      // delivery_mode is 19, present only in the 10.2 form, where it is the last placeholder.
      ADT_NOREP_ENQU_STMT_INDEX.put(
           "delivery_mode", new VersionParameter (19, 
           new NormalVersionSupport (10200)));      
  }
    
  /**
   * Three forms by argument count: 5 placeholders from 9200, 4 from 8200, 3 below that. The 9.2
   * test must come first because is82compatible is also true there.
   */
  static String getAddSubStmtByVersion(short version) {
  
      // 9.2 and above
      if (is92compatible(version)) 

        return "begin dbms_aqjms.aq$_add_subscriber(?, ?, ?, ?, ?); end;";

      // 8.2 and above
      if (is82compatible(version))

        return "begin dbms_aqjms.aq$_add_subscriber(?, ?, ?, ?); end;";   
   
     // AQ 8.1.7
     return "begin dbms_aqjms.aq$_add_subscriber(?, ?, ?); end;";  
  
  }

  /**
   * Same three-way split as getAddSubStmtByVersion: 5, 4 or 3 positional placeholders.
   */
  static String getAlterSubStmtByVersion(short version) {
  
     // 9.2 and above        
     if (is92compatible(version)) 

        return "begin dbms_aqjms.aq$_alter_subscriber(?, ?, ?, ?, ?); end;";

     // 8.2 and above
     if (is82compatible(version))

        return "begin dbms_aqjms.aq$_alter_subscriber(?, ?, ?, ?); end;";  

     // Anything below 8200, such as 8170.
     return "begin dbms_aqjms.aq$_alter_subscriber(?, ?, ?); end;";
  }
  
  /**
   * Only two forms: 9 placeholders from 10000 and 8 for every older server, with no 8.2 or 9.2
   * split.
   */
  static String getCheckStmtByVersion(short version) {
  
     // 10000 is the is10compatible threshold, so 10.0, 10.1 and 10.2 all get 9 placeholders, and
     // the caller has to bind one more argument than for a 9.x server.
     if (is10compatible(version))  

       return "begin dbms_aqjms.subscriber_exists(?, ?, ?, ?, ?, ?, ?, ?, ?); end;";    
   
     // Everything below 10000, from 8170 through 9999 including 9200 and 9201, shares this
     // 8-placeholder form.
     return "begin dbms_aqjms.subscriber_exists(?, ?, ?, ?, ?, ?, ?, ?); end;";

  }
  
  /**
   * Three forms: 31 placeholders in named notation from 10200, 29 positional from 8200, and 25
   * positional below that. 9.x and 10.0 servers use the 29-placeholder form. Every form is bound
   * by placeholder order, so the caller's bind sequence must match the form chosen here.
   */
  static String getDequeueStmtByVersion(short version) {

     // 10.2 and above
     if (is102compatible(version)) {

       // Named notation lets the argument order differ from the procedure's declaration. The 31
       // placeholders are still bound in the order listed, ending with delivery_mode and
       // out_delivery_mode.
       return "begin dbms_aqin.aq$_dequeue_in(" +
          "queue_name        => ?, " +
          "subscriber        => ?, " +
          "msgid             => ?, " +
          "correlation       => ?, " +
          "dequeue_mode      => ?, " +
          "navigation        => ?, " +
          "visibility        => ?, " +
          "wait              => ?, " +
          "enqueue_time      => ?, " +
          "state             => ?, " +
          "out_msgid         => ?, " +
          "out_correlation   => ?, " +
          "priority          => ?, " +
          "delay             => ?, " +
          "expiration        => ?, " +
          "attempts          => ?, " +
          "exception_queue   => ?, " +
          "remote_recipients => ?, " +
          "sender_name       => ?, " +
          "sender_addr       => ?, " +
          "sender_protocol   => ?, " +
          "original_msgid    => ?, " +
          "payload_type      => ?, " +
          "raw_user_data     => ?, " +
          "object_user_data  => ?, " +
          "deq_cond          => ?, " +
          "signature         => ?, " +
          "out_sign          => ?, " +
          "transformation    => ?, " +
          "delivery_mode     => ?, " +
          "out_delivery_mode => ?); " +
          "end; ";
     }
     
    // 8.2 and above
    if (is82compatible(version)) {
        // Positional, so the 29 placeholders must follow the procedure's declared parameter order.
        return "begin dbms_aqin.aq$_dequeue_in( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                 "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                 "?, ?, ?, ?, ?, ?, ?, ?, ?); end; ";
     } 
     // 8.1.7
     else {
        // Positional, with 25 placeholders.
        return "begin dbms_aqin.aq$_dequeue_in( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                  + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                  "?, ?, ?, ?, ?); end; ";
     }
  }
  
  /**
   * Enqueue with no recipient list: 19 placeholders from 10200, 18 from 8200 (adding signature and
   * transformation), 16 below that. Bind positions come from ADT_NOREP_ENQU_STMT_INDEX. The
   * numbers beside the 10.2 form skip 15 because raw_user_data is a literal null, so
   * object_user_data is labelled 16 but binds at 15.
   */
  static String getEnquAdtNoRecplStmtByVersion(short version) {
  
     // 10.2 and above
     if (is102compatible(version)) 
        return "begin dbms_aqin.aq$_enqueue_obj_no_recpl(" + 
                    "queue_name => ?, " +                                                  // 1
                    "sender_name => ?, " +                                                 // 2
                    "sender_addr =>?, " +                                                  // 3
                    "sender_protocol => ?, " +                                             // 4
                    "original_msgid => ?, " +                                              // 5
                    "correlation => ?, " +                                                 // 6
                    "visibility => ?," +                                                   // 7
                    "priority => ?, " +                                                    // 8
                    "delay => ?, " +                                                       // 9
                    "expiration=> ?, " +                                                   // 10
                    "relative_msgid => ?, " +                                              // 11
                    "sequence_deviation => ?, " +                                          // 12
                    "exception_queue => ?, " +                                             // 13
                    "payload_type => ?, " +                                                // 14
                    "raw_user_data => null, " +
                    "object_user_data => ?, " +                                            // 16
                    "msgid => ?, " +                                                       // 17
                    "signature => ?, " +                                                   // 18
                    "transformation => ?, " +                                              // 19
                    "delivery_mode =>?); " +                                               // 20
                         "end; ";
                
     // 8.2 and above
     if (is82compatible(version)) 
        return "begin dbms_aqin.aq$_enqueue_obj_no_recpl(" + 
                    "queue_name => ?, " +                                                 
                    "sender_name => ?, " +                                                
                    "sender_addr =>?, " +                                                 
                    "sender_protocol => ?, " +                                            
                    "original_msgid => ?, " +                                             
                    "correlation => ?, " +                                                
                    "visibility => ?," +                                                  
                    "priority => ?, " +                                                   
                    "delay => ?, " +                                                      
                    "expiration=> ?, " +                                                  
                    "relative_msgid => ?, " +                                             
                    "sequence_deviation => ?, " +                                         
                    "exception_queue => ?, " +                                            
                    "payload_type => ?, " +  
                    "raw_user_data => null, " +                                               
                    "object_user_data => ?, " +                                           
                    "msgid => ?, " +                                                      
                    "signature => ?, " +                                                   
                    "transformation => ? " +    
                         "); " +                                           
                         "end; ";
       
     //8.1.7      
     return "begin dbms_aqin.aq$_enqueue_obj_no_recpl(" + 
                    "queue_name => ?, " +                                                 
                    "sender_name => ?, " +                                                
                    "sender_addr =>?, " +                                                 
                    "sender_protocol => ?, " +                                            
                    "original_msgid => ?, " +                                             
                    "correlation => ?, " +                                                
                    "visibility => ?," +                                                  
                    "priority => ?, " +                                                   
                    "delay => ?, " +                                                      
                    "expiration=> ?, " +                                                  
                    "relative_msgid => ?, " +                                             
                    "sequence_deviation => ?, " +                                         
                    "exception_queue => ?, " +                                            
                    "payload_type => ?, " +       
                    "raw_user_data => null, " +                                           
                    "object_user_data => ?, " +                                           
                    "msgid => ?" +    
                         "); " +                                           
                         "end; ";                         
  }                                                  

  /**
   * enqueue_obj: 20 placeholders from 10200, 19 from 8200, 17 below that. There is no 10.0 step,
   * since this call has no create_new_lob. raw_user_data is a literal null, so the labels run one
   * ahead of the bind positions: recipients is labelled #18 but binds at 17.
   */
  static String getEnquAdtStmtByVersion(short version) {
             
     // 10.2 and above
     if (is102compatible(version))
        return "begin dbms_aqin.aq$_enqueue_obj(" +
            "queue_name => ?, " +            // #1
            "sender_name => ?, " +
            "sender_addr => ?, " +
            "sender_protocol => ?, " +
            "original_msgid => ?, " +
            "correlation => ?, " +
            "visibility => ?, " +
            "priority=> ?, " +
            "delay => ?, " +
            "expiration=> ?, " +
            "relative_msgid => ?, " +
            "sequence_deviation => ?, " +
            "exception_queue => ?, " +
            "payload_type => ?, " +
            "raw_user_data => null, " + 
            "object_user_data => ?, " +  //16
            "msgid => ?, " +             
            "recipients => ?, " +        //#18 
            "signature => ?, " +         //#19
            "transformation => ?, " +    //#20
            "delivery_mode =>?); " +     //#21
            "end; ";     
     
    // 8.2 and above
    if (is82compatible(version)) {
        // Reached for 8200 through 10199, for example 9200 or 10100, since this call has no 10.0
        // step. It has 19 placeholders: object_user_data 15, msgid 16, recipients 17, signature
        // 18, transformation 19.
        return "begin dbms_aqin.aq$_enqueue_obj(" +
            "queue_name => ?, " +            // #1
            "sender_name => ?, " +
            "sender_addr => ?, " +
            "sender_protocol => ?, " +
            "original_msgid => ?, " +
            "correlation => ?, " +
            "visibility => ?, " +
            "priority=> ?, " +
            "delay => ?, " +
            "expiration=> ?, " +
            "relative_msgid => ?, " +
            "sequence_deviation => ?, " +
            "exception_queue => ?, " +
            "payload_type => ?, " +
            "raw_user_data => null, " + 
            "object_user_data => ?, " +  // #16
            "msgid => ?, " +             //#17
            "recipients => ?, " +         //#18 
            "signature => ?, " +         //#19
            "transformation => ? " +    //#20
            "); " +
            "end; ";
    }

    // 8.1.7   
    return "begin dbms_aqin.aq$_enqueue_obj(" +
            "queue_name => ?, " + 
            "sender_name => ?, " +
            "sender_addr => ?, " +
            "sender_protocol => ?, " +
            "original_msgid => ?, " +
            "correlation => ?, " +
            "visibility => ?, " +
            "priority=> ?, " +
            "delay => ?, " +
            "expiration=> ?, " +
            "relative_msgid => ?, " +
            "sequence_deviation => ?, " +
            "exception_queue => ?, " +
            "payload_type => ?, " +
            "raw_user_data => null, " + 
            "object_user_data => ?, " +
            "msgid => ?, " +
            "recipients => ? " +         //#18 
            "); " +
            "end; ";                       
  }
  
  /**
   * Builds the bytes-message enqueue call for a server version, newest level first. The branches
   * must stay in this order: is82compatible and hasGenMsgSupport are also true for 10.x servers,
   * so testing them earlier would drop create_new_lob and delivery_mode. Placeholder counts are 22
   * at 10.2, 21 at 10.0, 20 with gen_payload, 19 at 8.2, and 17 for anything older. raw_user_data
   * is always passed as a literal null.
   */
  static String getEnquBytesMsgStmtByVersion(short version) {
  
       // 10.2 and above
       if (is102compatible(version)) {
 
         // The #N labels count named arguments including raw_user_data, so from #16 on they run
         // one ahead of the bind positions. The bind position of each name comes from
         // JMS_ENQU_STMT_INDEX.
         return "begin dbms_aqin.aq$_jms_enqueue_bytes_message(" + 
          "queue_name => ?, " +         //#1
          "sender_name => ?, " +        //#2
          "sender_addr => ?, " +        //#3
          "sender_protocol => ?, " +    //#4
          "original_msgid => ?, " +     //#5
          "correlation => ?, " +        //#6
          "visibility => ?, " +         //#7
          "priority => ?, " +           //#8
          "delay => ?, " +              //#9
          "expiration=> ?, " +          //#10
          "relative_msgid => ?, " +     //#11
          "sequence_deviation => ?, " + //#12
          "exception_queue => ?, " +    //#13
          "payload_type => ?, " +       //#14
          "raw_user_data => null, " +
          "bytes_message => ?, " +      //#16  
          "recipients => ?, " +         //#17
          "msgid => ?, " +              //#18
          "gen_payload => ?, " +        //#19  
          "signature => ?, " +          //#20
          "transformation => ?, " +     //#21
          "create_new_lob => ?, " +     //#22 
          "delivery_mode =>?); " +      //#23
          "end;";
       }  
       
      // 10.0 and 10.1 servers get create_new_lob but not delivery_mode.
      if (is10compatible(version)) {
        // Reached only for 10000 through 10199. It has 21 placeholders, with create_new_lob last
        // at 21, which matches its JMS map entry, and the map applies no shift because
        // hasGenMsgSupport is true here.
        return "begin dbms_aqin.aq$_jms_enqueue_bytes_message(" + 
            "queue_name => ?, " +         //#1
            "sender_name => ?, " +        //#2
            "sender_addr => ?, " +        //#3
            "sender_protocol => ?, " +    //#4
            "original_msgid => ?, " +     //#5
            "correlation => ?, " +        //#6
            "visibility => ?, " +         //#7
            "priority => ?, " +           //#8
            "delay => ?, " +              //#9
            "expiration=> ?, " +          //#10
            "relative_msgid => ?, " +     //#11
            "sequence_deviation => ?, " + //#12
            "exception_queue => ?, " +    //#13
            "payload_type => ?, " +       //#14
            "raw_user_data => null, " +
            "bytes_message => ?, " +      //#16  
            "recipients => ?, " +         //#17
            "msgid => ?, " +              //#18
            "gen_payload => ?, " +        //#19  
            "signature => ?, " +          //#20
            "transformation => ?, " +     //#21
            "create_new_lob => ? " +     //#22     
            "); " +
            "end;";
     }

    
    // Reached only below 10000. Picks the form that adds gen_payload (labelled #19, bound at 18)
    // between msgid and signature. A 9200 or 9201 server fails this test and falls through to the
    // 8.2 form without gen_payload.
    if (hasGenMsgSupport(version)) {
        // Reached for 9014 through 9199 and for 9202 through 9999, since 10000 and up returned
        // above. It has 20 placeholders: gen_payload binds at 18, signature at 19 and
        // transformation at 20, matching the unshifted JMS map.
        return "begin dbms_aqin.aq$_jms_enqueue_bytes_message(" + 
                 "queue_name => ?, " +         //#1
                 "sender_name => ?, " +        //#2
                 "sender_addr => ?, " +        //#3
                 "sender_protocol => ?, " +    //#4
                 "original_msgid => ?, " +     //#5
                 "correlation => ?, " +        //#6
                 "visibility => ?, " +         //#7
                 "priority => ?, " +           //#8
                 "delay => ?, " +              //#9
                 "expiration=> ?, " +          //#10
                 "relative_msgid => ?, " +     //#11
                 "sequence_deviation => ?, " + //#12
                 "exception_queue => ?, " +    //#13
                 "payload_type => ?, " +       //#14
                 "raw_user_data => null, " +
                 "bytes_message => ?, " +      //#16  
                 "recipients => ?, " +         //#17
                 "msgid => ?, " +              //#18
                 "gen_payload => ?, " +        //#19  
                 "signature => ?, " +          //#20
                 "transformation => ? " +      //#21
                 "); " +
                 "end;";
    }
    
    // Covers 8200 through 9013, and also 9200 and 9201: signature and transformation without
    // gen_payload.
    if (is82compatible(version)) {
        // It has 19 placeholders, so a 9200 caller binds signature at 18 and transformation at 19.
        // These are exactly the values getEnqueueStmtIndex returns after lowering indexes above 18
        // when hasGenMsgSupport is false.
        return "begin dbms_aqin.aq$_jms_enqueue_bytes_message(" + 
            "queue_name => ?, " +        //#1
            "sender_name => ?, " +        //#2
            "sender_addr => ?, " +        //#3
            "sender_protocol => ?, " +    //#4
            "original_msgid => ?, " +     //#5
            "correlation => ?, " +        //#6
            "visibility => ?, " +         //#7
            "priority => ?, " +           //#8
            "delay => ?, " +              //#9
            "expiration=> ?, " +          //#10
            "relative_msgid => ?, " +     //#11
            "sequence_deviation => ?, " + //#12
            "exception_queue => ?, " +    //#13
            "payload_type => ?, " +       //#14
            "raw_user_data => null, " +
            "bytes_message => ?, " +      //#16  
            "recipients => ?, " +         //#17
            "msgid => ?, " +              //#18
            "signature => ?, " +          //#19
            "transformation => ? " +      //#20    
            "); " +
            "end;";
    }
    
    // 8.1.7    
    return "begin dbms_aqin.aq$_jms_enqueue_bytes_message(" + 
                 "queue_name => ?, " +         //#1
                 "sender_name => ?, " +        //#2
                 "sender_addr => ?, " +        //#3
                 "sender_protocol => ?, " +    //#4
                 "original_msgid => ?, " +     //#5
                 "correlation => ?, " +        //#6
                 "visibility => ?, " +         //#7
                 "priority => ?, " +           //#8
                 "delay => ?, " +              //#9
                 "expiration=> ?, " +          //#10
                 "relative_msgid => ?, " +     //#11
                 "sequence_deviation => ?, " + //#12
                 "exception_queue => ?, " +    //#13
                 "payload_type => ?, " +       //#14
                 "raw_user_data => null, " +
                 "bytes_message => ?, " +      //#16  
                 "recipients => ?, " +         //#17
                 "msgid => ? " +              //#18
                 "); " +
                 "end; ";                     
  }

  /**
   * Builds the map-message enqueue call with the same ladder and placeholder counts as
   * getEnquBytesMsgStmtByVersion (22, 21, 20, 19, 17), with map_message as the 15th placeholder.
   * The branch order matters for the same reason.
   */
  static String getEnquMapMsgStmtByVersion(short version) {
     // 10.2 and above
     if (is102compatible(version)) {
        // Reached for any version from 10200 up, for example 10201 or 11000. It has 22
        // placeholders, with delivery_mode last at 22 and create_new_lob at 21.
        return "begin dbms_aqin.aq$_jms_enqueue_map_message(" + 
                "queue_name => ?, " +          //#1
                "sender_name => ?, " +         //#2
                "sender_addr =>?, " +          //#3
                "sender_protocol => ?, " +     //#4
                "original_msgid => ?, " +      //#5
                "correlation => ?, " +         //#6
                "visibility => ?, " +          //#7
                "priority => ?, " +            //#8
                "delay => ?, " +               //#9
                "expiration=> ?, " +           //#10
                "relative_msgid => ?, " +      //#11
                "sequence_deviation => ?, " +  //#12
                "exception_queue => ?, " +     //#13
                "payload_type => ?, " +        //#14
                "raw_user_data => null, " +
                "map_message => ?, " +         //#16  
                "recipients => ?, " +          //#17
                "msgid => ?, " +               //#18
                "gen_payload => ?, " +         //#19  
                "signature => ?, " +           //#20
                "transformation => ?, " +      //#21
                "create_new_lob => ?, " +      //#22 
                "delivery_mode =>?); " +       //#23
                "end; ";
        
     } 

     // create_new_lob without delivery_mode, for 10.0 and 10.1.
     if (is10compatible(version)) {
        // Reached for 10000 through 10199. It has 21 placeholders; map_message binds at 15 and
        // create_new_lob at 21.
        return "begin dbms_aqin.aq$_jms_enqueue_map_message(" + 
                "queue_name => ?, " +          //#1
                "sender_name => ?, " +         //#2
                "sender_addr =>?, " +          //#3
                "sender_protocol => ?, " +     //#4
                "original_msgid => ?, " +      //#5
                "correlation => ?, " +         //#6
                "visibility => ?, " +          //#7
                "priority => ?, " +            //#8
                "delay => ?, " +               //#9
                "expiration=> ?, " +           //#10
                "relative_msgid => ?, " +      //#11
                "sequence_deviation => ?, " +  //#12
                "exception_queue => ?, " +     //#13
                "payload_type => ?, " +        //#14
                "raw_user_data => null, " +
                "map_message => ?, " +         //#16  
                "recipients => ?, " +          //#17
                "msgid => ?, " +               //#18
                "gen_payload => ?, " +         //#19  
                "signature => ?, " +           //#20
                "transformation => ?, " +      //#21
                "create_new_lob => ? " +      //#22 
                "); " +
                "end; ";
      
          
      }    
     // Only below 10000 and outside 9200 to 9201; adds gen_payload.
     if (hasGenMsgSupport(version)) {
        // A 9100 or 9500 server lands here. It has 20 placeholders, with gen_payload bound at 18
        // between msgid (17) and signature (19).
        return "begin dbms_aqin.aq$_jms_enqueue_map_message(" + 
            "queue_name => ?, " +          //#1
            "sender_name => ?, " +         //#2
            "sender_addr =>?, " +          //#3
            "sender_protocol => ?, " +     //#4
            "original_msgid => ?, " +      //#5
            "correlation => ?, " +         //#6
            "visibility => ?, " +          //#7
            "priority => ?, " +            //#8
            "delay => ?, " +               //#9
            "expiration=> ?, " +           //#10
            "relative_msgid => ?, " +      //#11
            "sequence_deviation => ?, " +  //#12
            "exception_queue => ?, " +     //#13
            "payload_type => ?, " +        //#14
            "raw_user_data => null, " +
            "map_message => ?, " +         //#16  
            "recipients => ?, " +          //#17
            "msgid => ?, " +               //#18
            "gen_payload => ?, " +         //#19  
            "signature => ?, " +           //#20
            "transformation => ?" +        //#21
            "); " +
            "end;";

     }   
     
     // Also taken by 9200 and 9201, which get no gen_payload.
     if (is82compatible(version)) {
        // Taken by 8200 through 9013 and by 9200 and 9201. It has 19 placeholders, ending with
        // transformation at 19.
        return "begin dbms_aqin.aq$_jms_enqueue_map_message(" + 
            "queue_name => ?, " +           //#1
            "sender_name => ?, " +          //#2
            "sender_addr =>?, " +           //#3
            "sender_protocol => ?, " +      //#4
            "original_msgid => ?, " +       //#5
            "correlation => ?, " +          //#6
            "visibility => ?, " +           //#7
            "priority => ?, " +             //#8
            "delay => ?, " +                //#9
            "expiration=> ?, " +            //#10
            "relative_msgid => ?, " +       //#11
            "sequence_deviation => ?, " +   //#12
            "exception_queue => ?, " +      //#13
            "payload_type => ?, " +         //#14
            "raw_user_data => null, " +
            "map_message => ?, " +          //#16  
            "recipients => ?, " +           //#17
            "msgid => ?, " +                //#18
            "signature => ?, " +            //#19
            "transformation => ?" +         //#20
            "); " +
            "end; ";
    }     

    // 8.1.7   
    return "begin dbms_aqin.aq$_jms_enqueue_map_message(" + 
         "queue_name => ?, " +          //#1
         "sender_name => ?, " +         //#2
         "sender_addr =>?, " +          //#3
         "sender_protocol => ?, " +     //#4
         "original_msgid => ?, " +      //#5
         "correlation => ?, " +         //#6
         "visibility => ?, " +          //#7
         "priority => ?, " +            //#8
         "delay => ?, " +               //#9
         "expiration=> ?, " +           //#10
         "relative_msgid => ?, " +      //#11
         "sequence_deviation => ?, " +  //#12
         "exception_queue => ?, " +     //#13
         "payload_type => ?, " +        //#14
         "raw_user_data => null, " +
         "map_message => ?, " +         //#16  
         "recipients => ?, " +          //#17
         "msgid => ? " +              //#18
         "); " +
         "end; ";
  }

  /**
   * Builds the object-message enqueue call: same ladder and counts as the bytes-message builder,
   * with object_message as the 15th placeholder.
   */
  static String getEnquObjectMsgStmtByVersion(short version) {
  
      // 10.2 and above
      if (is102compatible(version)) {

         // 10200 and up. It has 22 placeholders, with object_message at 15 and delivery_mode at
         // 22. The text writes sender_addr=> ? without a space.
         return "begin dbms_aqin.aq$_jms_enqueue_object_message(" + 
            "queue_name => ?, " +         //#1
            "sender_name => ?, " +        //#2
            "sender_addr=> ?, " +         //#3
            "sender_protocol => ?, " +    //#4
            "original_msgid => ?, " +     //#5
            "correlation => ?, " +        //#6
            "visibility => ?, " +         //#7
            "priority => ?, " +           //#8
            "delay => ?, " +              //#9
            "expiration=> ?, " +          //#10
            "relative_msgid => ?, " +     //#11
            "sequence_deviation => ?, " + //#12
            "exception_queue => ?, " +    //#13
            "payload_type => ?, " +       //#14
            "raw_user_data => null, " +
            "object_message => ?, " +     //#16
            "recipients => ?, " +         //#17
            "msgid => ?, " +              //#18
            "gen_payload => ?, " +        //#19  
            "signature => ?, " +          //#20  
            "transformation => ?, " +     //#21 
            "create_new_lob => ?, " +     //#22 
            "delivery_mode =>?); " +      //#23
            "end;";
      }
      
    // create_new_lob without delivery_mode, for 10.0 and 10.1.
    if (is10compatible(version)) {
        // 10000 through 10199. It has 21 placeholders, the last being create_new_lob at 21.
        return "begin dbms_aqin.aq$_jms_enqueue_object_message(" + 
            "queue_name => ?, " +         //#1
            "sender_name => ?, " +        //#2
            "sender_addr=> ?, " +         //#3
            "sender_protocol => ?, " +    //#4
            "original_msgid => ?, " +     //#5
            "correlation => ?, " +        //#6
            "visibility => ?, " +         //#7
            "priority => ?, " +           //#8
            "delay => ?, " +              //#9
            "expiration=> ?, " +          //#10
            "relative_msgid => ?, " +     //#11
            "sequence_deviation => ?, " + //#12
            "exception_queue => ?, " +    //#13
            "payload_type => ?, " +       //#14
            "raw_user_data => null, " +
            "object_message => ?, " +     //#16
            "recipients => ?, " +         //#17
            "msgid => ?, " +              //#18
            "gen_payload => ?, " +        //#19  
            "signature => ?, " +          //#20  
            "transformation => ?, " +     //#21 
            "create_new_lob => ? " +     //#22 
            "); " +
            "end;";

      }
    // Only below 10000 and outside 9200 to 9201; adds gen_payload.
    if (hasGenMsgSupport(version)) {
        // 9014 through 9199 and 9202 through 9999. It has 20 placeholders, with gen_payload bound
        // at 18.
        return "begin dbms_aqin.aq$_jms_enqueue_object_message(" + 
            "queue_name => ?, " +         //#1
            "sender_name => ?, " +        //#2
            "sender_addr=> ?, " +         //#3
            "sender_protocol => ?, " +    //#4
            "original_msgid => ?, " +     //#5
            "correlation => ?, " +        //#6
            "visibility => ?, " +         //#7
            "priority => ?, " +           //#8
            "delay => ?, " +              //#9
            "expiration=> ?, " +          //#10
            "relative_msgid => ?, " +     //#11
            "sequence_deviation => ?, " + //#12
            "exception_queue => ?, " +    //#13
            "payload_type => ?, " +       //#14
            "raw_user_data => null, " +
            "object_message => ?, " +     //#16
            "recipients => ?, " +         //#17
            "msgid => ?, " +              //#18
            "gen_payload => ?, " +        //#19  
            "signature => ?, " +          //#20  
            "transformation => ? " +      //#21 
            "); " +
            "end;";
    }  
      
    // Also taken by 9200 and 9201, which get no gen_payload.
    if (is82compatible(version)) {
        // 8200 through 9013, plus 9200 and 9201. It has 19 placeholders: msgid 17, signature 18,
        // transformation 19.
        return "begin dbms_aqin.aq$_jms_enqueue_object_message(" + 
            "queue_name => ?, " +         //#1
            "sender_name => ?, " +        //#2
            "sender_addr=> ?, " +         //#3
            "sender_protocol => ?, " +    //#4
            "original_msgid => ?, " +     //#5
            "correlation => ?, " +        //#6
            "visibility => ?, " +         //#7
            "priority => ?, " +           //#8
            "delay => ?, " +              //#9
            "expiration=> ?, " +          //#10
            "relative_msgid => ?, " +     //#11
            "sequence_deviation => ?, " + //#12
            "exception_queue => ?, " +    //#13
            "payload_type => ?, " +       //#14
            "raw_user_data => null, " +
            "object_message => ?, " +     //#16
            "recipients => ?, " +         //#17
            "msgid => ?, " +              //#18
            "signature => ?, " +          //#19  
            "transformation => ? " +      //#20 
            "); " +
            "end;";
        
    }

    // 8.1.7
    return "begin dbms_aqin.aq$_jms_enqueue_object_message(" + 
                    "queue_name => ?, " +         //#1
                    "sender_name => ?, " +        //#2
                    "sender_addr=> ?, " +         //#3
                    "sender_protocol => ?, " +    //#4
                    "original_msgid => ?, " +     //#5
                    "correlation => ?, " +        //#6
                    "visibility => ?, " +         //#7
                    "priority => ?, " +           //#8
                    "delay => ?, " +              //#9
                    "expiration=> ?, " +          //#10
                    "relative_msgid => ?, " +     //#11
                    "sequence_deviation => ?, " + //#12
                    "exception_queue => ?, " +    //#13
                    "payload_type => ?, " +       //#14
                    "raw_user_data => null, " +
                    "object_message => ?, " +     //#16
                    "recipients => ?, " +         //#17
                    "msgid => ? " +               //#18
                    "); " +
                    "end; ";
    }
  
  /**
   * Builds the stream-message enqueue call: same ladder and counts as the bytes-message builder,
   * with stream_message as the 15th placeholder.
   */
  static String getEnquStreamMsgStmtByVersion(short version) {
  
    // 10.2 and above 
    if(is102compatible(version)) 
       return "begin dbms_aqin.aq$_jms_enqueue_stream_message(" + 
               "queue_name => ?, " +       //#1
               "sender_name => ?, " +      //#2
               "sender_addr=> ?, " +       //#3
               "sender_protocol => ?, " +  //#4
               "original_msgid => ?, " +   //#5
               "correlation => ?, " +      //#6
               "visibility => ?, " +       //#7
               "priority => ?, " +         //#8
               "delay => ?, " +            //#9
               "expiration=> ?, " +        //#10
               "relative_msgid => ?, " +   //#11
               "sequence_deviation => ?, "+//#12
               "exception_queue => ?, " +  //#13
               "payload_type => ?, " +     //#14
               "raw_user_data => null, " +
               "stream_message => ?, " +  //#16  
               "recipients => ?, " +      //#17
               "msgid => ?, " +           //#18
               "gen_payload => ?, " +     //#19  
               "signature => ?, " +       //#20
               "transformation => ?, " +  //#21
               "create_new_lob => ?, " +  //#22 
               "delivery_mode =>?); " +   //#23 
               "end; ";

    // create_new_lob without delivery_mode, for 10.0 and 10.1.
    if(is10compatible(version)) 
       return "begin dbms_aqin.aq$_jms_enqueue_stream_message(" + 
         "queue_name => ?, " +         //#1
         "sender_name => ?, " +        //#2
         "sender_addr=> ?, " +         //#3
         "sender_protocol => ?, " +    //#4
         "original_msgid => ?, " +     //#5
         "correlation => ?, " +        //#6
         "visibility => ?, " +         //#7
         "priority => ?, " +           //#8
         "delay => ?, " +              //#9
         "expiration=> ?, " +          //#10
         "relative_msgid => ?, " +     //#11
         "sequence_deviation => ?, "+  //#12
         "exception_queue => ?, " +    //#13
         "payload_type => ?, " +       //#14
         "raw_user_data => null, " +
         "stream_message => ?, " +     //#16  
         "recipients => ?, " +         //#17
         "msgid => ?, " +              //#18
         "gen_payload => ?, " +        //#19  
         "signature => ?, " +          //#20
         "transformation => ?, " +     //#21
         "create_new_lob => ? " +      //#22 
         "); " +
         "end; ";
     
     // Only below 10000 and outside 9200 to 9201; adds gen_payload.
     if (hasGenMsgSupport(version)) {
        // Reached only after the 10.2 and 10.0 returns above have been ruled out, so only below
        // 10000. It has 20 placeholders, with stream_message at 15 and gen_payload at 18.
        return "begin dbms_aqin.aq$_jms_enqueue_stream_message(" + 
            "queue_name => ?, " +         //#1
            "sender_name => ?, " +        //#2
            "sender_addr=> ?, " +         //#3
            "sender_protocol => ?, " +    //#4
            "original_msgid => ?, " +     //#5
            "correlation => ?, " +        //#6
            "visibility => ?, " +         //#7
            "priority => ?, " +           //#8
            "delay => ?, " +              //#9
            "expiration=> ?, " +          //#10
            "relative_msgid => ?, " +     //#11
            "sequence_deviation => ?, "+  //#12
            "exception_queue => ?, " +    //#13
            "payload_type => ?, " +       //#14
            "raw_user_data => null, " +
            "stream_message => ?, " +     //#16  
            "recipients => ?, " +         //#17
            "msgid => ?, " +              //#18
            "gen_payload => ?, " +        //#19  
            "signature => ?, " +          //#20
            "transformation => ?" +       //#21
            "); " +
            "end;";
     }
     
     // Also taken by 9200 and 9201, which get no gen_payload.
     if (is82compatible(version)) {
        // 8200 through 9013, plus 9200 and 9201. It has 19 placeholders, with signature at 18 and
        // transformation last at 19.
        return "begin dbms_aqin.aq$_jms_enqueue_stream_message(" + 
            "queue_name => ?, " +         //#1
            "sender_name => ?, " +        //#2
            "sender_addr=> ?, " +         //#3
            "sender_protocol => ?, " +    //#4
            "original_msgid => ?, " +     //#5
            "correlation => ?, " +        //#6
            "visibility => ?, " +         //#7
            "priority => ?, " +           //#8
            "delay => ?, " +              //#9
            "expiration=> ?, " +          //#10
            "relative_msgid => ?, " +     //#11
            "sequence_deviation => ?, "+  //#12
            "exception_queue => ?, " +    //#13
            "payload_type => ?, " +       //#14
            "raw_user_data => null, " +
            "stream_message => ?, " +     //#16  
            "recipients => ?, " +         //#17
            "msgid => ?, " +              //#18
            "signature => ?, " +          //#19
            "transformation => ?" +       //#20
            "); " +
            "end; ";
     }

     // 8.1.7
     return "begin dbms_aqin.aq$_jms_enqueue_stream_message(" + 
         "queue_name => ?, " +         //#1
         "sender_name => ?, " +        //#2
         "sender_addr=> ?, " +         //#3
         "sender_protocol => ?, " +    //#4
         "original_msgid => ?, " +     //#5
         "correlation => ?, " +        //#6
         "visibility => ?, " +         //#7
         "priority => ?, " +           //#8
         "delay => ?, " +              //#9
         "expiration=> ?, " +          //#10
         "relative_msgid => ?, " +     //#11
         "sequence_deviation => ?, "+  //#12
         "exception_queue => ?, " +    //#13
         "payload_type => ?, " +       //#14
         "raw_user_data => null, " +
         "stream_message => ?, " +     //#16  
         "recipients => ?, " +         //#17
         "msgid => ? " +               //#18
         "); " +
         "end; ";
  }
  
  /**
   * Builds the text-message enqueue call: same ladder and counts as the bytes-message builder,
   * with text_message as the 15th placeholder.
   */
  static String getEnquTextMsgStmtByVersion(short version) {
     
     // 10.2 and above 
     if (is102compatible(version)) {
        // 10200 and up. It has 22 placeholders; text_message binds at 15, labelled #16, and
        // delivery_mode binds at 22.
        return "begin dbms_aqin.aq$_jms_enqueue_text_message(" + 
            "queue_name => ?, " +         //#1
            "sender_name => ?, " +        //#2
            "sender_addr => ?, " +        //#3
            "sender_protocol => ?, " +    //#4
            "original_msgid => ?, " +     //#5
            "correlation => ?, " +        //#6
            "visibility => ?, " +         //#7
            "priority => ?, "+            //#8
            "delay => ?, " +              //#9
            "expiration=> ?, " +          //#10
            "relative_msgid => ?, " +     //#11
            "sequence_deviation => ?, " + //#12
            "exception_queue => ?, " +    //#13
            "payload_type => ?, " +       //#14
            "raw_user_data => null, " +
            "text_message => ?, " +       //#16  
            "recipients => ?, " +         //#17
            "msgid => ?, " +              //#18
            "gen_payload => ?, " +        //#19  
            "signature => ?, " +          //#20
            "transformation=> ?, " +      //#21
            "create_new_lob => ?, " +     //#22
            "delivery_mode =>?); " +      //#23
            "end; ";

     }

     // create_new_lob without delivery_mode, for 10.0 and 10.1.
     if (is10compatible(version)) {
        // 10000 through 10199. It has 21 placeholders, with create_new_lob at 21.
        return "begin dbms_aqin.aq$_jms_enqueue_text_message(" + 
               "queue_name => ?, " +         //#1
               "sender_name => ?, " +        //#2
               "sender_addr => ?, " +        //#3
               "sender_protocol => ?, " +    //#4
               "original_msgid => ?, " +     //#5
               "correlation => ?, " +        //#6
               "visibility => ?, " +         //#7
               "priority => ?, "+            //#8
               "delay => ?, " +              //#9
               "expiration=> ?, " +          //#10
               "relative_msgid => ?, " +     //#11
               "sequence_deviation => ?, " + //#12
               "exception_queue => ?, " +    //#13
               "payload_type => ?, " +       //#14
               "raw_user_data => null, " +
               "text_message => ?, " +       //#16  
               "recipients => ?, " +         //#17
               "msgid => ?, " +              //#18
               "gen_payload => ?, " +        //#19  
               "signature => ?, " +          //#20
               "transformation=> ?, " +      //#21
               "create_new_lob => ? " +      //#22
               "); " +
               "end; ";
     }
     
    // Only below 10000 and outside 9200 to 9201; adds gen_payload.
    if (hasGenMsgSupport(version)) {
        // 9014 through 9199 and 9202 through 9999. It has 20 placeholders: gen_payload 18,
        // signature 19, transformation 20.
        return "begin dbms_aqin.aq$_jms_enqueue_text_message(" + 
            "queue_name => ?, " +         //#1
            "sender_name => ?, " +        //#2
            "sender_addr => ?, " +        //#3
            "sender_protocol => ?, " +    //#4
            "original_msgid => ?, " +     //#5
            "correlation => ?, " +        //#6
            "visibility => ?, " +         //#7
            "priority => ?, "+            //#8
            "delay => ?, " +              //#9
            "expiration=> ?, " +          //#10
            "relative_msgid => ?, " +     //#11
            "sequence_deviation => ?, " + //#12
            "exception_queue => ?, " +    //#13
            "payload_type => ?, " +       //#14
            "raw_user_data => null, " +
            "text_message => ?, " +       //#16  
            "recipients => ?, " +         //#17
            "msgid => ?, " +              //#18
            "gen_payload => ?, " +        //#19  
            "signature => ?, " +          //#20
            "transformation=> ? " +       //#21
            "); " +
            "end;";
         
    }
     
    // Also taken by 9200 and 9201, which get no gen_payload.
    if (is82compatible(version)) {
        // 8200 through 9013, plus 9200 and 9201. It has 19 placeholders, with transformation last
        // at 19.
        return "begin dbms_aqin.aq$_jms_enqueue_text_message(" + 
            "queue_name => ?, " +         //#1
            "sender_name => ?, " +        //#2
            "sender_addr => ?, " +        //#3
            "sender_protocol => ?, " +    //#4
            "original_msgid => ?, " +     //#5
            "correlation => ?, " +        //#6
            "visibility => ?, " +         //#7
            "priority => ?, "+            //#8
            "delay => ?, " +              //#9
            "expiration=> ?, " +          //#10
            "relative_msgid => ?, " +     //#11
            "sequence_deviation => ?, " + //#12
            "exception_queue => ?, " +    //#13
            "payload_type => ?, " +       //#14
            "raw_user_data => null, " +
            "text_message => ?, " +       //#16  
            "recipients => ?, " +         //#17
            "msgid => ?, " +              //#18
            "signature => ?, " +          //#19
            "transformation=> ? " +       //#20
            "); " +
            "end; ";
    }
   
    // 8.1.7
    return "begin dbms_aqin.aq$_jms_enqueue_text_message(" + 
         "queue_name => ?, " +         //#1
         "sender_name => ?, " +        //#2
         "sender_addr => ?, " +        //#3
         "sender_protocol => ?, " +    //#4
         "original_msgid => ?, " +     //#5
         "correlation => ?, " +        //#6
         "visibility => ?, " +         //#7
         "priority => ?, "+            //#8
         "delay => ?, " +              //#9
         "expiration=> ?, " +          //#10
         "relative_msgid => ?, " +     //#11
         "sequence_deviation => ?, " + //#12
         "exception_queue => ?, " +    //#13
         "payload_type => ?, " +       //#14
         "raw_user_data => null, " +
         "text_message => ?, " +       //#16  
         "recipients => ?, " +         //#17
         "msgid => ? " +               //#18
         "); " +
         "end; ";

  }

  /**
   * Returns the bind position of argument key in the enqueue statement chosen by type. Returns
   * UNSUPPORTED_PARAMETER (-1) when the name is not in that statement's map, or when the map entry
   * rejects this server version. Callers must check for -1 before binding, because JDBC parameter
   * indexes start at 1. Keys must match exactly, case included, and a null key finds no entry, so
   * it also gives -1. Example: (10200, ADT_ENQU_STMT, "gen_payload") gives -1 because only the JMS
   * map has that key. (10200, JMS_ENQU_STMT, "delivery_mode") gives 22 when its entry accepts the
   * version.
   */
  static int getEnqueueStmtIndex(short version, 
                                 int type, String key) 
      throws JMSException {

      // Stays null for a name missing from the chosen map, which the check below turns into
      // UNSUPPORTED_PARAMETER.
      VersionParameter vp = null;
      
      // type decides which of the three maps is read. The maps disagree from position 16 on, so
      // type must name the statement whose string was actually prepared.
      switch (type) {

        // One constant covers all five JMS message builders, which share one layout; the message
        // argument of any of them is looked up under the single key jms_message.
        case JMS_ENQU_STMT:
             // get returns null for an absent key, and for a null key, which HashMap accepts.
             // Every value the static initializer stores is a VersionParameter, so the cast
             // matches those entries.
             vp = (VersionParameter)JMS_ENQU_STMT_INDEX.get(key);
             // Without this break the switch would fall into the ADT case and replace vp with that
             // map's entry for the same key: msgid would come back as 16 instead of 17.
             break;

        // For enqueue_obj calls that carry a recipient list.
        case ADT_ENQU_STMT:
             // Reads positions where msgid (16) precedes recipients (17).
             vp = (VersionParameter)ADT_ENQU_STMT_INDEX.get(key);
             // Without this break control would fall into the no-recipient case, and signature
             // would come back as 17 instead of 18.
             break;             

        // For enqueue_obj_no_recpl, whose map has no recipients key, so asking it for recipients
        // gives UNSUPPORTED_PARAMETER.
        case ADT_NOREP_ENQU_STMT:
             // A key missing from this map leaves vp null, which is reported below as
             // UNSUPPORTED_PARAMETER.
             vp = (VersionParameter)ADT_NOREP_ENQU_STMT_INDEX.get(key);
             // Without this break control would reach the default branch and report error 122 even
             // for a valid type.
             break;             

      // Any type other than the three statement constants is reported through AQjmsError with code
      // 122 and the offending value in the message.
      default:
        // Reached for any other type value, such as 0 or 4. If throwEx returns rather than
        // throwing, vp is still null and the method goes on to return UNSUPPORTED_PARAMETER.
        AQjmsError.throwEx(
            122, new StringBuffer().append(
              "Invalid enqueue statement type:").append(type).toString());
              
      }
         
      // unknown parameter
      if (vp == null)
          return UNSUPPORTED_PARAMETER;

      // parameter is only bound if the server version supports it; in the JMS statements without
      // gen_payload the parameters after it sit one place lower
      if (vp.vs.support(version))
         return (type == JMS_ENQU_STMT && vp.index > 18 && !hasGenMsgSupport(version))
                ? vp.index - 1 : vp.index;
      else
         return UNSUPPORTED_PARAMETER;

  }   
  
  /**
   * 3 positional placeholders from 9200. Older servers get 2 placeholders in named notation, queue
   * then subscriber.
   */
  static String getRemoveSubStmtByVersion(short version) {
  
    // Uses the same 9200 threshold as the add and alter builders. A 9201 server gets 3
    // placeholders, while 9013 gets the 2-placeholder named form, bound in the order queue,
    // subscriber.
    if (is92compatible(version)) 
        return "begin dbms_aqjms.aq$_remove_subscriber(?, ?, ?); end;";
    else 
        return "begin dbms_aqjms.aq$_remove_subscriber(queue => ?, subscriber => ?); end;";
  }

  /**
   * True for 9014 through 9199 and from 9202 up; 9200 and 9201 are left out. Examples: 9014 and
   * 9100 give true, 9200 and 9201 give false, 9202 and 10200 give true, 8200 gives false. Because
   * it stays true for every 10.x version, the builders test it only after their is10compatible
   * branches.
   */
  static boolean hasGenMsgSupport(short version) {

    // Two ranges joined by ||: the first admits 9014 to 9199 and the second every value from 9202
    // up, while 9200 and 9201 satisfy neither. getEnqueueStmtIndex also uses this test to lower
    // JMS positions above 18 by one.
    if ((version >= 9014 && version < 9200) ||
        version >= 9202) 
       return true;
    else
       return false;
  }

  /**
   * Same threshold as is10compatible.
   */
  static boolean hasTempLobSupport(short version) {

   // The JMS builders test is10compatible instead, so create_new_lob appears in a statement
   // exactly when this returns true; the two thresholds have to stay equal for that to hold.
   if ((version >= 10000))
        return true;
    else 
        return false;
         
  }

  /**
   * Versions here carry the release in the thousands, as the branch comments show: 10200 is 10.2,
   * 8200 is 8.2. Every check is open-ended, so any later version gets the newest statement form.
   */
  static boolean is102compatible(short version) {
     // version is a short widened to int for the comparison: 10201 gives true and 10199 gives
     // false.
     return (version >= 10200);
  }
  
  /**
   * Bounds the 10.0 branch of the JMS builders and the 9-placeholder subscriber_exists form: 10000
   * and 10100 give true, 9202 gives false.
   */
  static boolean is10compatible(short version) {
     return (version >= 10000);
  }

  /**
   * 8170 gives false, so such a server falls through to the oldest forms, while 9201 gives true
   * and takes the 8.2 forms whenever no higher test matched first.
   */
  static boolean is82compatible(short version) {
      return (version >= 8200);
  }
  
  /**
   * Used only by the subscriber builders. 9200 gives true, so a 9200 server gets 5-placeholder add
   * and alter calls even though it lacks gen_payload support.
   */
  static boolean is92compatible(short version)
  {
    return (version >= 9200);
  }

  /**
   * Ties a bind position to the rule that decides whether the argument is present in the statement
   * for a given server version.
   */
  static class VersionParameter {
     /**
      * 1-based position among the ? placeholders of the newest statement form; the literal
      * raw_user_data => null is never counted.
      */
     int index;
     /**
      * Its support(version) result decides whether getEnqueueStmtIndex returns index or
      * UNSUPPORTED_PARAMETER.
      */
     VersionSupport vs;

     /**
      * Stores both values as given, with no check. getEnqueueStmtIndex calls vs.support for any
      * key it finds, so a null rule would make that lookup fail with a NullPointerException.
      */
     VersionParameter(int index, VersionSupport vs) {
        this.index = index;
        this.vs = vs;
     }
  }
    
}
