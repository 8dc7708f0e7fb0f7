/*
 * Writes off revenue confirmation bills. For each audited bill not yet written off it saves an
 * audited reversing copy (amounts negated, srcbillno = the original's billno, a new number from the
 * code rule) and marks the original hadwrittenoff. A missing or unaudited bill fails the whole call
 * before anything is saved.
 */
package kd.fi.ar.mservice.api.writeoff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;

public class RevcfmWriteOffServiceImpl {

    private static final Log logger = LogFactory.getLog(RevcfmWriteOffServiceImpl.class);

    private static final String[] ENTRY_AMOUNT_FIELDS = {"e_cfmpricetax", "e_cost"};

    /**
     * @return the ids of the bills written off by this call
     */
    public List<Object> assignBillPush(String entity, List<AssignBillPushParam> params) {
        logger.info("RevcfmWriteOffServiceImpl.assignBillPush entity: " + entity + ", bills: " + params.size());
        List<Long> ids = new ArrayList<>(params.size());
        for (AssignBillPushParam param : params) {
            ids.add(param.getBillId());
        }
        Map<Long, DynamicObject> billMap = new HashMap<>(ids.size());
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("id", "in", ids)})) {
            billMap.put(bill.getLong("id"), bill);
        }
        List<DynamicObject> originals = new ArrayList<>(ids.size());
        for (Long id : ids) {
            DynamicObject bill = billMap.get(id);
            if (bill == null) {
                throw new KDBizException("the bill to write off does not exist: " + id);
            }
            if (!"C".equals(bill.getString("billstatus"))) {
                throw new KDBizException("the bill to write off is not audited: " + bill.getString("billno"));
            }
            if (!bill.getBoolean("hadwrittenoff") && !originals.contains(bill)) {
                originals.add(bill);
            }
        }
        List<DynamicObject> toSave = new ArrayList<>(originals.size() * 2);
        List<Object> successPks = new ArrayList<>(originals.size());
        for (DynamicObject bill : originals) {
            toSave.add(buildWriteOffBill(entity, bill));
            bill.set("hadwrittenoff", true);
            toSave.add(bill);
            successPks.add(bill.getPkValue());
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        return successPks;
    }

    /** An audited copy with new ids, a new number and the entries' amounts negated. */
    private DynamicObject buildWriteOffBill(String entity, DynamicObject bill) {
        DynamicObject writeOff = bill.copy();
        writeOff.set("id", 0L);
        writeOff.set("billno", CodeRuleServiceHelper.getBatchNumber(entity, writeOff, String.valueOf(bill.getLong("org")), 1)[0]);
        writeOff.set("srcbillno", bill.getString("billno"));
        writeOff.set("billstatus", "C");
        writeOff.set("inventorycost", bill.getBigDecimal("inventorycost").negate());
        for (DynamicObject entry : writeOff.getDynamicObjectCollection("entry")) {
            entry.set("id", 0L);
            for (String field : ENTRY_AMOUNT_FIELDS) {
                entry.set(field, entry.getBigDecimal(field).negate());
            }
        }
        return writeOff;
    }
}
