/*
 * Stand-in for the shared AR/AP module's business-bill write-off micro-service: writes off whole
 * business bills, or only the given entries, by moving each entry's e_unwoffamt into e_woffamt.
 */
package kd.fi.arapcommon.api.woff;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractBusWoffMicroService {

    protected abstract boolean isAr();

    protected abstract String getBusEntity();

    protected abstract String getEntryEntity();

    protected abstract String getServiceName();

    protected abstract Log getLogger();

    /** Writes off the bills of billIds, or, when entryIds is not empty, only those entries. */
    public void woff(List<Long> billIds, List<Long> entryIds) {
        boolean byEntry = entryIds != null && !entryIds.isEmpty();
        QFilter filter = byEntry ? new QFilter(getEntryEntity() + ".id", "in", entryIds) : new QFilter("id", "in", billIds);
        DynamicObject[] bills = BusinessDataServiceHelper.load(getBusEntity(), "id", filter.toArray());
        if (bills.length == 0) {
            throw new KDBizException((isAr() ? "AR" : "AP") + " business bills not found: " + (byEntry ? entryIds : billIds));
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(getEntryEntity())) {
                if (!byEntry || entryIds.contains(entry.getLong("id"))) {
                    entry.set("e_woffamt", entry.getBigDecimal("e_woffamt").add(entry.getBigDecimal("e_unwoffamt")));
                    entry.set("e_unwoffamt", BigDecimal.ZERO);
                }
            }
        }
        SaveServiceHelper.save(bills);
        getLogger().info("{}: wrote off {} {}", getServiceName(), byEntry ? "entries" : "bills", byEntry ? entryIds : billIds);
    }
}
