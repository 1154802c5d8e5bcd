// Stand-in for the kd.bos platform (a host program no registry serves): queries the in-memory
// store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper
{
    public static DynamicObjectCollection query(String form, String fields, QFilter[] filters, String orderBy)
    {
        MainEntityType type = EntityMetadataCache.getDataEntityType(form);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        // Ignores fields and returns whole bills; the platform returns flat rows holding only the
        // selected fields.
        rows.addAll(MemoryStore.select(type, filters, orderBy));
        return rows;
    }

    public static DynamicObjectCollection query(String form, String fields, QFilter[] filters)
    {
        return query(form, fields, filters, null);
    }

    public static DynamicObject queryOne(String form, String fields, QFilter[] filters)
    {
        DynamicObjectCollection rows = query(form, fields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
