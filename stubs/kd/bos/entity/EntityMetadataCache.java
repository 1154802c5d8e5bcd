// Stand-in for the kd.bos platform (a host program no registry serves): one type per form id, read
// from the project's form metadata (forms.properties on the class path).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class EntityMetadataCache
{
    private static final Properties FORMS = new Properties();

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    static
    {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/forms.properties"))
        {
            FORMS.load(in);
        }
        catch (IOException | NullPointerException e)
        {
            throw new IllegalStateException("forms.properties is missing", e);
        }
    }

    public static synchronized MainEntityType getDataEntityType(String form)
    {
        return TYPES.computeIfAbsent(form, f -> {
            // a form that shares another's table reads that form's entries and fields
            String table = FORMS.getProperty(f + ".table", f);
            return new MainEntityType(f, table, FORMS.getProperty(table + ".entries"),
                FORMS.getProperty(table + ".fields"));
        });
    }
}
