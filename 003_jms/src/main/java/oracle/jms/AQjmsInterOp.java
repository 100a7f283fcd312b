/*
 * Builds the PL/SQL anonymous blocks that a JMS client sends to the database for enqueue, dequeue
 * and subscriber calls, and picks the text by a short numeric database version. It also maps
 * enqueue parameter names to the positions of their bind placeholders. Each statement getter tests
 * the version against the threshold predicates at the end of the class, from the highest threshold
 * down, and returns one fixed string. The three static maps are filled once in the class
 * initializer and record, for each procedure parameter, its placeholder position in the newest
 * statement form and a version check. getEnqueueStmtIndex reads these maps so that a caller can
 * bind by name without knowing which form was chosen. Positions only line up when the same
 * dbversion is passed both to the statement getter and to getEnqueueStmtIndex.
 */
package oracle.jms;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

/**
 * Holds only static members: type constants and lookup maps in fields, and version predicates and
 * statement builders in package-private methods. No instance state is kept; all shared data lives
 * in the three maps filled by the static initializer.
 */
public class AQjmsInterOp {
    
    /**
     * Enqueue statement types: the JMS (RAW) enqueue stored procedure, the ADT (object type)
     * enqueue stored procedure, and the ADT enqueue stored procedure without recipient list.
     */
    public static final int JMS_ENQU_STMT = 1;
    /**
     * This type selects ADT_ENQU_STMT_INDEX in getEnqueueStmtIndex. Its positions match
     * getEnquAdtStmtByVersion, where recipients follows msgid rather than preceding it as in the
     * JMS forms.
     */
    public static final int ADT_ENQU_STMT = 2;
    /**
     * This type selects ADT_NOREP_ENQU_STMT_INDEX, which matches getEnquAdtNoRecplStmtByVersion.
     * That form has no recipients placeholder, so signature, transformation and delivery_mode sit
     * one place lower than in the ADT form: 17, 18 and 19 instead of 18, 19 and 20.
     */
    public static final int ADT_NOREP_ENQU_STMT = 3;

    /**
     * getEnqueueStmtIndex returns this when the name is absent from the chosen map or the entry's
     * version check rejects the version. JDBC parameter indexes start at 1, so a negative value
     * cannot be mistaken for a real position and can be tested for before binding.
     */
    public static final int UNSUPPORTED_PARAMETER = -1;

    /*
     * Index maps for the enqueue PL/SQL calls. Each map is keyed by the stored procedure
     * parameter name; the value is a VersionParameter holding the position of the placeholder
     * and a VersionSupport object telling whether the parameter exists in a given db version.
     *
     * A parameter that is unknown for the statement type, or not supported in the given
     * version, gets the index UNSUPPORTED_PARAMETER (see getEnqueueStmtIndex).
     */
    public static final Map JMS_ENQU_STMT_INDEX ;
    /**
     * Keyed like JMS_ENQU_STMT_INDEX, but with object_user_data at 15 in the payload slot and
     * msgid before recipients. It has no gen_payload or create_new_lob entries, so asking for
     * either name yields UNSUPPORTED_PARAMETER.
     */
    public static final Map ADT_ENQU_STMT_INDEX ;
    /**
     * Same names as ADT_ENQU_STMT_INDEX minus recipients; every name after msgid therefore sits
     * one position lower.
     */
    public static final Map ADT_NOREP_ENQU_STMT_INDEX ;

    static {
        // Entries are added only in this initializer, and getEnqueueStmtIndex reads the maps
        // directly. Any later put or remove on these public maps would change its answers for
        // every caller that follows.
        JMS_ENQU_STMT_INDEX = new HashMap();
        ADT_ENQU_STMT_INDEX = new HashMap();
        ADT_NOREP_ENQU_STMT_INDEX = new HashMap();
       
        // Positions 1 to 22 follow the placeholder order of the 10.2 forms built by the five
        // getEnqu*MsgStmtByVersion methods. The literal raw_user_data => null in those statements
        // takes no placeholder, which is why jms_message comes right after payload_type at 15. The
        // name jms_message stands for whichever of text_message, map_message, bytes_message,
        // stream_message or object_message the chosen getter emits.
        JMS_ENQU_STMT_INDEX.put("queue_name",          new VersionParameter(1, new NormalVersionSupport(8170)));
        JMS_ENQU_STMT_INDEX.put("sender_name",         new VersionParameter(2, new NormalVersionSupport(8170)));
        JMS_ENQU_STMT_INDEX.put("sender_addr",         new VersionParameter(3, new NormalVersionSupport(8170)));
        JMS_ENQU_STMT_INDEX.put("sender_protocol",     new VersionParameter(4, new NormalVersionSupport(8170)));
        JMS_ENQU_STMT_INDEX.put("original_msgid",      new VersionParameter(5, new NormalVersionSupport(8170)));
        JMS_ENQU_STMT_INDEX.put("correlation",         new VersionParameter(6, new NormalVersionSupport(8170)));
        JMS_ENQU_STMT_INDEX.put("visibility",          new VersionParameter(7, new NormalVersionSupport(8170)));
        JMS_ENQU_STMT_INDEX.put("priority",            new VersionParameter(8, new NormalVersionSupport(8170)));
        JMS_ENQU_STMT_INDEX.put("delay",               new VersionParameter(9, new NormalVersionSupport(8170)));
        JMS_ENQU_STMT_INDEX.put("expiration",          new VersionParameter(10, new NormalVersionSupport(8170)));
        JMS_ENQU_STMT_INDEX.put("relative_msgid",      new VersionParameter(11, new NormalVersionSupport(8170)));
        JMS_ENQU_STMT_INDEX.put("sequence_deviation",  new VersionParameter(12, new NormalVersionSupport(8170)));
        JMS_ENQU_STMT_INDEX.put("exception_queue",     new VersionParameter(13, new NormalVersionSupport(8170)));
        JMS_ENQU_STMT_INDEX.put("payload_type",        new VersionParameter(14, new NormalVersionSupport(8170)));
        JMS_ENQU_STMT_INDEX.put("jms_message",         new VersionParameter(15, new NormalVersionSupport(8170)));
        JMS_ENQU_STMT_INDEX.put("recipients",          new VersionParameter(16, new NormalVersionSupport(8170)));
        JMS_ENQU_STMT_INDEX.put("msgid",               new VersionParameter(17, new NormalVersionSupport(8170)));
        // gen_payload is the only entry checked by GenMsgSupport rather than a numeric threshold.
        // Its position 18 is also the pivot in getEnqueueStmtIndex: when hasGenMsgSupport is
        // false, every JMS entry stored above 18 is returned one lower, because the form without
        // gen_payload closes that gap.
        JMS_ENQU_STMT_INDEX.put("gen_payload",         new VersionParameter(18, new GenMsgSupport()));
        // Trace for version 9200: the text getter skips the gen_payload form, since
        // hasGenMsgSupport(9200) is false, and picks the is82compatible form, where signature is
        // the 18th placeholder. If the version check passes, getEnqueueStmtIndex turns the stored
        // 19 into 18.
        JMS_ENQU_STMT_INDEX.put("signature",           new VersionParameter(19, new NormalVersionSupport(9000)));
        JMS_ENQU_STMT_INDEX.put("transformation",      new VersionParameter(20, new NormalVersionSupport(9000)));
        // create_new_lob appears only in the 10.1 and 10.2 forms, and delivery_mode only in the
        // 10.2 form. hasGenMsgSupport is true for every version from 10000 up, so their stored 21
        // and 22 are returned without the shift whenever the check passes.
        JMS_ENQU_STMT_INDEX.put("create_new_lob",      new VersionParameter(21, new NormalVersionSupport(10000)));
        // delivery_mode is the 22nd and last placeholder; the JMS getters emit it only when
        // is102compatible holds, that is from 10200 up.
        JMS_ENQU_STMT_INDEX.put("delivery_mode",       new VersionParameter(22, new NormalVersionSupport(10200)));


        // Positions follow the 10.2 form of getEnquAdtStmtByVersion. No gen_payload or
        // create_new_lob appear in the ADT statements, and getEnqueueStmtIndex applies its shift
        // only to JMS_ENQU_STMT, so these numbers are returned as stored.
        ADT_ENQU_STMT_INDEX.put("queue_name",          new VersionParameter(1, new NormalVersionSupport(8170)));
        ADT_ENQU_STMT_INDEX.put("sender_name",         new VersionParameter(2, new NormalVersionSupport(8170)));
        ADT_ENQU_STMT_INDEX.put("sender_addr",         new VersionParameter(3, new NormalVersionSupport(8170)));
        ADT_ENQU_STMT_INDEX.put("sender_protocol",     new VersionParameter(4, new NormalVersionSupport(8170)));
        ADT_ENQU_STMT_INDEX.put("original_msgid",      new VersionParameter(5, new NormalVersionSupport(8170)));
        ADT_ENQU_STMT_INDEX.put("correlation",         new VersionParameter(6, new NormalVersionSupport(8170)));
        ADT_ENQU_STMT_INDEX.put("visibility",          new VersionParameter(7, new NormalVersionSupport(8170)));
        ADT_ENQU_STMT_INDEX.put("priority",            new VersionParameter(8, new NormalVersionSupport(8170)));
        ADT_ENQU_STMT_INDEX.put("delay",               new VersionParameter(9, new NormalVersionSupport(8170)));
        ADT_ENQU_STMT_INDEX.put("expiration",          new VersionParameter(10, new NormalVersionSupport(8170)));
        ADT_ENQU_STMT_INDEX.put("relative_msgid",      new VersionParameter(11, new NormalVersionSupport(8170)));
        ADT_ENQU_STMT_INDEX.put("sequence_deviation",  new VersionParameter(12, new NormalVersionSupport(8170)));
        ADT_ENQU_STMT_INDEX.put("exception_queue",     new VersionParameter(13, new NormalVersionSupport(8170)));
        ADT_ENQU_STMT_INDEX.put("payload_type",        new VersionParameter(14, new NormalVersionSupport(8170)));
        // object_user_data takes the payload slot that jms_message has in the JMS map. After it,
        // msgid precedes recipients, the reverse of the JMS order, so the two maps disagree from
        // position 16 on.
        ADT_ENQU_STMT_INDEX.put("object_user_data",    new VersionParameter(15, new NormalVersionSupport(8170)));
        ADT_ENQU_STMT_INDEX.put("msgid",               new VersionParameter(16, new NormalVersionSupport(8170)));
        ADT_ENQU_STMT_INDEX.put("recipients",          new VersionParameter(17, new NormalVersionSupport(8170)));
        ADT_ENQU_STMT_INDEX.put("signature",           new VersionParameter(18, new NormalVersionSupport(9000)));
        ADT_ENQU_STMT_INDEX.put("transformation",      new VersionParameter(19, new NormalVersionSupport(9000)));
        ADT_ENQU_STMT_INDEX.put("delivery_mode",       new VersionParameter(20, new NormalVersionSupport(10200)));


        // Positions follow getEnquAdtNoRecplStmtByVersion, which binds no recipient list; the
        // first 16 entries match the ADT map exactly.
        ADT_NOREP_ENQU_STMT_INDEX.put("queue_name",          new VersionParameter(1, new NormalVersionSupport(8170)));
        ADT_NOREP_ENQU_STMT_INDEX.put("sender_name",         new VersionParameter(2, new NormalVersionSupport(8170)));
        ADT_NOREP_ENQU_STMT_INDEX.put("sender_addr",         new VersionParameter(3, new NormalVersionSupport(8170)));
        ADT_NOREP_ENQU_STMT_INDEX.put("sender_protocol",     new VersionParameter(4, new NormalVersionSupport(8170)));
        ADT_NOREP_ENQU_STMT_INDEX.put("original_msgid",      new VersionParameter(5, new NormalVersionSupport(8170)));
        ADT_NOREP_ENQU_STMT_INDEX.put("correlation",         new VersionParameter(6, new NormalVersionSupport(8170)));
        ADT_NOREP_ENQU_STMT_INDEX.put("visibility",          new VersionParameter(7, new NormalVersionSupport(8170)));
        ADT_NOREP_ENQU_STMT_INDEX.put("priority",            new VersionParameter(8, new NormalVersionSupport(8170)));
        ADT_NOREP_ENQU_STMT_INDEX.put("delay",               new VersionParameter(9, new NormalVersionSupport(8170)));
        ADT_NOREP_ENQU_STMT_INDEX.put("expiration",          new VersionParameter(10, new NormalVersionSupport(8170)));
        ADT_NOREP_ENQU_STMT_INDEX.put("relative_msgid",      new VersionParameter(11, new NormalVersionSupport(8170)));
        ADT_NOREP_ENQU_STMT_INDEX.put("sequence_deviation",  new VersionParameter(12, new NormalVersionSupport(8170)));
        ADT_NOREP_ENQU_STMT_INDEX.put("exception_queue",     new VersionParameter(13, new NormalVersionSupport(8170)));
        ADT_NOREP_ENQU_STMT_INDEX.put("payload_type",        new VersionParameter(14, new NormalVersionSupport(8170)));
        ADT_NOREP_ENQU_STMT_INDEX.put("object_user_data",    new VersionParameter(15, new NormalVersionSupport(8170)));
        ADT_NOREP_ENQU_STMT_INDEX.put("msgid",               new VersionParameter(16, new NormalVersionSupport(8170)));
        // signature is 17 here because no recipients placeholder precedes it. In the 8.2
        // no-recipient form it is also the 17th placeholder, so this type needs no adjustment
        // between versions.
        ADT_NOREP_ENQU_STMT_INDEX.put("signature",           new VersionParameter(17, new NormalVersionSupport(9000)));
        ADT_NOREP_ENQU_STMT_INDEX.put("transformation",      new VersionParameter(18, new NormalVersionSupport(9000)));
        ADT_NOREP_ENQU_STMT_INDEX.put("delivery_mode",       new VersionParameter(19, new NormalVersionSupport(10200)));

    }
  
    /*
     * These methods are used to get the Enqueue PL/SQL and subscriber PL/SQL strings that 
     * go with the corresponding versions.
     */ 
    static String getEnquTextMsgStmtByVersion(short dbversion) {
        
      // The empty initial value is always replaced, because the final else takes every version
      // that the earlier tests reject.
      String enqu_txt_msg_stmt = "";

      // The tests run from the highest threshold down, so the first match is the widest form the
      // version accepts. For example, 10100 fails is102compatible and passes is10compatible, so it
      // gets the form that ends with create_new_lob, with 21 placeholders.
      if (AQjmsInterOp.is102compatible(dbversion)) {
       
         // 10.2 enq_text_msg sql
         enqu_txt_msg_stmt = 
          "begin "+
              "dbms_aqin.aq$_jms_enqueue_text_message("+
                 "queue_name => ?, "+
                 "sender_name => ?, "+
                 "sender_addr => ?, "+
                 "sender_protocol => ?, "+
                 "original_msgid => ?, "+
                 "correlation => ?, "+
                 "visibility => ?, "+
                 "priority => ?, "+
                 "delay => ?, "+
                 "expiration=> ?, "+
                 "relative_msgid => ?, "+
                 "sequence_deviation => ?, "+
                 "exception_queue => ?, "+
                 "payload_type => ?, "+  
                 "raw_user_data => null, "+
                 "text_message => ?, "+
                 "recipients => ?, "+
                 "msgid => ?, "+
                 "gen_payload => ?, "+
                 "signature => ?, "+
                 "transformation=> ?, "+
                 "create_new_lob => ?, "+
                 "delivery_mode =>?"+
              "); "+
          "end; ";
      }
      else if (AQjmsInterOp.is10compatible(dbversion)) {
      // 10.1 enq_text_msg sql
        enqu_txt_msg_stmt = 
          "begin "+
              "dbms_aqin.aq$_jms_enqueue_text_message("+
                 "queue_name => ?, "+
                 "sender_name => ?, "+
                 "sender_addr => ?, "+
                 "sender_protocol => ?, "+
                 "original_msgid => ?, "+
                 "correlation => ?, "+
                 "visibility => ?, "+
                 "priority => ?, "+
                 "delay => ?, "+
                 "expiration=> ?, "+
                 "relative_msgid => ?, "+
                 "sequence_deviation => ?, "+
                 "exception_queue => ?, "+
                 "payload_type => ?, "+  
                 "raw_user_data => null, "+
                 "text_message => ?, "+
                 "recipients => ?, "+
                 "msgid => ?, "+
                 "gen_payload => ?, "+
                 "signature => ?, "+
                 "transformation=> ?, "+
                 "create_new_lob => ? "+
              "); "+
          "end; ";
      }
      else if (AQjmsInterOp.hasGenMsgSupport(dbversion)) {
      // version with gen_payload support
      enqu_txt_msg_stmt = 
          "begin "+
              "dbms_aqin.aq$_jms_enqueue_text_message("+
                 "queue_name => ?, "+
                 "sender_name => ?, "+
                 "sender_addr => ?, "+
                 "sender_protocol => ?, "+
                 "original_msgid => ?, "+
                 "correlation => ?, "+
                 "visibility => ?, "+
                 "priority => ?, "+
                 "delay => ?, "+
                 "expiration=> ?, "+
                 "relative_msgid => ?, "+
                 "sequence_deviation => ?, "+
                 "exception_queue => ?, "+
                 "payload_type => ?, "+  
                 "raw_user_data => null, "+
                 "text_message => ?, "+
                 "recipients => ?, "+
                 "msgid => ?, "+
                 "gen_payload => ?, "+
                 "signature => ?, "+
                 "transformation=> ? "+
              "); "+
          "end;";
      
      }
      else if (AQjmsInterOp.is82compatible(dbversion)) {
        // Reached for 8200 to 9013 and for 9200 to 9201, the ranges where is82compatible holds but
        // hasGenMsgSupport does not. This form has signature and transformation but no
        // gen_payload, giving 19 placeholders.
        enqu_txt_msg_stmt =
          "begin "+
              "dbms_aqin.aq$_jms_enqueue_text_message("+
                 "queue_name => ?, "+
                 "sender_name => ?, "+
                 "sender_addr => ?, "+
                 "sender_protocol => ?, "+
                 "original_msgid => ?, "+
                 "correlation => ?, "+
                 "visibility => ?, "+
                 "priority => ?, "+
                 "delay => ?, "+
                 "expiration=> ?, "+
                 "relative_msgid => ?, "+
                 "sequence_deviation => ?, "+
                 "exception_queue => ?, "+
                 "payload_type => ?, "+  
                 "raw_user_data => null, "+
                 "text_message => ?, "+
                 "recipients => ?, "+
                 "msgid => ?, "+
                 "signature => ?, "+
                 "transformation=> ? "+
              "); "+
          "end; ";
      }else { // 8.1.7
       // Below 8200 only 17 placeholders exist, ending with msgid. Binding a position above 17
       // would go past the end of this statement.
       enqu_txt_msg_stmt = 
          "begin "+
              "dbms_aqin.aq$_jms_enqueue_text_message("+
                 "queue_name => ?, "+
                 "sender_name => ?, "+
                 "sender_addr => ?, "+
                 "sender_protocol => ?, "+
                 "original_msgid => ?, "+
                 "correlation => ?, "+
                 "visibility => ?, "+
                 "priority => ?, "+
                 "delay => ?, "+
                 "expiration=> ?, "+
                 "relative_msgid => ?, "+
                 "sequence_deviation => ?, "+
                 "exception_queue => ?, "+
                 "payload_type => ?, "+  
                 "raw_user_data => null, "+
                 "text_message => ?, "+
                 "recipients => ?, "+
                 "msgid => ? "+
              "); "+
          "end; ";
      }
      
      // Callers bind placeholders by position, so any index taken from getEnqueueStmtIndex must be
      // computed with the same dbversion that chose this string.
      return enqu_txt_msg_stmt;
    
    }

    /**
     * Builds the map-message variant. Its branch order and placeholder counts (22, 21, 20, 19 and
     * 17) mirror getEnquTextMsgStmtByVersion, with map_message at position 15 where the text form
     * has text_message.
     */
    static String getEnquMapMsgStmtByVersion(short dbversion) {
        
      String enqu_map_msg_stmt = "";

      // From 10200 up, delivery_mode is added as the 22nd placeholder after create_new_lob.
      if (AQjmsInterOp.is102compatible(dbversion)) {
         // 10.2 enq_map_msg sql
          enqu_map_msg_stmt = 
             "begin "+
               "dbms_aqin.aq$_jms_enqueue_map_message("+
                 "queue_name => ?, "+      
                 "sender_name => ?, "+
                 "sender_addr =>?, "+
                 "sender_protocol => ?, "+
                 "original_msgid => ?, "+
                 "correlation => ?, "+
                 "visibility => ?, "+
                 "priority => ?, "+
                 "delay => ?, "+
                 "expiration=> ?, "+
                 "relative_msgid => ?, "+
                 "sequence_deviation => ?, "+
                 "exception_queue => ?, "+
                 "payload_type => ?, "+ 
                 "raw_user_data => null, "+
                 "map_message => ?, "+
                 "recipients => ?, "+
                 "msgid => ?, "+
                 "gen_payload => ?, "+
                 "signature => ?, "+
                 "transformation => ?, "+
                 "create_new_lob => ?, "+
                 "delivery_mode =>?"+   
               "); "+
            "end; ";
      }
      else if (AQjmsInterOp.is10compatible(dbversion)) {
      // 10.1 enq_map_msg sql
          enqu_map_msg_stmt = 
             "begin "+
               "dbms_aqin.aq$_jms_enqueue_map_message("+
                 "queue_name => ?, "+      
                 "sender_name => ?, "+
                 "sender_addr =>?, "+
                 "sender_protocol => ?, "+
                 "original_msgid => ?, "+
                 "correlation => ?, "+
                 "visibility => ?, "+
                 "priority => ?, "+
                 "delay => ?, "+
                 "expiration=> ?, "+
                 "relative_msgid => ?, "+
                 "sequence_deviation => ?, "+
                 "exception_queue => ?, "+
                 "payload_type => ?, "+ 
                 "raw_user_data => null, "+
                 "map_message => ?, "+
                 "recipients => ?, "+
                 "msgid => ?, "+ 
                 "gen_payload => ?, "+
                 "signature => ?, "+
                 "transformation => ?, "+
                 "create_new_lob => ? "+ 
               "); "+
            "end; ";
      }
      else if (AQjmsInterOp.hasGenMsgSupport(dbversion)) {
      // Reached for 9014 to 9199 and 9202 to 9999. gen_payload is placeholder 18, so signature and
      // transformation keep their stored positions 19 and 20.
      enqu_map_msg_stmt = 
             "begin "+
               "dbms_aqin.aq$_jms_enqueue_map_message("+
                 "queue_name => ?, "+      
                 "sender_name => ?, "+
                 "sender_addr =>?, "+
                 "sender_protocol => ?, "+
                 "original_msgid => ?, "+
                 "correlation => ?, "+
                 "visibility => ?, "+
                 "priority => ?, "+
                 "delay => ?, "+
                 "expiration=> ?, "+
                 "relative_msgid => ?, "+
                 "sequence_deviation => ?, "+
                 "exception_queue => ?, "+
                 "payload_type => ?, "+ 
                 "raw_user_data => null, "+
                 "map_message => ?, "+
                 "recipients => ?, "+
                 "msgid => ?, "+ 
                 "gen_payload => ?, "+
                 "signature => ?, "+
                 "transformation => ?"+
               "); "+
            "end;";
      }
      else if (AQjmsInterOp.is82compatible(dbversion)) {
       // Without gen_payload, signature and transformation become placeholders 18 and 19. This is
       // the gap that getEnqueueStmtIndex closes by subtracting one for stored JMS indexes above
       // 18.
       enqu_map_msg_stmt = 
             "begin "+
               "dbms_aqin.aq$_jms_enqueue_map_message("+
                 "queue_name => ?, "+      
                 "sender_name => ?, "+
                 "sender_addr =>?, "+
                 "sender_protocol => ?, "+
                 "original_msgid => ?, "+
                 "correlation => ?, "+
                 "visibility => ?, "+
                 "priority => ?, "+
                 "delay => ?, "+
                 "expiration=> ?, "+
                 "relative_msgid => ?, "+
                 "sequence_deviation => ?, "+
                 "exception_queue => ?, "+
                 "payload_type => ?, "+ 
                 "raw_user_data => null, "+
                 "map_message => ?, "+
                 "recipients => ?, "+
                 "msgid => ?, "+  
                 "signature => ?, "+
                 "transformation => ?"+
               "); "+
            "end; ";
      }
      else { // 8.1.7
        // Oldest form: 17 placeholders ending at msgid, with no signature or transformation.
        enqu_map_msg_stmt = 
             "begin "+
               "dbms_aqin.aq$_jms_enqueue_map_message("+
                 "queue_name => ?, "+      
                 "sender_name => ?, "+
                 "sender_addr =>?, "+
                 "sender_protocol => ?, "+
                 "original_msgid => ?, "+
                 "correlation => ?, "+
                 "visibility => ?, "+
                 "priority => ?, "+
                 "delay => ?, "+
                 "expiration=> ?, "+
                 "relative_msgid => ?, "+
                 "sequence_deviation => ?, "+
                 "exception_queue => ?, "+
                 "payload_type => ?, "+ 
                 "raw_user_data => null, "+
                 "map_message => ?, "+
                 "recipients => ?, "+
                 "msgid => ? "+  
               "); "+
            "end; ";
      }
      
      // The result is one of five fixed strings; the empty initial value never reaches the caller.
      return enqu_map_msg_stmt;
    }

    /**
     * Bytes-message variant on the same five-step version ladder; bytes_message fills position 15,
     * the slot that jms_message names in JMS_ENQU_STMT_INDEX.
     */
    static String getEnquBytesMsgStmtByVersion(short dbversion) {
     
      String enqu_bytes_msg_stmt = "";

      // Testing is102compatible before is10compatible matters: 10200 satisfies both, and with the
      // tests reversed a 10.2 database would get the form without the delivery_mode placeholder.
      if (AQjmsInterOp.is102compatible(dbversion))   {
             // 10.2 enq_bytes_msg sql
             enqu_bytes_msg_stmt = 
                "begin "+
                   "dbms_aqin.aq$_jms_enqueue_bytes_message("+ 
                      "queue_name => ?, "+  
                      "sender_name => ?, "+
                      "sender_addr => ?, "+
                      "sender_protocol => ?, "+
                      "original_msgid => ?, "+
                      "correlation => ?, "+
                      "visibility => ?, "+
                      "priority => ?, "+
                      "delay => ?, "+
                      "expiration=> ?, "+
                      "relative_msgid => ?, "+
                      "sequence_deviation => ?, "+
                      "exception_queue => ?, "+
                      "payload_type => ?, "+ 
                      "raw_user_data => null, "+
                      "bytes_message => ?, "+
                      "recipients => ?, "+
                      "msgid => ?, "+
                      "gen_payload => ?, "+
                      "signature => ?, "+
                      "transformation => ?, "+
                      "create_new_lob => ?, "+
                      "delivery_mode =>?"+
                   "); "+
                "end;";
         }
        else if (AQjmsInterOp.is10compatible(dbversion)) 
        {
              // 10.1 enq_bytes_msg sql
             enqu_bytes_msg_stmt = 
                "begin "+
                   "dbms_aqin.aq$_jms_enqueue_bytes_message("+ 
                      "queue_name => ?, "+  
                      "sender_name => ?, "+
                      "sender_addr => ?, "+
                      "sender_protocol => ?, "+
                      "original_msgid => ?, "+
                      "correlation => ?, "+
                      "visibility => ?, "+
                      "priority => ?, "+
                      "delay => ?, "+
                      "expiration=> ?, "+
                      "relative_msgid => ?, "+
                      "sequence_deviation => ?, "+
                      "exception_queue => ?, "+
                      "payload_type => ?, "+ 
                      "raw_user_data => null, "+
                      "bytes_message => ?, "+
                      "recipients => ?, "+
                      "msgid => ?, "+
                      "gen_payload => ?, "+
                      "signature => ?, "+
                      "transformation => ?, "+
                      "create_new_lob => ? "+
                   "); "+
                "end;";
         }
        else if (AQjmsInterOp.hasGenMsgSupport(dbversion)) {
              // version with gen_payload support
             enqu_bytes_msg_stmt = 
                "begin "+
                   "dbms_aqin.aq$_jms_enqueue_bytes_message("+ 
                      "queue_name => ?, "+  
                      "sender_name => ?, "+
                      "sender_addr => ?, "+
                      "sender_protocol => ?, "+
                      "original_msgid => ?, "+
                      "correlation => ?, "+
                      "visibility => ?, "+
                      "priority => ?, "+
                      "delay => ?, "+
                      "expiration=> ?, "+
                      "relative_msgid => ?, "+
                      "sequence_deviation => ?, "+
                      "exception_queue => ?, "+
                      "payload_type => ?, "+ 
                      "raw_user_data => null, "+
                      "bytes_message => ?, "+
                      "recipients => ?, "+
                      "msgid => ?, "+
                      "gen_payload => ?, "+
                      "signature => ?, "+
                      "transformation => ? "+
                   "); "+
                "end;";
         }      
         else if (AQjmsInterOp.is82compatible(dbversion)) {
         // 19-placeholder form for versions that pass is82compatible but fail hasGenMsgSupport.
         enqu_bytes_msg_stmt = 
                "begin "+
                   "dbms_aqin.aq$_jms_enqueue_bytes_message("+ 
                      "queue_name => ?, "+  
                      "sender_name => ?, "+
                      "sender_addr => ?, "+
                      "sender_protocol => ?, "+
                      "original_msgid => ?, "+
                      "correlation => ?, "+
                      "visibility => ?, "+
                      "priority => ?, "+
                      "delay => ?, "+
                      "expiration=> ?, "+
                      "relative_msgid => ?, "+
                      "sequence_deviation => ?, "+
                      "exception_queue => ?, "+
                      "payload_type => ?, "+ 
                      "raw_user_data => null, "+
                      "bytes_message => ?, "+
                      "recipients => ?, "+
                      "msgid => ?, "+
                      "signature => ?, "+
                      "transformation => ? "+
                   "); "+
                "end;";
         }
         else { // 8.1.7
         // 17-placeholder form for versions below 8200.
         enqu_bytes_msg_stmt = 
                "begin "+
                   "dbms_aqin.aq$_jms_enqueue_bytes_message("+ 
                      "queue_name => ?, "+  
                      "sender_name => ?, "+
                      "sender_addr => ?, "+
                      "sender_protocol => ?, "+
                      "original_msgid => ?, "+
                      "correlation => ?, "+
                      "visibility => ?, "+
                      "priority => ?, "+
                      "delay => ?, "+
                      "expiration=> ?, "+
                      "relative_msgid => ?, "+
                      "sequence_deviation => ?, "+
                      "exception_queue => ?, "+
                      "payload_type => ?, "+ 
                      "raw_user_data => null, "+
                      "bytes_message => ?, "+
                      "recipients => ?, "+
                      "msgid => ? "+
                   "); "+
                "end; ";
         }

      return enqu_bytes_msg_stmt;
    }

    /**
     * Stream-message variant. queue_name opens on the same line as the procedure name, but the
     * placeholder order and counts match the other JMS enqueue getters.
     */
    static String getEnquStreamMsgStmtByVersion(short dbversion) {
    
      String enqu_stream_msg_stmt = "";

      // 10.2 form: 22 placeholders, with stream_message at 15 and delivery_mode last.
      if (AQjmsInterOp.is102compatible(dbversion)) 
      {
             // 10.2 enq_stream_msg sql
             enqu_stream_msg_stmt = 
                "begin "+
                   "dbms_aqin.aq$_jms_enqueue_stream_message(queue_name => ?, "+
                      "sender_name => ?, "+
                      "sender_addr=> ?, "+
                      "sender_protocol => ?, "+
                      "original_msgid => ?, "+
                      "correlation => ?, "+
                      "visibility => ?, "+
                      "priority => ?, "+
                      "delay => ?, "+
                      "expiration=> ?, "+
                      "relative_msgid => ?, "+
                      "sequence_deviation => ?, "+
                      "exception_queue => ?, "+
                      "payload_type => ?, "+
                      "raw_user_data => null, "+
                      "stream_message => ?, "+
                      "recipients => ?, "+
                      "msgid => ?, "+
                      "gen_payload => ?, "+
                      "signature => ?, "+
                      "transformation => ?, "+
                      "create_new_lob => ?, "+
                      "delivery_mode =>?"+
                   "); "+
                "end; ";
      }
      else if (AQjmsInterOp.is10compatible(dbversion)) 
      {
             // 10.1 enq_stream_msg sql
             enqu_stream_msg_stmt = 
                "begin "+
                   "dbms_aqin.aq$_jms_enqueue_stream_message(queue_name => ?, "+
                      "sender_name => ?, "+
                      "sender_addr=> ?, "+
                      "sender_protocol => ?, "+
                      "original_msgid => ?, "+
                      "correlation => ?, "+
                      "visibility => ?, "+
                      "priority => ?, "+
                      "delay => ?, "+
                      "expiration=> ?, "+
                      "relative_msgid => ?, "+
                      "sequence_deviation => ?, "+
                      "exception_queue => ?, "+
                      "payload_type => ?, "+
                      "raw_user_data => null, "+
                      "stream_message => ?, "+
                      "recipients => ?, "+
                      "msgid => ?, "+
                      "gen_payload => ?, "+
                      "signature => ?, "+
                      "transformation => ?, "+
                      "create_new_lob => ? "+
                   "); "+
                "end; ";
      }
      else if (AQjmsInterOp.hasGenMsgSupport(dbversion)) {
      // gen_payload form with 20 placeholders. The earlier is10compatible test keeps versions from
      // 10000 up out of this branch, even though hasGenMsgSupport is also true for them.
      enqu_stream_msg_stmt = 
                "begin "+
                   "dbms_aqin.aq$_jms_enqueue_stream_message(queue_name => ?, "+
                      "sender_name => ?, "+
                      "sender_addr=> ?, "+
                      "sender_protocol => ?, "+
                      "original_msgid => ?, "+
                      "correlation => ?, "+
                      "visibility => ?, "+
                      "priority => ?, "+
                      "delay => ?, "+
                      "expiration=> ?, "+
                      "relative_msgid => ?, "+
                      "sequence_deviation => ?, "+
                      "exception_queue => ?, "+
                      "payload_type => ?, "+
                      "raw_user_data => null, "+
                      "stream_message => ?, "+
                      "recipients => ?, "+
                      "msgid => ?, "+
                      "gen_payload => ?, "+
                      "signature => ?, "+
                      "transformation => ?"+
                   "); "+
                "end;";
      }
      else if (AQjmsInterOp.is82compatible(dbversion)) {
     // 19 placeholders, with signature at 18 and transformation at 19.
     enqu_stream_msg_stmt = 
                "begin "+
                   "dbms_aqin.aq$_jms_enqueue_stream_message(queue_name => ?, "+
                      "sender_name => ?, "+
                      "sender_addr=> ?, "+
                      "sender_protocol => ?, "+
                      "original_msgid => ?, "+
                      "correlation => ?, "+
                      "visibility => ?, "+
                      "priority => ?, "+
                      "delay => ?, "+
                      "expiration=> ?, "+
                      "relative_msgid => ?, "+
                      "sequence_deviation => ?, "+
                      "exception_queue => ?, "+
                      "payload_type => ?, "+
                      "raw_user_data => null, "+
                      "stream_message => ?, "+
                      "recipients => ?, "+
                      "msgid => ?, "+
                      "signature => ?, "+
                      "transformation => ?"+
                   "); "+
                "end; ";
      }
    else { // 8.1.7
    // 17 placeholders, ending with msgid.
    enqu_stream_msg_stmt = 
                "begin "+
                   "dbms_aqin.aq$_jms_enqueue_stream_message(queue_name => ?, "+
                      "sender_name => ?, "+
                      "sender_addr=> ?, "+
                      "sender_protocol => ?, "+
                      "original_msgid => ?, "+
                      "correlation => ?, "+
                      "visibility => ?, "+
                      "priority => ?, "+
                      "delay => ?, "+
                      "expiration=> ?, "+
                      "relative_msgid => ?, "+
                      "sequence_deviation => ?, "+
                      "exception_queue => ?, "+
                      "payload_type => ?, "+
                      "raw_user_data => null, "+
                      "stream_message => ?, "+
                      "recipients => ?, "+
                      "msgid => ? "+
                   "); "+
                "end; ";
      }
      return enqu_stream_msg_stmt;
   }

   /**
    * Object-message variant with the same five-way choice; object_message fills position 15.
    */
   static String getEnquObjectMsgStmtByVersion(short dbversion) {
    
      String enqu_object_msg_stmt = "";


      // Taken from 10200 up, and yields 22 placeholders.
      if (AQjmsInterOp.is102compatible(dbversion)) {
         // 10.2 enq_object_msg sql
        enqu_object_msg_stmt = 
          "begin "+
               "dbms_aqin.aq$_jms_enqueue_object_message("+
                   "queue_name => ?, "+
                   "sender_name => ?, "+
                   "sender_addr=> ?, "+
                   "sender_protocol => ?, "+
                   "original_msgid => ?, "+
                   "correlation => ?, "+
                   "visibility => ?, "+
                   "priority => ?, "+
                   "delay => ?, "+
                   "expiration=> ?, "+
                   "relative_msgid => ?, "+
                   "sequence_deviation => ?, "+
                   "exception_queue => ?, "+
                   "payload_type => ?, "+
                   "raw_user_data => null, "+
                   "object_message => ?, "+
                   "recipients => ?, "+
                   "msgid => ?, "+ 
                   "gen_payload => ?, "+
                   "signature => ?, "+
                   "transformation => ?, "+
                   "create_new_lob => ?, "+
                   "delivery_mode =>?"+
               "); "+
          "end;";
     }
     else if (AQjmsInterOp.is10compatible(dbversion)) {
         // 10.1 enq_object_msg sql
        enqu_object_msg_stmt = 
          "begin "+
               "dbms_aqin.aq$_jms_enqueue_object_message("+
                   "queue_name => ?, "+
                   "sender_name => ?, "+
                   "sender_addr=> ?, "+
                   "sender_protocol => ?, "+
                   "original_msgid => ?, "+
                   "correlation => ?, "+
                   "visibility => ?, "+
                   "priority => ?, "+
                   "delay => ?, "+
                   "expiration=> ?, "+
                   "relative_msgid => ?, "+
                   "sequence_deviation => ?, "+
                   "exception_queue => ?, "+
                   "payload_type => ?, "+
                   "raw_user_data => null, "+
                   "object_message => ?, "+
                   "recipients => ?, "+
                   "msgid => ?, "+ 
                   "gen_payload => ?, "+
                   "signature => ?, "+
                   "transformation => ?, "+
                   "create_new_lob => ? "+
               "); "+
          "end;";
     }
     else if (AQjmsInterOp.hasGenMsgSupport(dbversion)) {
      // version with gen_payload support
     enqu_object_msg_stmt = 
          "begin "+
               "dbms_aqin.aq$_jms_enqueue_object_message("+
                   "queue_name => ?, "+
                   "sender_name => ?, "+
                   "sender_addr=> ?, "+
                   "sender_protocol => ?, "+
                   "original_msgid => ?, "+
                   "correlation => ?, "+
                   "visibility => ?, "+
                   "priority => ?, "+
                   "delay => ?, "+
                   "expiration=> ?, "+
                   "relative_msgid => ?, "+
                   "sequence_deviation => ?, "+
                   "exception_queue => ?, "+
                   "payload_type => ?, "+
                   "raw_user_data => null, "+
                   "object_message => ?, "+
                   "recipients => ?, "+
                   "msgid => ?, "+ 
                   "gen_payload => ?, "+
                   "signature => ?, "+
                   "transformation => ? "+
               "); "+
          "end;";
      }
      else if (AQjmsInterOp.is82compatible(dbversion)) {
      // Versions 8200 to 9013 and 9200 to 9201 land here.
      enqu_object_msg_stmt = 
          "begin "+
               "dbms_aqin.aq$_jms_enqueue_object_message("+
                   "queue_name => ?, "+
                   "sender_name => ?, "+
                   "sender_addr=> ?, "+
                   "sender_protocol => ?, "+
                   "original_msgid => ?, "+
                   "correlation => ?, "+
                   "visibility => ?, "+
                   "priority => ?, "+
                   "delay => ?, "+
                   "expiration=> ?, "+
                   "relative_msgid => ?, "+
                   "sequence_deviation => ?, "+
                   "exception_queue => ?, "+
                   "payload_type => ?, "+
                   "raw_user_data => null, "+
                   "object_message => ?, "+
                   "recipients => ?, "+
                   "msgid => ?, "+ 
                   "signature => ?, "+
                   "transformation => ? "+
               "); "+
          "end;";

      }else { // 8.1.7
        // Versions below 8200 land here.
        enqu_object_msg_stmt = 
          "begin "+
               "dbms_aqin.aq$_jms_enqueue_object_message("+
                   "queue_name => ?, "+
                   "sender_name => ?, "+
                   "sender_addr=> ?, "+
                   "sender_protocol => ?, "+
                   "original_msgid => ?, "+
                   "correlation => ?, "+
                   "visibility => ?, "+
                   "priority => ?, "+
                   "delay => ?, "+
                   "expiration=> ?, "+
                   "relative_msgid => ?, "+
                   "sequence_deviation => ?, "+
                   "exception_queue => ?, "+
                   "payload_type => ?, "+
                   "raw_user_data => null, "+
                   "object_message => ?, "+
                   "recipients => ?, "+
                   "msgid => ? "+
               "); "+
          "end; ";

      }

      return enqu_object_msg_stmt;
    }

   /**
    * Builds the add-subscriber call. It uses positional placeholders only, so the caller must bind
    * in the procedure's own parameter order: five placeholders from 9200 up, four for 8200 to
    * 9199, and three below 8200.
    */
   static String getAddSubStmtByVersion(short dbversion) {
        String add_sub_stmt =  "";

        // Every version that passes is10compatible also passes this test, so 10000 and up always
        // take the five-placeholder form.
        if (AQjmsInterOp.is92compatible(dbversion)) 
        {
             add_sub_stmt = 
                "begin "+
                "dbms_aqjms.aq$_add_subscriber(?, ?, ?, ?, ?); "+
                "end;";
        } 
        else if (AQjmsInterOp.is82compatible(dbversion)||
                 AQjmsInterOp.is10compatible(dbversion))
        {
            // Reached for 8200 to 9199, giving four placeholders.
            add_sub_stmt =
                 "begin " +
                 "dbms_aqjms.aq$_add_subscriber(?, ?, ?, ?); " +
                 "end;";
        }
        else 
        {
            // Below 8200 the call takes three placeholders.
            add_sub_stmt = 
                "begin "+
                "dbms_aqjms.aq$_add_subscriber(?, ?, ?); "+
                "end;";
        }
        return add_sub_stmt;
    }

    /**
     * Alter-subscriber counterpart of getAddSubStmtByVersion, with the same thresholds and the
     * same positional counts of five, four and three.
     */
    static String getAlterSubStmtByVersion(short dbversion) {
        String alter_sub_stmt =  "";

        // 9200 and above get five placeholders.
        if (AQjmsInterOp.is92compatible(dbversion)) 
        {
             alter_sub_stmt = 
                "begin "+
                "dbms_aqjms.aq$_alter_subscriber(?, ?, ?, ?, ?); "+
                "end;";
        } 
        else if (AQjmsInterOp.is82compatible(dbversion)||
                 AQjmsInterOp.is10compatible(dbversion))
        {
            // 8200 to 9199 get four placeholders.
            alter_sub_stmt =
                 "begin " +
                 "dbms_aqjms.aq$_alter_subscriber(?, ?, ?, ?); " +
                 "end;";
        }
        else 
        {
            // Below 8200 the call takes three placeholders.
            alter_sub_stmt = 
                "begin "+
                "dbms_aqjms.aq$_alter_subscriber(?, ?, ?); "+
                "end;";
        }
        return alter_sub_stmt;
    }

    /**
     * Builds the subscriber_exists call. Versions from 10000 up bind one extra positional
     * placeholder, nine instead of eight, so the binding code must use the same version to know
     * whether the ninth exists.
     */
    static String getCheckStmtByVersion(short dbversion) {
        if (AQjmsInterOp.is10compatible(dbversion)) 
        {
            // Nine-placeholder form for 10000 and above.
            return
                "begin "+
                "dbms_aqjms.subscriber_exists(?, ?, ?, ?, ?, ?, ?, ?, ?); "+
                "end;";
        }
        else 
        {
            // Eight-placeholder form for every version below 10000.
            return
                "begin "+
                "dbms_aqjms.subscriber_exists(?, ?, ?, ?, ?, ?, ?, ?); "+
                "end;";
        }
    }

    /**
     * Builds the dequeue call in three shapes: named notation with 31 placeholders from 10200,
     * positional with 29 from 8200 to 10199, and positional with 25 below 8200.
     */
    static String getDequeueStmtByVersion(short dbversion) {
        // Only the 10.2 form names its parameters. It adds delivery_mode and out_delivery_mode
        // after transformation, two more than the 29-slot positional form.
        if (AQjmsInterOp.is102compatible(dbversion)) 
         {
            // raw_user_data and object_user_data are both bound here, rather than one being fixed
            // to null as in the enqueue forms. Because notation is named, the listed order is what
            // decides bind positions 1 to 31.
            return
                "begin dbms_aqin.aq$_dequeue_in("+
                   "queue_name        => ?, "+
                   "subscriber        => ?, "+
                   "msgid             => ?, "+
                   "correlation       => ?, "+
                   "dequeue_mode      => ?, "+
                   "navigation        => ?, "+
                   "visibility        => ?, "+
                   "wait              => ?, "+
                   "enqueue_time      => ?, "+
                   "state             => ?, "+
                   "out_msgid         => ?, "+
                   "out_correlation   => ?, "+
                   "priority          => ?, "+
                   "delay             => ?, "+
                   "expiration        => ?, "+
                   "attempts          => ?, "+
                   "exception_queue   => ?, "+
                   "remote_recipients => ?, "+
                   "sender_name       => ?, "+
                   "sender_addr       => ?, "+
                   "sender_protocol   => ?, "+
                   "original_msgid    => ?, "+
                   "payload_type      => ?, "+
                   "raw_user_data     => ?, "+
                   "object_user_data  => ?, "+
                   "deq_cond          => ?, "+
                   "signature         => ?, "+
                   "out_sign          => ?, "+
                   "transformation    => ?, "+
                   "delivery_mode     => ?, "+
                   "out_delivery_mode => ?"+ 
                ");"+
                " "+
                "end; ";
        }
        else if (AQjmsInterOp.is82compatible(dbversion)) {
            // positional form with 29 placeholders
            return
                "begin dbms_aqin.aq$_dequeue_in"+
                   "( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                   "?, ?, ?, ?);"+
                " "+
                "end; ";
        }
        else 
        {
            // positional form with 25 placeholders
            return
                "begin dbms_aqin.aq$_dequeue_in"+
                   "( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"+
                   " ?, ?, ?, ?, ?, ?, ?);"+
                " "+
                "end; ";
        }
    }

    /**
     * Builds the ADT enqueue call without a recipient list. It has three forms rather than five
     * and no gen_payload or create_new_lob placeholder, matching ADT_NOREP_ENQU_STMT_INDEX.
     */
    static String getEnquAdtNoRecplStmtByVersion(short dbversion) 
    {
    
        String enqu_adt_norep_stmt = "";

       // From 10200 up the form has 19 placeholders, ending with delivery_mode.
       if( AQjmsInterOp.is102compatible(dbversion)) 
        {
           enqu_adt_norep_stmt =
              "begin "+
                  "dbms_aqin.aq$_enqueue_obj_no_recpl("+
                      "queue_name => ?, "+ 
                      "sender_name => ?, "+
                      "sender_addr =>?, "+
                      "sender_protocol => ?, "+
                      "original_msgid => ?, "+
                      "correlation => ?, "+
                      "visibility => ?,"+
                      "priority => ?, "+
                      "delay => ?, "+
                      "expiration=> ?, "+
                      "relative_msgid => ?, "+
                      "sequence_deviation => ?, "+
                      "exception_queue => ?, "+
                      "payload_type => ?, "+
                      "raw_user_data => null, "+
                      "object_user_data => ?, "+
                      "msgid => ?, "+
                      "signature => ?, "+
                      "transformation => ?, "+
                      "delivery_mode =>?"+
             "); "+
          "end; ";
        }
        else if( AQjmsInterOp.is82compatible(dbversion)) 
        {
           // Reached for 8200 to 10199, so a 10.1 database gets this 18-placeholder form without
           // delivery_mode.
           enqu_adt_norep_stmt =
              "begin "+
                  "dbms_aqin.aq$_enqueue_obj_no_recpl("+
                      "queue_name => ?, "+ 
                      "sender_name => ?, "+
                      "sender_addr =>?, "+
                      "sender_protocol => ?, "+
                      "original_msgid => ?, "+
                      "correlation => ?, "+
                      "visibility => ?,"+
                      "priority => ?, "+
                      "delay => ?, "+
                      "expiration=> ?, "+
                      "relative_msgid => ?, "+
                      "sequence_deviation => ?, "+
                      "exception_queue => ?, "+
                      "payload_type => ?, "+
                      "raw_user_data => null, "+
                      "object_user_data => ?, "+
                      "msgid => ?, "+
                      "signature => ?, "+
                      "transformation => ? "+
             "); "+
          "end; ";
        }
        else {
            // Below 8200: 16 placeholders ending with msgid.
            enqu_adt_norep_stmt =
              "begin "+
                  "dbms_aqin.aq$_enqueue_obj_no_recpl("+
                      "queue_name => ?, "+ 
                      "sender_name => ?, "+
                      "sender_addr =>?, "+
                      "sender_protocol => ?, "+
                      "original_msgid => ?, "+
                      "correlation => ?, "+
                      "visibility => ?,"+
                      "priority => ?, "+
                      "delay => ?, "+
                      "expiration=> ?, "+
                      "relative_msgid => ?, "+
                      "sequence_deviation => ?, "+
                      "exception_queue => ?, "+
                      "payload_type => ?, "+
                      "raw_user_data => null, "+
                      "object_user_data => ?, "+
                      "msgid => ?"+
             "); "+
          "end; ";
         }
        return enqu_adt_norep_stmt;
    }

    /**
     * ADT enqueue with a recipient list. Its placeholder counts are 20, 19 and 17 for the three
     * version ranges, and they line up with ADT_ENQU_STMT_INDEX without any shift.
     */
    static String getEnquAdtStmtByVersion(short dbversion) {
       String enqu_adt_stmt = "";

       // From 10200 up, delivery_mode is the 20th placeholder.
       if( AQjmsInterOp.is102compatible(dbversion)) 
        {
          enqu_adt_stmt = 
            "begin "+
                "dbms_aqin.aq$_enqueue_obj("+
                    "queue_name => ?, "+
                    "sender_name => ?, "+
                    "sender_addr => ?, "+
                    "sender_protocol => ?, "+
                    "original_msgid => ?, "+
                    "correlation => ?, "+
                    "visibility => ?, "+
                    "priority=> ?, "+
                    "delay => ?, "+
                    "expiration=> ?, "+
                    "relative_msgid => ?, "+
                    "sequence_deviation => ?, "+
                    "exception_queue => ?, "+
                    "payload_type => ?, "+
                    "raw_user_data => null, "+
                    "object_user_data => ?, "+
                    "msgid => ?, "+
                    "recipients => ?, "+
                    "signature => ?, "+
                    "transformation => ?, "+
                    "delivery_mode =>?"+
             "); "+
          "end; ";
        }
        else if( AQjmsInterOp.is82compatible(dbversion)) 
        {
          // 8200 to 10199: 19 placeholders ending with transformation.
          enqu_adt_stmt = 
            "begin "+
                "dbms_aqin.aq$_enqueue_obj("+
                    "queue_name => ?, "+
                    "sender_name => ?, "+
                    "sender_addr => ?, "+
                    "sender_protocol => ?, "+
                    "original_msgid => ?, "+
                    "correlation => ?, "+
                    "visibility => ?, "+
                    "priority=> ?, "+
                    "delay => ?, "+
                    "expiration=> ?, "+
                    "relative_msgid => ?, "+
                    "sequence_deviation => ?, "+
                    "exception_queue => ?, "+
                    "payload_type => ?, "+
                    "raw_user_data => null, "+
                    "object_user_data => ?, "+
                    "msgid => ?, "+
                    "recipients => ?, "+
                    "signature => ?, "+
                    "transformation => ? "+
             "); "+
          "end; ";
        }
        else{
          // Below 8200 the form ends with recipients as the 17th placeholder.
          enqu_adt_stmt = 
            "begin "+
                "dbms_aqin.aq$_enqueue_obj("+
                    "queue_name => ?, "+
                    "sender_name => ?, "+
                    "sender_addr => ?, "+
                    "sender_protocol => ?, "+
                    "original_msgid => ?, "+
                    "correlation => ?, "+
                    "visibility => ?, "+
                    "priority=> ?, "+
                    "delay => ?, "+
                    "expiration=> ?, "+
                    "relative_msgid => ?, "+
                    "sequence_deviation => ?, "+
                    "exception_queue => ?, "+
                    "payload_type => ?, "+
                    "raw_user_data => null, "+
                    "object_user_data => ?, "+
                    "msgid => ?, "+
                    "recipients => ? "+
             "); "+
          "end; ";
        }
        return enqu_adt_stmt;
    }

    /**
     * Builds the remove-subscriber call: three positional placeholders from 9200 up, otherwise two
     * bound through the names queue and subscriber.
     */
    static String getRemoveSubStmtByVersion(short dbversion) {
        if (AQjmsInterOp.is92compatible(dbversion)) 
        {
             // Positional form for 9200 and above.
             return
                "begin "+
                "dbms_aqjms.aq$_remove_subscriber(?, ?, ?); " +
                "end;";
        }
        else 
        {
            // Named form for versions below 9200.
            return
                "begin "+
                "dbms_aqjms.aq$_remove_subscriber(queue => ?, subscriber => ?); " +
                "end;";
        }
    }

    /**
     * Examples: 9014 gives true, 9199 true, 9200 false, 9201 false, 9202 true and 10200 true. The
     * result decides both whether the enqueue getters can choose the gen_payload form and whether
     * getEnqueueStmtIndex lowers JMS positions above 18.
     */
    static boolean hasGenMsgSupport(short maj_db_version)
    {
    /*
     * GenMsg is supported from 9014 up to (not including) 9200, and again from 9202 on.
     */
    if ( (maj_db_version >= 9014 && maj_db_version < 9200 ) || maj_db_version >= 9202)
       return true;
    else
       return false;
    }
    
    /**
     * True from 10000 up, the same threshold as is10compatible.
     */
    static boolean hasTempLobSupport(short maj_db_version) {
       /*
        * Support temp LOB column in the DB
        */
       return (maj_db_version >= 10000) ?  true : false;
    }
   
    /**
     * Any version passing this also passes is10compatible, is92compatible and is82compatible,
     * which is why the getters test it first.
     */
    static boolean is102compatible(short maj_db_version) {
        /*
         *  10.2.0 related 
         */
        return (maj_db_version >= 10200) ? true : false;
    }

    /**
     * True from 10000 up. Any such version also passes hasGenMsgSupport and is92compatible.
     */
    static boolean is10compatible(short maj_db_version) {
        /*
         *  10.1.x related 
         */
        return (maj_db_version >= 10000) ? true : false;
    }


    /**
     * True from 8200 up. In the enqueue getters this is the lowest threshold at which signature
     * and transformation placeholders appear.
     */
    static boolean is82compatible(short maj_db_version) {
        return (maj_db_version >= 8200) ? true : false;
    }

    /**
     * True from 9200 up. The subscriber getters use it to pick their widest positional forms.
     */
    static boolean is92compatible(short maj_db_version) {
        return (maj_db_version >= 9200) ? true : false;
    }

    /**
     * Maps an enqueue parameter name to its 1-based placeholder position in the form that the same
     * dbversion selects, or returns UNSUPPORTED_PARAMETER. It picks a map by type, looks up the
     * name, asks the entry's version check, then lowers JMS positions above 18 when the
     * gen_payload form is not used. Example: JMS and "transformation" (stored 20) gives 20 at
     * 9100, matching the gen_payload form, and 19 at 9200, matching the 8.2 form, when the check
     * passes. ADT types are never shifted.
     */
    static int getEnqueueStmtIndex(short dbversion, int enquStmtType, String paraName) throws JMSException {

      // Stays null when the name is not in the chosen map, and the test after the switch treats
      // that as not found.
      VersionParameter vp = null;
      
      // Only the type constants 1, 2 and 3 have maps; any other int falls to default.
      switch (enquStmtType) {
         case JMS_ENQU_STMT:
           // HashMap lookup is an exact String match, so "Priority" would not find "priority", and
           // a null name finds nothing and ends as UNSUPPORTED_PARAMETER.
           vp = (VersionParameter) JMS_ENQU_STMT_INDEX.get(paraName);
           break;

         case ADT_ENQU_STMT:
            // ADT entries are later returned unchanged, because the shift applies only to
            // JMS_ENQU_STMT.
            vp = (VersionParameter) ADT_ENQU_STMT_INDEX.get(paraName);
            break;

         case ADT_NOREP_ENQU_STMT:
            // The no-recipient map has no recipients entry, so asking for it yields
            // UNSUPPORTED_PARAMETER.
            vp = (VersionParameter) ADT_NOREP_ENQU_STMT_INDEX.get(paraName);
            break;

         default:                            // throw exception for invalid enqu type
            // The error is passed code 122 and a message carrying the rejected number, e.g.
            // "Invalid enqueue statement type:7".
            AQjmsError.throwEx(122,
                    new StringBuffer().append("Invalid enqueue statement type:")
                                      .append(enquStmtType)
                                      .toString());
      }

      /*
       * The parameter does not exist in the given statement type;
       */
      if (vp == null)
        return UNSUPPORTED_PARAMETER;

      /*
       * Check that the parameter is supported in the given version; in the JMS statements
       * without gen_payload the parameters after it sit one place lower
       */
      if (vp.vs.support(dbversion))
        return (enquStmtType == JMS_ENQU_STMT && vp.index > 18 && !hasGenMsgSupport(dbversion))
               ? vp.index - 1 : vp.index;

      // Reached when the name exists in the map but its version check rejects dbversion.
      return UNSUPPORTED_PARAMETER;
    }    
    
    /**
     * Pairs a stored placeholder position with the check that decides whether the parameter
     * applies to a given version. Instances are created only in the static initializer.
     */
    static class VersionParameter 
    {
        /**
         * 1-based placeholder position in the newest form of the statement; getEnqueueStmtIndex
         * may lower it by one for JMS statements.
         */
        int index;
        /**
         * Queried through support(dbversion); the rule it applies comes from the VersionSupport
         * implementation passed to the constructor.
         */
        VersionSupport vs;

        VersionParameter(int i, VersionSupport v) {
          index = i;
          vs = v;		
        }
    }
}
