/*
 * Stand-in for the shared AR/AP module's CommonSettleServiceHelper: a bill's settle dimension
 * (recdimension, an ar_recdimension whose entries list field keys) and the filling of those
 * fields' values from each VO's entry into the VO. It also holds what the bill helpers of this
 * package share: building VOs from bill entries and writing settled amounts back to stored bills.
 */
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.PayDimensionHelper.DimFieldMappingResult;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

public class CommonSettleServiceHelper {

    /** Amount fields of AR/AP bills: detail entries, plan entries, header. */
    static final String[] FIN_ENTRY_FIELDS = {"e_unsettleamt", "e_unlockamt"};
    static final String[] FIN_PLAN_FIELDS = {"unplansettleamt", "unplanlockamt"};
    static final String FIN_HEAD_FIELD = "unsettleamount";
    /** Amount field of receipt and payment entries. */
    static final String[] CAS_ENTRY_FIELDS = {"e_unsettledamt"};

    /** Bill id to dimension id, for the bills of entity that have a dimension. */
    public static Map<Long, Long> queryAllDimensionIds(String entity, Collection<?> billIds) {
        Map<Long, Long> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id, recdimension",
                new QFilter[]{new QFilter("id", "in", billIds)})) {
            if (row.getLong("recdimension") != 0L) {
                result.put(row.getLong("id"), row.getLong("recdimension"));
            }
        }
        return result;
    }

    /** Fills each bill's VOs with the values of its own dimension's fields. */
    public static void fillMainDimensionValuesPerBill(List<BillSettleVO> voList, DynamicObject[] bills, String entity,
            int settleEntryParam, Map<String, Map<Long, DimFieldMappingResult>> cache) {
        for (DynamicObject bill : bills) {
            long dimId = bill.getLong("recdimension");
            if (dimId != 0L) {
                fill(voList, bill, settleEntryParam, getMapping(entity, dimId, cache));
            }
        }
    }

    /** Fills the VOs of the bills of entity with the fields of every given dimension. */
    public static void fillAsstDimensionValuesForAllDims(List<BillSettleVO> voList, DynamicObject[] bills, String entity,
            String entryKey, Collection<Long> dimIds, Map<String, Map<Long, DimFieldMappingResult>> cache) {
        for (DynamicObject bill : bills) {
            if (entity.equals(bill.getDataEntityType().getName())) {
                for (Long dimId : dimIds) {
                    fillBill(voList, bill, entryKey, getMapping(entity, dimId, cache).getMatEntryMapping());
                }
            }
        }
    }

    /** Fills the VOs of all bills with the fields of every dimension of both sides. */
    public static void fillSelfDimensionValuesByUnionDims(List<BillSettleVO> voList, DynamicObject[] bills, String entity,
            int settleEntryParam, Collection<Long> unionDimIds, Map<String, Map<Long, DimFieldMappingResult>> cache) {
        for (DynamicObject bill : bills) {
            for (Long dimId : unionDimIds) {
                fill(voList, bill, settleEntryParam, getMapping(entity, dimId, cache));
            }
        }
    }

    /** Fills the VOs of the bills (of entityName, when given) by an explicit field mapping. */
    public static void fillDimensionValues(List<BillSettleVO> voList, DynamicObject[] bills, String entryKey,
            Map<String, String> fieldMapping, String entityName) {
        for (DynamicObject bill : bills) {
            if (entityName == null || entityName.equals(bill.getDataEntityType().getName())) {
                fillBill(voList, bill, entryKey, fieldMapping);
            }
        }
    }

    private static void fill(List<BillSettleVO> voList, DynamicObject bill, int settleEntryParam, DimFieldMappingResult mapping) {
        if (settleEntryParam == 2) {
            fillBill(voList, bill, "planentity", mapping.getPlanEntryMapping());
        } else {
            fillBill(voList, bill, "entry", mapping.getMatEntryMapping());
        }
    }

    private static void fillBill(List<BillSettleVO> voList, DynamicObject bill, String entryKey, Map<String, String> fieldMapping) {
        String entity = bill.getDataEntityType().getName();
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            for (BillSettleVO vo : voList) {
                if (vo.getBillId() == bill.getLong("id") && vo.getEntryId() == entry.getLong("id")
                        && entity.equals(vo.getBillEntity()) && entryKey.equals(vo.getEntryKey())) {
                    for (Map.Entry<String, String> field : fieldMapping.entrySet()) {
                        Object value = entry.get(field.getValue());
                        vo.getDimValues().put(field.getKey(),
                                value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    }
                }
            }
        }
    }

    /**
     * A dimension's field keys, which the bills hold under the same names in their entries and
     * plan entries; cached per bill entity and dimension id (the cache may be null).
     */
    private static DimFieldMappingResult getMapping(String entity, long dimId, Map<String, Map<Long, DimFieldMappingResult>> cache) {
        Map<Long, DimFieldMappingResult> byDim = cache == null ? new HashMap<>() : cache.computeIfAbsent(entity, k -> new HashMap<>());
        return byDim.computeIfAbsent(dimId, id -> {
            Map<String, String> mapping = new LinkedHashMap<>();
            for (DynamicObject row : QueryServiceHelper.query("ar_recdimension", "entry.fieldkey",
                    new QFilter[]{new QFilter("id", "=", id)})) {
                String fieldKey = row.getString("entry.fieldkey");
                if (fieldKey != null) {
                    mapping.put(fieldKey, fieldKey);
                }
            }
            return new DimFieldMappingResult(mapping, mapping);
        });
    }

    /** The filters plus one more. */
    static QFilter[] and(QFilter[] filters, QFilter filter) {
        QFilter[] all = Arrays.copyOf(filters, filters.length + 1);
        all[filters.length] = filter;
        return all;
    }

    /** VOs of an AR/AP bill's entries, or of its plan entries when the settle-entry parameter is 2. */
    static List<BillSettleVO> finBillVOs(DynamicObject[] bills, int settleEntryParam) {
        return settleEntryParam == 2
                ? buildVOs(bills, "planentity", FIN_PLAN_FIELDS[0], "plancorebillno")
                : buildVOs(bills, "entry", FIN_ENTRY_FIELDS[0], "e_corebillno");
    }

    /** One VO per entry of entryKey whose amount to settle (amtField) is not zero. */
    static List<BillSettleVO> buildVOs(DynamicObject[] bills, String entryKey, String amtField, String coreBillNoField) {
        List<BillSettleVO> list = new ArrayList<>();
        for (DynamicObject bill : bills == null ? new DynamicObject[0] : bills) {
            BigDecimal rate = bill.getBigDecimal("exchangerate");
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                BigDecimal amt = entry.getBigDecimal(amtField);
                if (amt.signum() == 0) {
                    continue;
                }
                BillSettleVO vo = new BillSettleVO(bill.getDataEntityType().getName(), bill.getLong("id"),
                        bill.getString("billno"), entryKey, entry.getLong("id"), bill.getLong("currency"),
                        rate.signum() == 0 ? BigDecimal.ONE : rate, amt);
                vo.getExtFields().put("corebillno", entry.getString(coreBillNoField));
                list.add(vo);
            }
        }
        return list;
    }

    static void writeBack(SettleRecordVO record, String headField, String[] entryFields, String[] planFields) {
        writeBack(Collections.singletonList(record.getMainVO()), Collections.singletonList(record.getSettleAmt()),
                headField, entryFields, planFields);
    }

    static void writeBack(List<SettleRecordEntryVO> entrys, String headField, String[] entryFields, String[] planFields) {
        List<BillSettleVO> vos = new ArrayList<>(entrys.size());
        List<BigDecimal> amts = new ArrayList<>(entrys.size());
        for (SettleRecordEntryVO entry : entrys) {
            vos.add(entry.getAsstVO());
            amts.add(entry.getSettleAmt());
        }
        writeBack(vos, amts, headField, entryFields, planFields);
    }

    /**
     * Lowers the amount fields of each VO's stored entry (entryFields, or planFields for a plan
     * entry) and the header field, when given, by the settled amount, and saves the bills.
     */
    private static void writeBack(List<BillSettleVO> vos, List<BigDecimal> amts, String headField,
            String[] entryFields, String[] planFields) {
        Map<String, DynamicObject> bills = new LinkedHashMap<>();
        for (int i = 0; i < vos.size(); i++) {
            BillSettleVO vo = vos.get(i);
            BigDecimal amt = amts.get(i);
            DynamicObject bill = bills.computeIfAbsent(vo.getBillEntity() + "#" + vo.getBillId(),
                    k -> BusinessDataServiceHelper.load(vo.getBillEntity(), "id",
                            new QFilter[]{new QFilter("id", "=", vo.getBillId())})[0]);
            String[] fields = "planentity".equals(vo.getEntryKey()) ? planFields : entryFields;
            for (DynamicObject entry : bill.getDynamicObjectCollection(vo.getEntryKey())) {
                if (entry.getLong("id") == vo.getEntryId()) {
                    for (String field : fields) {
                        entry.set(field, entry.getBigDecimal(field).subtract(amt));
                    }
                }
            }
            if (headField != null) {
                bill.set(headField, bill.getBigDecimal(headField).subtract(amt));
            }
        }
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
    }
}
