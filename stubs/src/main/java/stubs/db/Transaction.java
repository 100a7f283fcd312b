/* Part of the database stand-in (stands in for the database server): the pending work of one transaction, a
 * connection's local transaction or an XA branch. Each step keeps what to do at commit and at rollback. */
package stubs.db;

import java.util.ArrayList;
import java.util.List;
import javax.transaction.xa.Xid;

final class Transaction
{
  private final List<Runnable[]> steps = new ArrayList<>();
  /** The branch id, for an XA branch. */
  final Xid xid;
  boolean prepared;

  Transaction(Xid xid)
  {
    this.xid = xid;
  }

  void add(Runnable atCommit, Runnable atRollback)
  {
    steps.add(new Runnable[] {atCommit, atRollback});
  }

  boolean isEmpty()
  {
    return steps.isEmpty();
  }

  /** Runs under the database's lock. */
  void commit()
  {
    for (Runnable[] step : steps)
      if (step[0] != null)
        step[0].run();
    steps.clear();
  }

  /** Runs under the database's lock. */
  void rollback()
  {
    for (int i = steps.size() - 1; i >= 0; i--)
      if (steps.get(i)[1] != null)
        steps.get(i)[1].run();
    steps.clear();
  }
}
