// Stand-in for the kd.bos platform (a host program no registry serves): deletes rows of the
// in-memory store by filter.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class DeleteServiceHelper
{
    public static int delete(String form, QFilter[] filters)
    {
        return MemoryStore.delete(EntityMetadataCache.getDataEntityType(form), filters);
    }
}
