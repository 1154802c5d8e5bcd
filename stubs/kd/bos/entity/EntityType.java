// Stand-in for the kd.bos platform (a host program no registry serves): the type of a bill or of one
// of its entries.
package kd.bos.entity;

public class EntityType
{
    private final String name;

    private final EntityType parent;

    public EntityType(String name, EntityType parent)
    {
        this.name = name;
        this.parent = parent;
    }

    public String getName()
    {
        return name;
    }

    public EntityType getParent()
    {
        return parent;
    }

    /** The bill type this type belongs to. */
    public MainEntityType getRoot()
    {
        EntityType t = this;
        while (t.parent != null)
        {
            t = t.parent;
        }
        return t instanceof MainEntityType ? (MainEntityType)t : null;
    }

    public EntityType getEntry(String entryName)
    {
        MainEntityType root = getRoot();
        return root == null ? null : root.getAllEntities().get(entryName);
    }
}
