/*
 * Stand-in for the shared AR/AP module's bill push (BOTP) helper. push4Result copies the header and
 * entry fields of audited source bills into new target bills (status A, no number), records
 * botp_billtracker links and saves them when pushAndSave is true; a source bill that cannot be
 * pushed yields a ConvertOperationResult under "convertResult" and nothing is pushed.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BOTPHelper {

    private static final String TRACKER = "botp_billtracker";

    public static Map<String, Object> push4Result(String srcEntity, String tgtEntity, String ruleId,
                                                  List<Long> srcIds, Map<String, String> params) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject[] sources = BusinessDataServiceHelper.load(srcEntity, "id",
                new QFilter[]{new QFilter("id", "in", srcIds)});
        ConvertOperationResult report = new ConvertOperationResult();
        if (sources.length < srcIds.size()) {
            report.getBillReports().add(srcEntity + ": " + (srcIds.size() - sources.length) + " source bills not found");
        }
        for (DynamicObject src : sources) {
            if (!"C".equals(src.getString("billstatus"))) {
                report.getBillReports().add(src.getString("billno") + ": the source bill is not audited");
            }
        }
        if (!report.getBillReports().isEmpty()) {
            result.put("convertResult", report);
            return result;
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject src : sources) {
            DynamicObject tgt = copyFields(src, BusinessDataServiceHelper.newDynamicObject(tgtEntity));
            tgt.set("billno", null);
            tgt.set("billstatus", "A");
            targets.add(tgt);
        }
        Set<Object> targetIds = new LinkedHashSet<>();
        if (Boolean.parseBoolean(params.get("pushAndSave"))) {
            SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
            for (int i = 0; i < sources.length; i++) {
                DynamicObject link = BusinessDataServiceHelper.newDynamicObject(TRACKER);
                link.set("srcentity", srcEntity);
                link.set("srcbillid", sources[i].getLong("id"));
                link.set("tgtentity", tgtEntity);
                link.set("tgtbillid", targets.get(i).getLong("id"));
                SaveServiceHelper.save(new DynamicObject[]{link});
                targetIds.add(targets.get(i).getPkValue());
            }
        }
        result.put("targetBillIds", targetIds);
        return result;
    }

    /** Copies every field but the ids; entries become new entries. */
    private static DynamicObject copyFields(DynamicObject src, DynamicObject tgt) {
        for (String name : src.getPropertyNames()) {
            Object value = src.get(name);
            if ("id".equals(name)) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = tgt.getDynamicObjectCollection(name);
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    copyFields(entry, entries.addNew());
                }
            } else {
                tgt.set(name, value instanceof DynamicObject ? ((DynamicObject) value).copy() : value);
            }
        }
        return tgt;
    }

    public static String getConvertReport(ConvertOperationResult result) {
        return String.join("; ", result.getBillReports());
    }

    /** The ids of the source bills of srcEntity that a target bill was pushed from. */
    public static Set<Long> findSouBillIds(String tgtEntity, long tgtBillId, String srcEntity) {
        QFilter filter = new QFilter("tgtentity", "=", tgtEntity);
        filter.and("tgtbillid", "=", tgtBillId);
        filter.and("srcentity", "=", srcEntity);
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject link : QueryServiceHelper.query(TRACKER, "srcbillid", filter.toArray())) {
            ids.add(link.getLong("srcbillid"));
        }
        return ids;
    }
}
