// Stand-in for the kd.bos platform (a host program no registry serves): a filter on a form's rows,
// evaluated in memory. and/or add to the filter itself and return it, joined left to right.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter
{
    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> nests = new ArrayList<>();

    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value)
    {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter)
    {
        nests.add(filter);
        nestIsAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter and(String property, String cp, Object value)
    {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter)
    {
        nests.add(filter);
        nestIsAnd.add(Boolean.FALSE);
        return this;
    }

    public QFilter[] toArray()
    {
        return new QFilter[] {this};
    }

    public boolean matches(DynamicObject row)
    {
        boolean result = matchesOwn(row);
        for (int i = 0; i < nests.size(); i++)
        {
            result = nestIsAnd.get(i) ? result && nests.get(i).matches(row) : result || nests.get(i).matches(row);
        }
        return result;
    }

    private boolean matchesOwn(DynamicObject row)
    {
        String actual = text(row.get(property));
        switch (cp)
        {
            case "=":
                return actual.equals(text(value));
            case "!=":
                return !actual.equals(text(value));
            case "in":
                return texts(value).contains(actual);
            case "not in":
                return !texts(value).contains(actual);
            case "like":
                String regex = Arrays.stream(text(value).split("%", -1)).map(Pattern::quote)
                    .reduce((a, b) -> a + ".*" + b).orElse("");
                return actual.matches(regex);
            // Only =, !=, in, not in and like are evaluated in this stub; any other operator, such
            // as > or >=, throws here, whereas the platform's query filter accepts comparison
            // operators.
            default:
                throw new UnsupportedOperationException("QFilter " + cp);
        }
    }

    private static List<String> texts(Object values)
    {
        List<String> list = new ArrayList<>();
        if (values instanceof Collection)
        {
            ((Collection<?>)values).forEach(v -> list.add(text(v)));
        }
        else if (values instanceof Object[])
        {
            Arrays.stream((Object[])values).forEach(v -> list.add(text(v)));
        }
        else
        {
            list.add(text(values));
        }
        return list;
    }

    /** As a database compares: a reference by its id, a number as its text, text without padding. */
    private static String text(Object v)
    {
        if (v instanceof DynamicObject)
        {
            return text(((DynamicObject)v).getPkValue());
        }
        if (v instanceof Boolean)
        {
            return (Boolean)v ? "1" : "0";
        }
        if (v instanceof Number)
        {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return v == null ? "" : v.toString().trim();
    }
}
