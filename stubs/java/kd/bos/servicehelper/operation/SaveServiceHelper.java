package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.db.Store;

/**
 * Stand-in for the platform's save service: an entity that is already stored (it has a key snapshot) is
 * updated by id, any other is inserted with a new id; its entry rows are saved with it.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            save(dataEntity, Store.table(dataEntity.getEntityName()), "FID", Collections.emptyList());
            for (Map.Entry<String, Object> value : dataEntity.getValues().entrySet()) {
                if (value.getValue() instanceof DynamicObjectCollection) {
                    String table = Store.entryTable(dataEntity.getEntityName(), value.getKey());
                    for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                        save(row, table, "FENTRYID", List.of(dataEntity.getPkValue()));
                    }
                }
            }
        }
        return dataEntities;
    }

    /**
     * Saves one row; a new entry row also gets its parent's id in FID.
     */
    private static void save(DynamicObject row, String table, String keyColumn, List<Object> parentId) {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
            if (!"id".equals(value.getKey()) && !(value.getValue() instanceof DynamicObjectCollection)) {
                columns.add(Store.column(value.getKey()));
                params.add(value.getValue());
            }
        }
        if (row.getDataEntityState().getPkSnapshotSet() != null) {
            if (!columns.isEmpty()) {
                params.add(row.getPkValue());
                Store.update("UPDATE " + table + " SET "
                        + columns.stream().map(column -> column + " = ?").collect(Collectors.joining(", "))
                        + " WHERE " + keyColumn + " = ?", params);
            }
            return;
        }
        long id = Store.newId();
        columns.add(0, keyColumn);
        params.add(0, id);
        if (!parentId.isEmpty()) {
            columns.add("FID");
            params.addAll(parentId);
        }
        Store.update("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                + columns.stream().map(column -> "?").collect(Collectors.joining(", ")) + ")", params);
        row.set("id", id);
        row.getDataEntityState().setPkSnapshotSet(new PkSnapshotSet());
    }
}
