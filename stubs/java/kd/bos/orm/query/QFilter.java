package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.db.Store;

/**
 * Stand-in for the platform's query filter: conditions on the fields of an entity, joined by AND and turned
 * into SQL with the values as parameters.
 */
public class QFilter {

    /**
     * Only these five operators are accepted, and any other throws IllegalArgumentException in
     * this stub, unlike the platform's filter, which also supports compare operators such as "<=",
     * "!=", "like" and "not in".
     */
    private static final Set<String> OPERATORS = Set.of("=", "<", ">", ">=", "in");

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        append(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        sql.append(" AND ");
        append(property, cp, value);
        return this;
    }

    public QFilter and(QFilter filter) {
        sql.append(" AND (").append(filter.sql).append(')');
        params.addAll(filter.params);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }

    /**
     * "in" takes a collection or an array (primitive arrays too); with no values it matches no row.
     */
    private void append(String property, String cp, Object value) {
        String operator = cp.trim().toLowerCase();
        if (!OPERATORS.contains(operator)) {
            throw new IllegalArgumentException("unsupported operator: " + cp);
        }
        String column = Store.column(property);
        if (!"in".equals(operator)) {
            sql.append(column).append(' ').append(operator).append(" ?");
            params.add(value);
            return;
        }
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        }
        if (values.isEmpty()) {
            sql.append("1 = 0");
            return;
        }
        sql.append(column).append(" IN (").append(String.join(", ", Collections.nCopies(values.size(), "?"))).append(')');
        params.addAll(values);
    }
}
