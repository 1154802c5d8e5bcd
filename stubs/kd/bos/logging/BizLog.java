// Stand-in for the kd.bos platform (a host program no registry serves): the business log.
package kd.bos.logging;

public class BizLog
{
    public static void log(String message)
    {
        System.err.println("[BizLog] " + message);
    }
}
