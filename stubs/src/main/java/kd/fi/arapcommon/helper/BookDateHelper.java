/*
 * Stand-in for the shared AR/AP module's BookDateHelper: a bill's bookdate is the later of its
 * bizdate and the first day of its org's open AR period (ar_closeaccount.currentperiod).
 */
package kd.fi.arapcommon.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BookDateHelper {

    /** isAr: the bills are AR bills (the only periods kept here are AR ones). */
    public static void setBookDate(DynamicObject[] bills, boolean isAr) {
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            orgIds.add(bill.getLong("org"));
        }
        Map<Long, Date> periods = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("ar_closeaccount", "org, currentperiod",
                new QFilter[]{new QFilter("org", "in", orgIds)})) {
            periods.put(row.getLong("org"), row.getDate("currentperiod"));
        }
        for (DynamicObject bill : bills) {
            Date bookDate = bill.getDate("bizdate");
            Date period = periods.get(bill.getLong("org"));
            if (period != null && (bookDate == null || period.after(bookDate))) {
                bookDate = period;
            }
            bill.set("bookdate", bookDate);
        }
    }
}
