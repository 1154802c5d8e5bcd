// Stand-in for the kd.bos platform (a host program no registry serves): new primary keys.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID
{
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L);

    public static long genLongId()
    {
        return NEXT.incrementAndGet();
    }
}
