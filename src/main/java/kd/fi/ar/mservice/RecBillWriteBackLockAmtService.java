/*
 * Writes settled amounts back into the locked amounts of financial receivable bills within one
 * transaction. disposeLockAmt reads the operation type from the first parameter map and keeps only
 * entries for ar_finarbill. It groups DisposerInfo records by target row, merges them with
 * ArApHelper.processWriteBackMap, and then calls a direct or an inverse write-back depending on
 * whether the operation releases amounts. Any exception marks the transaction for rollback and is
 * rethrown.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;
import kd.fi.arapcommon.service.writeback.bill.FinArLockWBServiceHelper;

/**
 * @desc: 回写财务应收单锁定金额服务类
 */
public class RecBillWriteBackLockAmtService {

    private static final Log logger = LogFactory.getLog(RecBillWriteBackLockAmtService.class);

    /**
     * 单据核销服务
     * @param params
     * list(Map(
     * ("opType",操作类型)
     * ("entityName",应收单核销表单标识),
     * ("sourceId","应收单id"),
     * ("sourceEntryId","应收单核销分录id"),
     * ("disposeAmt","核销金额"),
     * ("tarRowId","核销分录id")
     * ))
     */
    public void disposeLockAmt(List<Map<String, Object>> params) {
        logger.info("RecBillWriteBackLockAmtService disposeLockAmt start ");
        if (ObjectUtils.isEmpty(params)) {
            return;
        }
        logger.info("RecBillWriteBackLockAmtService params is : {}", params);
        try (TXHandle tx = TX.required("RecBillWriteBackLockAmtService")){
            try {
                // opType is read only from the first map and applied to every entry, so all maps
                // in one call must carry the same operation.
                String opType = (String) params.get(0).get("opType");
                boolean isRelease = this.isRelease(opType);
                Map<Long, List<DisposerInfo>> srcWriteBackFinArMap = new HashMap<>(64);
                Set<Long> finArBillIds = new HashSet<>(64);
                for (Map<String, Object> param : params) {
                    Object entityName = param.get("entityName");
                    // Ids go through String.valueOf before parsing, so they may arrive as Long,
                    // Integer or String. A missing id becomes "null" and fails with
                    // NumberFormatException, which rolls the transaction back.
                    long sourceId = Long.parseLong(String.valueOf(param.get("sourceId")));
                    long sourceEntryId = Long.parseLong(String.valueOf(param.get("sourceEntryId")));
                    long tarRowId = Long.parseLong(String.valueOf(param.get("tarRowId")));
                    BigDecimal disposeAmt = (BigDecimal) param.get("disposeAmt");
                    if (isRelease) {
                        // For delete or invalid the amount is negated before inverseWriteBack uses
                        // it; e.g. 500 becomes -500.
                        disposeAmt = disposeAmt.negate();
                    }
                    // Entries for any other entity name are skipped and add nothing to
                    // finArBillIds.
                    if ("ar_finarbill".equals(entityName)) {
                        DisposerInfo info = new DisposerInfo(sourceId, sourceEntryId, disposeAmt);
                        // getOrDefault returns a new list for the first entry of a target row, and
                        // the put that follows stores it, so later entries with the same tarRowId
                        // are appended to it.
                        List<DisposerInfo> disposerInfos = srcWriteBackFinArMap.getOrDefault(tarRowId, new ArrayList<>(8));
                        disposerInfos.add(info);
                        srcWriteBackFinArMap.put(tarRowId, disposerInfos);
                        finArBillIds.add(sourceId);
                    }
                }
                Map<Long, DisposerInfo> writeBackFinArMap = ArApHelper.processWriteBackMap(srcWriteBackFinArMap);
                if (!writeBackFinArMap.isEmpty()) {
                    if (isRelease) {
                        FinArLockWBServiceHelper.inverseWriteBack(finArBillIds,writeBackFinArMap);
                    } else {
                        FinArLockWBServiceHelper.directWriteBack(finArBillIds,writeBackFinArMap);
                    }
                }
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
        logger.info("RecBillWriteBackLockAmtService disposeLockAmt end ");
    }

    /**
     * The match ignores case, so "DELETE" and "Invalid" also count as a release; any other value,
     * including null, means a direct write-back.
     */
    private boolean isRelease(String opType) {
        return "delete".equalsIgnoreCase(opType) || "invalid".equalsIgnoreCase(opType);
    }

}
