// Stand-in for the kd.bos platform (a host program no registry serves): an open transaction.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class TXHandle implements AutoCloseable
{
    private final Map<String, Map<String, DynamicObject>> begin = MemoryStore.snapshot();

    private boolean rollback;

    public void markRollback()
    {
        rollback = true;
    }

    /** Undoes what was changed since the transaction began when it was marked for rollback. */
    @Override
    public void close()
    {
        if (rollback)
        {
            MemoryStore.restore(begin);
        }
    }
}
