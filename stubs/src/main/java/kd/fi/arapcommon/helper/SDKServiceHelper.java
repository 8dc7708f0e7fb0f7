/*
 * Stand-in for the shared AR/AP module's SDKServiceHelper: the work behind the SDK's AR hooks. The
 * settle, write-off and transfer hooks reach the AR app through the platform's service dispatch;
 * the push hooks push through BOTPHelper and save the target bills.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.vo.ManualSettleParam;

public class SDKServiceHelper {

    private static final String AR_BILL = "ar_finarbill";
    private static final String REC_BILL = "cas_recbill";

    public static List<Long> arRecNoAssignSettle(List<Long> mainIds, List<Long> asstIds) {
        return settle(SettleRelationEnum.RECSETTLE, AR_BILL, mainIds, REC_BILL, asstIds);
    }

    public static List<Long> arApNoAssignSettle(List<Long> mainIds, List<Long> asstIds) {
        return settle(SettleRelationEnum.ARAPSETTLE, AR_BILL, mainIds, "ap_finapbill", asstIds);
    }

    public static List<Long> arSelfNoAssignSettle(List<Long> mainIds, List<Long> asstIds) {
        return settle(SettleRelationEnum.ARSELF, AR_BILL, mainIds, AR_BILL, asstIds);
    }

    public static List<Long> recPayNoAssignSettle(List<Long> mainIds, List<Long> asstIds) {
        return settle(SettleRelationEnum.RECPAYSETTLE, REC_BILL, mainIds, "cas_paybill", asstIds);
    }

    public static List<Long> recSelfNoAssignSettle(List<Long> mainIds, List<Long> asstIds) {
        return settle(SettleRelationEnum.RECSELF, REC_BILL, mainIds, REC_BILL, asstIds);
    }

    public static List<Long> finArBillWriteOff(List<Long> mainIds, List<Long> asstIds) {
        return settle(SettleRelationEnum.ARWRITEOFF, AR_BILL, mainIds, AR_BILL, asstIds);
    }

    public static void arRecAssignSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam param) {
        manualSettle("ArRecManualSettleService", mainRows, asstRows, param);
    }

    public static void arApAssignSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam param) {
        manualSettle("ArApManualSettleService", mainRows, asstRows, param);
    }

    public static void arSelfAssignSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam param) {
        manualSettle("ArSelfManualSettleService", mainRows, asstRows, param);
    }

    public static void recPayAssignSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam param) {
        manualSettle("RecPayManualSettleService", mainRows, asstRows, param);
    }

    public static void recSelfAssignSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam param) {
        manualSettle("RecSelfManualSettleService", mainRows, asstRows, param);
    }

    public static List<Long> assignBillPushFinAr(String sourceBillType, String targetBillType, List<Long> idList) {
        return push(sourceBillType, targetBillType, idList, null);
    }

    public static List<Long> assignBillEntryPushFinAr(String sourceBillType, String targetBillType, List<Long> idList) {
        return push(sourceBillType, targetBillType, billIdsOfEntries(sourceBillType, idList), new HashSet<>(idList));
    }

    public static List<Long> assignBillPushBusAr(String sourceBillType, String targetBillType, List<Long> idList) {
        return push(sourceBillType, targetBillType, idList, null);
    }

    public static List<Long> assignBillEntryPushBusAr(String sourceBillType, String targetBillType, List<Long> idList) {
        return push(sourceBillType, targetBillType, billIdsOfEntries(sourceBillType, idList), new HashSet<>(idList));
    }

    public static void busArBillWoff(List<Long> billIds) {
        invokeAr("ArBusWoffService", "woff", billIds, null);
    }

    public static void busArEntryWoff(List<Long> entryIds) {
        invokeAr("ArBusWoffService", "woff", null, entryIds);
    }

    public static Long finArTransfer(Long billId, Long customerId, BigDecimal amount) {
        return (Long) invokeAr("ArTransferPayService", "transfer", billId, customerId, amount);
    }

    @SuppressWarnings("unchecked")
    private static List<Long> settle(SettleRelationEnum relation, String mainEntity, List<Long> mainIds,
                                     String asstEntity, List<Long> asstIds) {
        return (List<Long>) invokeAr("ArSettleService", "settle", relation.getValue(), mainEntity, mainIds, asstEntity, asstIds);
    }

    private static void manualSettle(String serviceName, DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam param) {
        invokeAr(serviceName, "manualSettle", mainRows, asstRows, param);
    }

    private static Object invokeAr(String serviceName, String methodName, Object... args) {
        return DispatchServiceHelper.invokeBizService("fi", "ar", serviceName, methodName, args);
    }

    private static List<Long> billIdsOfEntries(String entity, List<Long> entryIds) {
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter("entry.id", "in", entryIds).toArray())) {
            billIds.add(row.getLong("id"));
        }
        return billIds;
    }

    /** Pushes and saves the target bills; with entryIds, a target keeps the entries pushed from those. */
    private static List<Long> push(String srcEntity, String tgtEntity, List<Long> billIds, Set<Long> entryIds) {
        Map<String, String> params = new HashMap<>();
        params.put("pushAndSave", "true");
        Map<String, Object> result = BOTPHelper.push4Result(srcEntity, tgtEntity, null, billIds, params);
        ConvertOperationResult report = (ConvertOperationResult) result.get("convertResult");
        if (report != null) {
            throw new KDBizException(BOTPHelper.getConvertReport(report));
        }
        List<Long> targetIds = new ArrayList<>();
        for (Object id : (Set<?>) result.get("targetBillIds")) {
            targetIds.add(((Number) id).longValue());
        }
        if (entryIds != null) {
            for (DynamicObject target : BusinessDataServiceHelper.load(tgtEntity, "id", new QFilter("id", "in", targetIds).toArray())) {
                Set<Long> srcIds = BOTPHelper.findSouBillIds(tgtEntity, target.getLong("id"), srcEntity);
                DynamicObject source = BusinessDataServiceHelper.load(srcEntity, "id", new QFilter("id", "in", srcIds).toArray())[0];
                DynamicObjectCollection srcEntries = source.getDynamicObjectCollection("entry");
                DynamicObjectCollection tgtEntries = target.getDynamicObjectCollection("entry");
                // The push copies the entries in order, so the i-th target entry comes from the i-th source entry.
                for (int i = srcEntries.size() - 1; i >= 0; i--) {
                    if (!entryIds.contains(srcEntries.get(i).getLong("id"))) {
                        tgtEntries.remove(i);
                    }
                }
                SaveServiceHelper.save(new DynamicObject[]{target});
            }
        }
        return targetIds;
    }
}
