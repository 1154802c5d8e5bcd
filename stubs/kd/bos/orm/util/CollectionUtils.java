// Stand-in for the kd.bos platform (a host program no registry serves): collection checks.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils
{
    public static boolean isEmpty(Collection<?> c)
    {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m)
    {
        return m == null || m.isEmpty();
    }
}
