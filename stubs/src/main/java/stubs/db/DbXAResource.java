/* Part of the stand-in JDBC driver: the XAResource of a stand-in XA connection. Branches live in the database (so
 * any resource of the same database may prepare, commit, roll back or recover them); between start and end the
 * connection's statements work in the branch. */
package stubs.db;

import java.util.ArrayList;
import java.util.List;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import oracle.jdbc.util.RepConversion;

final class DbXAResource implements XAResource
{
  private final DbConnection connection;
  private final Database database;
  private int timeout;

  DbXAResource(DbConnection connection)
  {
    this.connection = connection;
    this.database = connection.database;
  }

  private static String key(Xid xid)
  {
    return xid.getFormatId() + ":" + RepConversion.bArray2String(xid.getGlobalTransactionId()) + ":"
           + RepConversion.bArray2String(xid.getBranchQualifier());
  }

  private Transaction branch(Xid xid) throws XAException
  {
    Transaction branch = database.branches.get(key(xid));
    if (branch == null)
      throw new XAException(XAException.XAER_NOTA);
    return branch;
  }

  public void start(Xid xid, int flags) throws XAException
  {
    synchronized (database)
    {
      if (connection.branch != null)
        throw new XAException(XAException.XAER_PROTO);
      Transaction branch = database.branches.get(key(xid));
      if (flags == TMNOFLAGS)
      {
        if (branch != null)
          throw new XAException(XAException.XAER_DUPID);
        branch = new Transaction(xid);
        database.branches.put(key(xid), branch);
      }
      else if (branch == null)
        throw new XAException(XAException.XAER_NOTA);
      connection.setBranch(branch);
    }
  }

  /**
   * The flags are not read, so TMSUSPEND and TMFAIL end the association just as TMSUCCESS does,
   * whereas under the XA contract TMFAIL marks the branch rollback-only.
   */
  public void end(Xid xid, int flags) throws XAException
  {
    synchronized (database)
    {
      if (connection.branch != branch(xid))
        throw new XAException(XAException.XAER_PROTO);
      connection.setBranch(null);
    }
  }

  public int prepare(Xid xid) throws XAException
  {
    synchronized (database)
    {
      Transaction branch = branch(xid);
      if (branch.isEmpty())
      {
        database.branches.remove(key(xid));
        return XA_RDONLY;
      }
      branch.prepared = true;
      return XA_OK;
    }
  }

  public void commit(Xid xid, boolean onePhase) throws XAException
  {
    synchronized (database)
    {
      database.end(branch(xid), true);
      database.branches.remove(key(xid));
    }
  }

  public void rollback(Xid xid) throws XAException
  {
    synchronized (database)
    {
      database.end(branch(xid), false);
      database.branches.remove(key(xid));
    }
  }

  public Xid[] recover(int flag)
  {
    synchronized (database)
    {
      List<Xid> prepared = new ArrayList<>();
      for (Transaction branch : database.branches.values())
        if (branch.prepared)
          prepared.add(branch.xid);
      return prepared.toArray(new Xid[0]);
    }
  }

  public void forget(Xid xid) throws XAException
  {
    synchronized (database)
    {
      branch(xid);
      database.branches.remove(key(xid));
    }
  }

  public boolean isSameRM(XAResource other)
  {
    return other instanceof DbXAResource && ((DbXAResource) other).database == database;
  }

  public int getTransactionTimeout()
  {
    return timeout;
  }

  /**
   * The timeout is only stored and reported back, so no branch here ever times out. A resource
   * that accepts a timeout under the XA contract rolls back branches left open past it.
   */
  public boolean setTransactionTimeout(int seconds)
  {
    timeout = seconds;
    return true;
  }
}
