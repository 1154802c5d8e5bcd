// Stand-in for the kd.bos platform (a host program no registry serves): the base of a data entity.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase
{
    public abstract Object getPkValue();
}
