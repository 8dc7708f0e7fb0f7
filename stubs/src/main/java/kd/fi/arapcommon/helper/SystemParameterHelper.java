/*
 * Stand-in for the shared AR/AP module's system parameters: bos_sysparam rows (org, key, value).
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParameterHelper {

    public static boolean getARBooleanParam(Long orgId, String key) {
        Object value = getParam(orgId, key);
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /** The value of an org's parameter, or null. */
    static Object getParam(Object orgId, String key) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("key", "=", key);
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_sysparam", "value", filter.toArray());
        return rows.isEmpty() ? null : rows.get(0).get("value");
    }
}
