// Stand-in for the kd.bos platform (a host program no registry serves): a bill, an entry row or a
// reference, its properties kept by name in memory.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityType;

public class DynamicObject extends DataEntityBase
{
    private final EntityType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(EntityType type)
    {
        this.type = type;
    }

    public EntityType getDynamicObjectType()
    {
        return type;
    }

    public Map<String, Object> getValues()
    {
        return values;
    }

    /** A dotted name such as supplier.id reads through the reference. */
    public Object get(String name)
    {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name))
        {
            Object ref = values.get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject)ref).get(name.substring(dot + 1)) : null;
        }
        return values.get(name);
    }

    /**
     * Any name is stored, even one that is not a field of the object's type, so a misspelt
     * property reads back here; the platform's objects hold only the properties their type
     * declares and reject any other name.
     */
    public void set(String name, Object value)
    {
        values.put(name, value);
    }

    @Override
    public Object getPkValue()
    {
        return values.get("id");
    }

    public String getString(String name)
    {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name)
    {
        Object value = get(name);
        if (value instanceof Number)
        {
            return ((Number)value).longValue();
        }
        return value == null || value.toString().isBlank() ? 0L : Long.parseLong(value.toString().trim());
    }

    public boolean getBoolean(String name)
    {
        Object value = get(name);
        if (value instanceof Boolean)
        {
            return (Boolean)value;
        }
        if (value instanceof Number)
        {
            return ((Number)value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name)
    {
        Object value = get(name);
        if (value instanceof BigDecimal)
        {
            return (BigDecimal)value;
        }
        return value == null || value.toString().isBlank() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }

    public DynamicObject getDynamicObject(String name)
    {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject)value : null;
    }

    public LocaleString getLocaleString(String name)
    {
        Object value = get(name);
        return value == null || value instanceof LocaleString ? (LocaleString)value : new LocaleString(value.toString());
    }

    /** An unset entry is created empty and kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String name)
    {
        Object value = values.get(name);
        if (!(value instanceof DynamicObjectCollection))
        {
            EntityType rowType = type == null ? null : type.getEntry(name);
            // An entry name the type does not declare still gets a new, empty row list under a
            // type made up on the spot; the platform accepts only entries declared in the form's
            // type.
            value = new DynamicObjectCollection(rowType == null ? new EntityType(name, type) : rowType, this);
            values.put(name, value);
        }
        return (DynamicObjectCollection)value;
    }

    /** A deep copy under the given type: entry rows and references are copied too. */
    public DynamicObject copy(EntityType newType)
    {
        DynamicObject copy = new DynamicObject(newType);
        for (Map.Entry<String, Object> e : values.entrySet())
        {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection)
            {
                DynamicObjectCollection rows = (DynamicObjectCollection)value;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                rows.forEach(row -> rowsCopy.add(row.copy(row.getDynamicObjectType())));
                value = rowsCopy;
            }
            else if (value instanceof DynamicObject)
            {
                value = ((DynamicObject)value).copy(((DynamicObject)value).getDynamicObjectType());
            }
            copy.values.put(e.getKey(), value);
        }
        return copy;
    }
}
