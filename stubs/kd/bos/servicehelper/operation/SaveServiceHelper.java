// Stand-in for the kd.bos platform (a host program no registry serves): saves bills into the
// in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper
{
    public static void save(DynamicObject[] objs)
    {
        for (DynamicObject obj : objs)
        {
            MemoryStore.save(obj.getDynamicObjectType().getRoot(), obj);
        }
    }

    public static void save(MainEntityType type, DynamicObject[] objs)
    {
        for (DynamicObject obj : objs)
        {
            MemoryStore.save(type, obj);
        }
    }

    public static void update(DynamicObject[] objs)
    {
        save(objs);
    }

    public static void update(DynamicObject obj)
    {
        save(new DynamicObject[] {obj});
    }
}
