// A stand-in for the platform's QFilter.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

// A condition "property cp value" with and/or-chained conditions, rendered as parameterized SQL.
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] { "AND", filter });
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] { "OR", filter });
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** SQL for this filter and its chained ones; columnOf maps a property to its column, values go to params. */
    public String toSql(Function<String, String> columnOf, List<Object> params) {
        StringBuilder sql = new StringBuilder("(").append(own(columnOf.apply(property), params));
        for (Object[] nest : nests) {
            sql.append(' ').append(nest[0]).append(' ').append(((QFilter) nest[1]).toSql(columnOf, params));
        }
        return sql.append(')').toString();
    }

    private String own(String column, List<Object> params) {
        switch (cp) {
            case "is null":
                return column + " IS NULL";
            case "is not null":
                return column + " IS NOT NULL";
            case "in":
            case "not in": {
                List<?> values = values();
                boolean not = cp.startsWith("not");
                if (values.isEmpty()) {
                    return not ? "1=1" : "1=0";
                }
                params.addAll(values);
                return column + (not ? " NOT IN (" : " IN (") + "?,".repeat(values.size() - 1) + "?)";
            }
            default:
                if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
                    return column + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(value);
                return column + ' ' + ("==".equals(cp) ? "=" : cp.toUpperCase()) + " ?";
        }
    }

    private List<?> values() {
        if (value instanceof Collection<?> c) {
            return new ArrayList<>(c);
        }
        if (value instanceof Object[] a) {
            return Arrays.asList(a);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return value == null ? List.of() : List.of(value);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
