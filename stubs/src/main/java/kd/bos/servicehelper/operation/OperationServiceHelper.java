/*
 * Stand-in for the platform's operation service. Runs these operations on bills of the in-memory
 * store: submit/noprotocolsubmit (A to B), audit (B to C; not without entries), unaudit (C to A), delete (not for
 * audited or paid bills; with isStrict "false" the others are still deleted, otherwise none),
 * nocheckdel, nextperiod on ar_closeaccount (records without an open period fail) and
 * getinventorycost on ar_revcfmbill.
 */
package kd.bos.servicehelper.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodResult;

public class OperationServiceHelper {

    /**
     * Only the operations listed in apply are simulated, with fixed status rules; the platform
     * would also run the bill's configured validators and operation plugins, which this stub does
     * not run.
     */
    public static OperationResult executeOperate(String operation, String entity, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = DataStore.find(entity, new QFilter[]{new QFilter("id", "in", ids)});
        List<DynamicObject> done = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String error = apply(operation, bill);
            if (error == null) {
                done.add(bill);
                result.getSuccessPkIds().add(bill.getPkValue());
            } else {
                result.addError(bill.getString("billno") + ": " + error);
            }
        }
        if (bills.size() < ids.length) {
            result.addError("bills not found: " + (ids.length - bills.size()));
        }
        boolean deleting = "delete".equals(operation) || "nocheckdel".equals(operation);
        if ("delete".equals(operation) && !result.isSuccess()
                && !"false".equals(option.getVariableValue("isStrict", "true"))) {
            done.clear();
            result.getSuccessPkIds().clear();
        }
        if ("nextperiod".equals(operation) && result.isSuccess()) {
            result.setMessage(JSON.toJSONString(nextPeriod(done)));
        } else if (!result.isSuccess()) {
            result.setMessage(String.join("; ", result.getErrors()));
        }
        for (DynamicObject bill : done) {
            if (deleting) {
                DataStore.delete(entity, bill.getPkValue());
            } else {
                DataStore.save(bill);
            }
        }
        return result;
    }

    /** Changes one loaded bill; returns why it cannot, or null. */
    private static String apply(String operation, DynamicObject bill) {
        String status = bill.getString("billstatus");
        switch (operation) {
            case "submit":
            case "noprotocolsubmit":
                return move(bill, "A", "B");
            case "audit":
                return bill.getDynamicObjectCollection("entry").isEmpty() ? "a bill without entries cannot be audited" : move(bill, "B", "C");
            case "unaudit":
                return move(bill, "C", "A");
            case "delete":
                return "C".equals(status) || "D".equals(status) ? "an audited bill cannot be deleted" : null;
            case "nocheckdel":
                return null;
            case "nextperiod":
                return bill.getDate("currentperiod") == null ? "the AR period is not open" : null;
            case "getinventorycost":
                if (!"C".equals(status)) {
                    return "the bill is not audited";
                }
                BigDecimal cost = BigDecimal.ZERO;
                for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                    cost = cost.add(entry.getBigDecimal("e_cost"));
                }
                bill.set("inventorycost", cost);
                return null;
            default:
                throw new IllegalArgumentException("unsupported operation: " + operation);
        }
    }

    private static String move(DynamicObject bill, String from, String to) {
        if (!from.equals(bill.getString("billstatus"))) {
            return "the bill status is not " + from;
        }
        bill.set("billstatus", to);
        return null;
    }

    /**
     * For each close-account record: the org's saved AR bills dated before the next period move
     * their bookdate to its first day; submitted ones are failures; the period advances a month.
     */
    private static NextPeriodResult nextPeriod(List<DynamicObject> records) {
        NextPeriodResult total = new NextPeriodResult();
        total.setSuccessBillNos(new ArrayList<>());
        total.setTotalFailureDetails(new HashMap<>());
        for (DynamicObject record : records) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(record.getDate("currentperiod"));
            cal.add(Calendar.MONTH, 1);
            Date next = cal.getTime();
            QFilter filter = new QFilter("org", "=", record.getLong("org"));
            filter.and("bookdate", "<", next);
            filter.and("billstatus", "in", new Object[]{"A", "B"});
            for (DynamicObject bill : DataStore.find("ar_finarbill", filter.toArray())) {
                if ("A".equals(bill.getString("billstatus"))) {
                    bill.set("bookdate", next);
                    DataStore.save(bill);
                    total.getSuccessBillNos().add(bill.getString("billno"));
                } else {
                    Map<String, List<String>> details = total.getTotalFailureDetails();
                    details.computeIfAbsent(bill.getString("billno"), k -> new ArrayList<>())
                            .add("a submitted bill cannot move to the next period");
                    total.setTotalFailureCount(total.getTotalFailureCount() + 1);
                }
            }
            record.set("currentperiod", next);
        }
        return total;
    }
}
