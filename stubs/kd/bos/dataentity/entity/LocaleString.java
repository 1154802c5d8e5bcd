// Stand-in for the kd.bos platform (a host program no registry serves): a text field's value, kept
// here in one language.
package kd.bos.dataentity.entity;

public class LocaleString
{
    private final String value;

    public LocaleString(String value)
    {
        this.value = value;
    }

    public String getLocaleValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
