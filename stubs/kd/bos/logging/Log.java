// Stand-in for the kd.bos platform (a host program no registry serves): a class's logger.
package kd.bos.logging;

public interface Log
{
}
