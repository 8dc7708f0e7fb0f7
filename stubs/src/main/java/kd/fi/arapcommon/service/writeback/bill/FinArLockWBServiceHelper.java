/*
 * Stand-in for the shared AR/AP module's lock write-back of AR bills (ar_finarbill): each info's
 * amount is added to its entry's e_lockedamt and taken from its e_unlockamt. The direct write-back
 * gets positive amounts (lock), the inverse one negated amounts (release). Neither amount may go
 * below zero.
 */
package kd.fi.arapcommon.service.writeback.bill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FinArLockWBServiceHelper {

    public static void directWriteBack(Set<Long> billIds, Map<Long, DisposerInfo> infos) {
        writeBack(billIds, infos);
    }

    public static void inverseWriteBack(Set<Long> billIds, Map<Long, DisposerInfo> infos) {
        writeBack(billIds, infos);
    }

    private static void writeBack(Set<Long> billIds, Map<Long, DisposerInfo> infos) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("ar_finarbill", "id, entry",
                new QFilter[]{new QFilter("id", "in", billIds)});
        Map<Long, DynamicObject> entries = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                entries.put(entry.getLong("id"), entry);
            }
        }
        for (DisposerInfo info : infos.values()) {
            DynamicObject entry = entries.get(info.getSourceEntryId());
            if (entry == null) {
                throw new KDBizException("AR bill entry not found: " + info.getSourceEntryId());
            }
            BigDecimal locked = entry.getBigDecimal("e_lockedamt").add(info.getDisposeAmt());
            BigDecimal unlocked = entry.getBigDecimal("e_unlockamt").subtract(info.getDisposeAmt());
            if (locked.signum() < 0 || unlocked.signum() < 0) {
                throw new KDBizException("the locked or unlocked amount of AR bill entry "
                        + info.getSourceEntryId() + " would go below zero");
            }
            entry.set("e_lockedamt", locked);
            entry.set("e_unlockamt", unlocked);
        }
        SaveServiceHelper.save(bills);
    }
}
