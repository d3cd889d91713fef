package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in for the platform's collection of data entities: query rows, or the rows of an entry.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String entityName;

    public DynamicObjectCollection(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Adds a new empty row and gives it back.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entityName);
        add(row);
        return row;
    }
}
