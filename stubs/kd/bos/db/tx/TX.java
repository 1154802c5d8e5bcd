// Stand-in for the kd.bos platform (a host program no registry serves): begins a transaction.
package kd.bos.db.tx;

public class TX
{
    public static TXHandle requiresNew()
    {
        return new TXHandle();
    }
}
