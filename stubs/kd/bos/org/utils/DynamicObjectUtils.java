// Stand-in for the kd.bos platform (a host program no registry serves): copies one object's
// properties onto another.
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils
{
    public static void copy(DynamicObject source, DynamicObject target)
    {
        DynamicObject copy = source.copy(target.getDynamicObjectType());
        target.getValues().putAll(copy.getValues());
    }
}
