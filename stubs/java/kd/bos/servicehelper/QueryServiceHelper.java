package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's query service: flat rows of an entity, a reference given as its id under its
 * own name.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entityName);
        rows.addAll(select(entityName, fieldList(selectFields), filters, null, 0, -1));
        return rows;
    }

    /**
     * Rows of the named fields of an entity, ordered ("field [asc|desc], ...", ties by id) and paged when a
     * page size of 0 or more is given.
     */
    static List<DynamicObject> select(String entityName, List<String> fields, QFilter[] filters, String orderBy,
                                      int offset, int limit) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(fields.stream().map(Store::column).collect(Collectors.joining(", ")))
                .append(" FROM ").append(Store.table(entityName));
        String where = where(filters, params);
        if (!where.isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null && !orderBy.isBlank()) {
            sql.append(" ORDER BY ");
            for (String order : orderBy.split(",")) {
                String[] parts = order.trim().split("\\s+");
                String direction = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : " ASC";
                sql.append(Store.column(parts[0])).append(direction).append(", ");
            }
            sql.append("FID");
        }
        if (limit >= 0) {
            sql.append(" LIMIT ? OFFSET ?");
            params.add(limit);
            params.add(offset);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> values : Store.select(sql.toString(), params)) {
            DynamicObject row = new DynamicObject(entityName);
            for (String field : fields) {
                row.set(field, values.get(Store.column(field)));
            }
            rows.add(row);
        }
        return rows;
    }

    static List<String> fieldList(String selectFields) {
        return Arrays.stream(selectFields.split(",")).map(String::trim).filter(field -> !field.isEmpty())
                .distinct().collect(Collectors.toList());
    }

    private static String where(QFilter[] filters, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    conditions.add("(" + filter.getSql() + ")");
                    params.addAll(filter.getParams());
                }
            }
        }
        return String.join(" AND ", conditions);
    }
}
