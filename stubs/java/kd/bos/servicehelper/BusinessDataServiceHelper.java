package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's business data service: whole data entities, with their references resolved to
 * the referenced rows and the entry rows named as "entry.field" in the field list.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return loadRows(entityName, selectProperties, filters, null, 0, -1);
    }

    /**
     * One page of the entities in the given order; the page index counts from 0.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
                                       String orderBy, int pageIndex, int pageSize) {
        return loadRows(entityName, selectProperties, filters, orderBy, pageIndex * pageSize, pageSize);
    }

    private static DynamicObject[] loadRows(String entityName, String selectProperties, QFilter[] filters,
                                            String orderBy, int offset, int limit) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        Map<String, List<String>> entryFields = new LinkedHashMap<>();
        for (String field : QueryServiceHelper.fieldList(selectProperties)) {
            int dot = field.indexOf('.');
            if (dot > 0) {
                entryFields.computeIfAbsent(field.substring(0, dot), entry -> new ArrayList<>())
                        .add(field.substring(dot + 1));
            } else if (!fields.contains(field)) {
                fields.add(field);
            }
        }
        List<DynamicObject> rows = QueryServiceHelper.select(entityName, fields, filters, orderBy, offset, limit);
        Map<String, DynamicObject> refs = new HashMap<>();
        for (DynamicObject row : rows) {
            row.getDataEntityState().setPkSnapshotSet(new PkSnapshotSet());
            for (String field : fields) {
                String refEntity = Store.refEntity(entityName, field);
                if (refEntity != null) {
                    row.set(field, loadRef(refEntity, row.get(field), refs));
                }
            }
        }
        for (Map.Entry<String, List<String>> entry : entryFields.entrySet()) {
            loadEntry(rows, Store.entryTable(entityName, entry.getKey()), entry.getKey(), entry.getValue());
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /**
     * The referenced row with all its fields, or null for an empty or unknown id.
     */
    private static DynamicObject loadRef(String entityName, Object id, Map<String, DynamicObject> refs) {
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L)) {
            return null;
        }
        String key = entityName + "#" + id;
        if (!refs.containsKey(key)) {
            DynamicObject ref = null;
            String sql = "SELECT * FROM " + Store.table(entityName) + " WHERE FID = ?";
            for (Map<String, Object> values : Store.select(sql, List.of(id))) {
                ref = new DynamicObject(entityName);
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    ref.set(value.getKey().substring(1).toLowerCase(), value.getValue());
                }
                ref.getDataEntityState().setPkSnapshotSet(new PkSnapshotSet());
            }
            refs.put(key, ref);
        }
        return refs.get(key);
    }

    /**
     * Adds the rows of an entry to their parents, in the order they were stored.
     */
    private static void loadEntry(List<DynamicObject> parents, String table, String entry, List<String> fields) {
        if (parents.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> parentById = new HashMap<>();
        parents.forEach(parent -> parentById.put(parent.getPkValue(), parent));
        String sql = "SELECT FENTRYID, FID, " + fields.stream().map(Store::column).collect(Collectors.joining(", "))
                + " FROM " + table + " WHERE FID IN ("
                + parentById.keySet().stream().map(id -> "?").collect(Collectors.joining(", ")) + ") ORDER BY FENTRYID";
        for (Map<String, Object> values : Store.select(sql, new ArrayList<>(parentById.keySet()))) {
            DynamicObject row = parentById.get(values.get("FID")).getDynamicObjectCollection(entry).addNew();
            row.set("id", values.get("FENTRYID"));
            for (String field : fields) {
                row.set(field, values.get(Store.column(field)));
            }
            row.getDataEntityState().setPkSnapshotSet(new PkSnapshotSet());
        }
    }
}
