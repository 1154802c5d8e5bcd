// Stand-in for the kd.bos platform (a host program no registry serves): its database, one table of
// rows by id for each form table, kept in memory. Stored and loaded objects are copies.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class MemoryStore
{
    private static Map<String, Map<String, DynamicObject>> tables = new HashMap<>();

    private MemoryStore()
    {
    }

    public static synchronized void clear()
    {
        tables = new HashMap<>();
    }

    /** Stored rows are never changed in place, so a copy of the maps keeps this moment. */
    public static synchronized Map<String, Map<String, DynamicObject>> snapshot()
    {
        Map<String, Map<String, DynamicObject>> copy = new HashMap<>();
        tables.forEach((name, rows) -> copy.put(name, new LinkedHashMap<>(rows)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<String, DynamicObject>> snapshot)
    {
        tables = snapshot;
    }

    private static Map<String, DynamicObject> table(MainEntityType type)
    {
        return tables.computeIfAbsent(type.getTable(), t -> new LinkedHashMap<>());
    }

    public static synchronized List<DynamicObject> select(MainEntityType type, QFilter[] filters, String orderBy)
    {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : table(type).values())
        {
            DynamicObject row = load(stored, type, 0);
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.matches(row)))
            {
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.isBlank())
        {
            Comparator<DynamicObject> order = null;
            for (String key : orderBy.split(","))
            {
                String[] parts = key.trim().split("\\s+");
                Comparator<DynamicObject> byKey = Comparator.comparing(r -> (Comparable)r.get(parts[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
                byKey = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byKey.reversed() : byKey;
                order = order == null ? byKey : order.thenComparing(byKey);
            }
            rows.sort(order);
        }
        return rows;
    }

    public static synchronized DynamicObject find(MainEntityType type, Object pk)
    {
        DynamicObject stored = table(type).get(String.valueOf(pk));
        return stored == null ? null : load(stored, type, 0);
    }

    /** Saves or updates by id, giving the object and each entry row without an id a new one. */
    public static synchronized void save(MainEntityType type, DynamicObject obj)
    {
        giveIds(obj);
        table(type).put(String.valueOf(obj.getPkValue()), obj.copy(obj.getDynamicObjectType()));
    }

    public static synchronized int delete(MainEntityType type, QFilter[] filters)
    {
        List<DynamicObject> rows = select(type, filters, null);
        rows.forEach(row -> table(type).remove(String.valueOf(row.getPkValue())));
        return rows.size();
    }

    /** An entry row by its id, found inside its bill. */
    public static synchronized DynamicObject findEntry(EntityType entryType, Object pk)
    {
        for (DynamicObject bill : table(entryType.getRoot()).values())
        {
            DynamicObject row = findRow(bill, entryType, pk);
            if (row != null)
            {
                return row.copy(entryType);
            }
        }
        return null;
    }

    /** Updates one entry row inside its bill; the row's own entries are kept. */
    public static synchronized void saveEntry(EntityType entryType, DynamicObject row)
    {
        Map<String, DynamicObject> table = table(entryType.getRoot());
        for (Map.Entry<String, DynamicObject> e : table.entrySet())
        {
            DynamicObject bill = e.getValue().copy(e.getValue().getDynamicObjectType());
            DynamicObject stored = findRow(bill, entryType, row.getPkValue());
            if (stored != null)
            {
                row.getValues().forEach((name, value) -> {
                    if (!(value instanceof DynamicObjectCollection))
                    {
                        stored.set(name, value);
                    }
                });
                e.setValue(bill);
                return;
            }
        }
        throw new IllegalArgumentException("no " + entryType.getName() + " row " + row.getPkValue());
    }

    private static DynamicObject findRow(DynamicObject bill, EntityType entryType, Object pk)
    {
        List<DynamicObject> level = List.of(bill);
        List<EntityType> path = new ArrayList<>();
        for (EntityType t = entryType; t.getParent() != null; t = t.getParent())
        {
            path.add(0, t);
        }
        for (EntityType t : path)
        {
            List<DynamicObject> next = new ArrayList<>();
            level.forEach(o -> next.addAll(o.getDynamicObjectCollection(t.getName())));
            level = next;
        }
        return level.stream().filter(r -> String.valueOf(pk).equals(String.valueOf(r.getPkValue()))).findFirst()
            .orElse(null);
    }

    private static void giveIds(DynamicObject obj)
    {
        Object pk = obj.getPkValue();
        if (pk == null || "0".equals(pk.toString()) || pk.toString().isBlank())
        {
            obj.set("id", ID.genLongId());
        }
        obj.getValues().values().stream().filter(v -> v instanceof DynamicObjectCollection)
            .forEach(rows -> ((DynamicObjectCollection)rows).forEach(MemoryStore::giveIds));
    }

    /** A copy under the form's type whose references to stored bills read them as they are now. */
    private static DynamicObject load(DynamicObject stored, EntityType type, int depth)
    {
        DynamicObject row = stored.copy(type);
        resolve(row, depth);
        return row;
    }

    private static void resolve(DynamicObject row, int depth)
    {
        for (Map.Entry<String, Object> e : row.getValues().entrySet())
        {
            if (e.getValue() instanceof DynamicObjectCollection)
            {
                ((DynamicObjectCollection)e.getValue()).forEach(r -> resolve(r, depth));
            }
            else if (e.getValue() instanceof DynamicObject && depth < 2)
            {
                DynamicObject ref = (DynamicObject)e.getValue();
                if (ref.getDynamicObjectType() instanceof MainEntityType)
                {
                    MainEntityType refType = (MainEntityType)ref.getDynamicObjectType();
                    DynamicObject stored = table(refType).get(String.valueOf(ref.getPkValue()));
                    if (stored != null)
                    {
                        e.setValue(load(stored, refType, depth + 1));
                    }
                }
            }
        }
    }
}
