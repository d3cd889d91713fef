package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the platform's form data model: the form's values, held in one data entity.
 */
public class AbstractFormDataModel {

    private final DynamicObject dataEntity;

    public AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The value of a field; "x_id" gives the id of reference x.
     */
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    public void deleteEntryData(String key) {
        dataEntity.getDynamicObjectCollection(key).clear();
    }

    /**
     * Starts filling the model in bulk; this model raises no change events, so there is nothing to hold back.
     */
    public void beginInit() {
    }

    public void endInit() {
    }

    public void batchCreateNewEntryRow(String key, TableValueSetter valueSetter) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(key);
        for (Object[] values : valueSetter.getRows()) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < values.length; i++) {
                row.set(valueSetter.getFields().get(i), values[i]);
            }
        }
    }
}
