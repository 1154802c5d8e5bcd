// Stand-in for the kd.bos platform (a host program no registry serves): gives the default text.
package kd.bos.dataentity.resource;

public class ResManager
{
    public static String loadKDString(String text, String key, String project, Object... args)
    {
        return text;
    }
}
