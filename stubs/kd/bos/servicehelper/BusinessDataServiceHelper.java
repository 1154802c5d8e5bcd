// Stand-in for the kd.bos platform (a host program no registry serves): loads bills from the
// in-memory store. A load gives every property, whatever fields are asked for.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper
{
    public static DynamicObject newDynamicObject(String form)
    {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(form));
    }

    public static DynamicObject[] load(String form, String fields, QFilter[] filters)
    {
        return load(form, fields, filters, null);
    }

    public static DynamicObject[] load(String form, String fields, QFilter[] filters, String orderBy)
    {
        return MemoryStore.select(EntityMetadataCache.getDataEntityType(form), filters, orderBy)
            .toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type)
    {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks)
        {
            DynamicObject row = MemoryStore.find(type, pk);
            if (row != null)
            {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String form)
    {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(form));
    }

    public static DynamicObject loadSingle(Object pk, String form, String fields)
    {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(form));
    }

    /** A bill, or with an entry's type one entry row; an unknown id fails. */
    public static DynamicObject loadSingle(Object pk, EntityType type)
    {
        DynamicObject row = type instanceof MainEntityType ? MemoryStore.find((MainEntityType)type, pk)
            : MemoryStore.findEntry(type, pk);
        if (row == null)
        {
            throw new IllegalArgumentException(type.getName() + ": no data with id " + pk);
        }
        return row;
    }

    public static DynamicObject loadSingle(String form, String fields, QFilter[] filters)
    {
        DynamicObject[] rows = load(form, fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** Saves entry rows into their bills. */
    public static void save(EntityType entryType, Object[] rows)
    {
        for (Object row : rows)
        {
            MemoryStore.saveEntry(entryType, (DynamicObject)row);
        }
    }
}
