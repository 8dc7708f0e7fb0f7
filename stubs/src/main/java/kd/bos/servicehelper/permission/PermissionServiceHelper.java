/*
 * Stand-in for the platform's permission service: granted permission items are perm_roleperm
 * records (role, entity, permitem) in the in-memory store.
 */
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceHelper {

    private static final String ROLE_PERM = "perm_roleperm";

    /**
     * Each row is {source entity, source item, target entity, target item, …}: every role that holds
     * the source item gets the target item, unless it holds it already. A row that lacks one of the
     * four is skipped and the result is not ok.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder info) {
        boolean ok = true;
        for (Object[] row : rows) {
            if (row.length < 4 || row[0] == null || row[1] == null || row[2] == null || row[3] == null) {
                info.append("incomplete row skipped. ");
                ok = false;
                continue;
            }
            int granted = 0;
            for (DynamicObject held : find(row[0], row[1], null)) {
                Object role = held.get("role");
                if (!find(row[2], row[3], role).isEmpty()) {
                    continue;
                }
                DynamicObject perm = new DynamicObject(ROLE_PERM);
                perm.set("role", role);
                perm.set("entity", row[2]);
                perm.set("permitem", row[3]);
                SaveServiceHelper.save(new DynamicObject[]{perm});
                granted++;
            }
            info.append(row[2]).append('.').append(row[3]).append(" granted to ").append(granted)
                    .append(" role(s) holding ").append(row[0]).append('.').append(row[1]).append(". ");
        }
        return new PermResult(ok);
    }

    private static List<DynamicObject> find(Object entity, Object permItem, Object role) {
        QFilter[] filters = {new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItem),
                role == null ? null : new QFilter("role", "=", role)};
        return DataStore.find(ROLE_PERM, filters);
    }
}
