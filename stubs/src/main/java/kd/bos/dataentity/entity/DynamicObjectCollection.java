/*
 * Stand-in for the platform's DynamicObjectCollection: a list of entry objects with addNew().
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final String entityName;

    public DynamicObjectCollection() {
        this("row");
    }

    public DynamicObjectCollection(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject addNew() {
        DynamicObject obj = new DynamicObject(entityName);
        add(obj);
        return obj;
    }
}
