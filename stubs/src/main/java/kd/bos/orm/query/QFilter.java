// A stand-in for the platform's QFilter.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

// A condition "property cp value" (cp "=", "!=" or "in") with and-chained conditions, rendered as parameterized SQL.
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** SQL for this filter and its chained ones; columnOf maps a property to its column, values go to params. */
    public String toSql(Function<String, String> columnOf, List<Object> params) {
        StringBuilder sql = new StringBuilder("(").append(own(columnOf.apply(property), params));
        for (QFilter and : ands) {
            sql.append(" AND ").append(and.toSql(columnOf, params));
        }
        return sql.append(')').toString();
    }

    private String own(String column, List<Object> params) {
        if ("in".equals(cp)) {
            List<?> values = value instanceof Collection<?> c ? new ArrayList<>(c) : value == null ? List.of() : Arrays.asList((Object[]) value);
            if (values.isEmpty()) {
                return "1=0";
            }
            params.addAll(values);
            return column + " IN (" + "?,".repeat(values.size() - 1) + "?)";
        }
        if (value == null) {
            return column + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
        }
        params.add(value);
        return column + ' ' + cp + " ?";
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
