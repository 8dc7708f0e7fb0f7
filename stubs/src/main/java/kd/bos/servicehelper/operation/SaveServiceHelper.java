/*
 * Stand-in for the platform's save service: stores deep copies in the in-memory store, giving new
 * ids to objects and entries whose id is 0 or null (set on the given objects too).
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        DataStore.save(objs);
        return objs;
    }
}
