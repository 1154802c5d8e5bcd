// Stand-in for the kd.bos platform (a host program no registry serves): the type of a form, with
// the table it reads and its entries.
package kd.bos.entity;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainEntityType extends EntityType
{
    private final String table;

    private final List<String> properties;

    private final Map<String, EntityType> entities = new LinkedHashMap<>();

    public MainEntityType(String name, String table, String entries, String fields)
    {
        super(name, null);
        this.table = table;
        this.properties = fields == null ? List.of() : Arrays.asList(fields.split(","));
        if (entries != null)
        {
            // an entry inside another is written parent.child
            for (String path : entries.split(","))
            {
                String[] names = path.trim().split("\\.");
                EntityType parent = names.length == 1 ? this : entities.get(names[names.length - 2]);
                entities.put(names[names.length - 1], new EntityType(names[names.length - 1], parent));
            }
        }
    }

    public String getTable()
    {
        return table;
    }

    /** The names of the form's fields. */
    public List<String> getProperties()
    {
        return properties;
    }

    public Map<String, EntityType> getAllEntities()
    {
        return entities;
    }
}
