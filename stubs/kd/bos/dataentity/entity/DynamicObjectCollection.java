// Stand-in for the kd.bos platform (a host program no registry serves): the rows of one entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject>
{
    private final EntityType type;

    public DynamicObjectCollection(EntityType type, DynamicObject parent)
    {
        this.type = type;
    }

    public EntityType getDynamicObjectType()
    {
        return type;
    }

    public DynamicObject addNew()
    {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
