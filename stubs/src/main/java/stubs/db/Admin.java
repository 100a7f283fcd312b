/* Part of the database stand-in (stands in for the database server's administration packages): the procedures the
 * XML servlet calls besides enqueue and dequeue: notification registration, propagation status, type information
 * and the Streams set-up calls. */
package stubs.db;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

final class Admin
{
  private Admin()
  {
  }

  /** name => 'OWNER.QUEUE[:CONSUMER]', namespace, callback, context: the queue must exist; the registration is
   *  recorded (the stand-in sends no notifications). */
  static void register(Call c) throws SQLException
  {
    String name = c.string("name");
    c.database.queue(name == null ? null : name.split(":")[0], c.connection.user);
    c.database.registrations.add(new String[] {name, String.valueOf(c.in("namespace")), c.string("callback")});
  }

  private static String propagationKey(Call c, Object qid, Object dbLink) throws SQLException
  {
    return c.integer(qid, 0) + "/" + (c.string(dbLink) == null ? "" : c.string(dbLink).toUpperCase());
  }

  /** Positional: 1 qid, 2 db link; OUT 3 the last sequence number recorded (0 when none). */
  static void getPropagationStatus(Call c) throws SQLException
  {
    Integer sequence = c.database.propagationStatus.get(propagationKey(c, 1, 2));
    c.out(3, sequence == null ? 0 : sequence);
  }

  /** qid, db_link, sequence_number, status_code: recorded when the transaction commits. */
  static void updatePropagationStatus(Call c) throws SQLException
  {
    String key = propagationKey(c, "qid", "db_link");
    int sequence = c.integer("sequence_number", 0);
    c.connection.transaction().add(() -> c.database.propagationStatus.put(key, sequence), null);
  }

  /** Positional: 1 schema, 2 type name, 3 literal; OUT 4 result (0 found, 1 unknown type), 5 TOID, 6 version,
   *  7 type descriptor (the attribute list, or the element type of a collection, as text bytes). */
  static void typeInfo(Call c) throws SQLException
  {
    Database.ObjectType type = c.database.types.get((c.string(1) + "." + c.string(2)).toUpperCase());
    c.out(4, type == null ? 1 : 0);
    if (type == null)
      return;
    StringBuilder descriptor = new StringBuilder(type.attributes == null ? "VARRAY OF " + type.elementType : "");
    for (int i = 0; type.attributes != null && i < type.attributes.size(); i++)
      descriptor.append(i == 0 ? "" : ",").append(String.join(" ", type.attributes.get(i)));
    c.out(5, type.toid.clone());
    c.out(6, 1);
    c.out(7, descriptor.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** queue_table, storage_clause, queue_name, queue_user, comment: a multi-consumer SYS.ANYDATA queue (the
   *  defaults STREAMS_QUEUE_TABLE and STREAMS_QUEUE); nothing when it exists. */
  static void setUpQueue(Call c) throws SQLException
  {
    String name = Database.qualify(c.string("queue_name") == null ? "STREAMS_QUEUE" : c.string("queue_name"),
                                   c.connection.user);
    String table = c.string("queue_table") == null ? "STREAMS_QUEUE_TABLE" : c.string("queue_table");
    if (!c.database.queues.containsKey(name))
      c.database.createQueue(name, table, "SYS.ANYDATA", true);
  }

  /** add_table_rules (table_name, streams_type, streams_name, queue_name, ...) and add_table_propagation_rules
   *  (table_name, streams_name, source_queue_name, destination_queue_name, ...): the queue must exist; the named
   *  process is made when absent (an apply process also becomes a subscriber of its queue); OUT dml_rule_name /
   *  ddl_rule_name name the rules made for include_dml / include_ddl (else NULL). */
  static void addTableRules(Call c, boolean propagation) throws SQLException
  {
    Database db = c.database;
    Database.Queue q = db.queue(c.string(propagation ? "source_queue_name" : "queue_name"), c.connection.user);
    String streams = c.string("streams_name").toUpperCase();
    String kind = propagation ? "propagation" : c.string("streams_type").toLowerCase();
    db.processes.putIfAbsent(streams, kind);
    if (kind.equals("apply") && q.multiConsumer && !q.subscribers.containsKey(streams))
    {
      Database.Subscriber s = new Database.Subscriber();
      s.name = streams;
      q.subscribers.put(streams, s);
    }
    String table = c.string("table_name").toUpperCase();
    for (String ruleKind : new String[] {"dml", "ddl"})
    {
      String rule = null;
      if (c.bool("include_" + ruleKind))
      {
        rule = c.connection.user + "." + table.substring(table.indexOf('.') + 1) + db.nextSequence();
        db.rules.put(rule, ruleKind + " " + table + " " + streams);
      }
      c.out(ruleKind + "_rule_name", rule);
    }
  }

  /** apply_name / capture_name: the process must exist; it is marked started. */
  static void start(Call c, String kind) throws SQLException
  {
    String name = c.string(kind + "_name");
    if (name == null || !kind.equals(c.database.processes.get(name.toUpperCase())))
      throw new SQLException("ORA-26701: STREAMS process " + name + " does not exist", "99999", 26701);
    c.database.startedProcesses.add(name.toUpperCase());
  }
}
