// Stand-in for the kd.bos platform (a host program no registry serves): gives a class's logger.
package kd.bos.logging;

public class LogFactory
{
    public static Log getLog(Class<?> type)
    {
        return new Log() {};
    }
}
