/*
 * Runs a manual self-settlement of receivable bills. The selected main and assist rows are reduced
 * to bill and entry ids, and the bills are reloaded. processMain and processAsst then write the
 * amounts to settle into those loaded bills and drop the entries that were not selected. The
 * edited bills become settlement value objects, which go to ArSelfSettleService. When settling by
 * dimension, dimension ids are queried for both sides, and their union is used both for loading
 * and for filling dimension values.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应收自冲手工执行自冲服务
 *
 **/
public class ArSelfManualSettleService extends ArRecManualSettleService{

    /**
     * Engine that does the actual settlement once the value objects are built; one instance is
     * held per service object and reused across calls.
     */
    protected ArSelfSettleService selfService = new ArSelfSettleService();

    /**
     * Main rows carry ids under id and entryid, assist rows under asst_id and asst_entryid. Sets
     * are used, so a bill picked through several entries is loaded once, while every selected
     * entry id is still kept.
     */
    @Override
    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {
        Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
        Set<Long> mainEntryIdSet = new HashSet<>(mainRows.length);
        for (DynamicObject main : mainRows) {
            mainBillIdSet.add(main.getLong("id"));
            mainEntryIdSet.add(main.getLong("entryid"));
        }

        Set<Long> asstBillIdSet = new HashSet<>(asstRows.length);
        Set<Long> asstEntryIdSet = new HashSet<>(asstRows.length);
        for (DynamicObject asst : asstRows) {
            asstBillIdSet.add(asst.getLong("asst_id"));
            asstEntryIdSet.add(asst.getLong("asst_entryid"));
        }

        // The scheme is always marked as a manual settle; the other switches are copied from the
        // request so the VO builders and the engine see the same choices.
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
        scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
        scheme.setSettleDate(manualParam.getSettleDate());
        scheme.setAsstAndCurSame(manualParam.isAsstAndCurSame());
        scheme.setOnlyByDim(manualParam.isOnlyByRecDim());
        scheme.setPriorityByDim(manualParam.isPriorityByRecDim());

        // Dimension ids are queried only when settling only by dimension or with dimension
        // priority; otherwise both maps stay empty and the union set below is empty.
        boolean dimSettleMode = scheme.isOnlyByDim() || scheme.isPriorityByDim();
        Map<Long, Long> mainDimMap = dimSettleMode
                ? CommonSettleServiceHelper.queryAllDimensionIds("ar_finarbill", mainBillIdSet)
                : Collections.emptyMap();
        Map<Long, Long> asstDimMap = dimSettleMode
                ? CommonSettleServiceHelper.queryAllDimensionIds("ar_finarbill", asstBillIdSet)
                : Collections.emptyMap();

        // The maps go from bill id to dimension id, so their values are deduplicated here; the
        // union of both sides is passed to both loads and both fills so each side works with the
        // same dimension set.
        Collection<Long> mainDimIds = mainDimMap.isEmpty() ? Collections.emptyList() : new HashSet<>(mainDimMap.values());
        Collection<Long> asstDimIds = asstDimMap.isEmpty() ? Collections.emptyList() : new HashSet<>(asstDimMap.values());
        Set<Long> unionDimIds = new HashSet<>(mainDimIds);
        unionDimIds.addAll(asstDimIds);

        // In dimension-only mode, bills without a dimension id are dropped from both sides. If
        // either side ends up empty, the method returns without settling. Entry id sets are not
        // narrowed, so entries of dropped bills simply find no loaded bill later.
        if (scheme.isOnlyByDim()) {
            mainBillIdSet.retainAll(mainDimMap.keySet());
            asstBillIdSet.retainAll(asstDimMap.keySet());
            if (mainBillIdSet.isEmpty() || asstBillIdSet.isEmpty()) {
                return;
            }
        }

        QFilter[] mainFilter = {new QFilter("id", "in", mainBillIdSet)};
        DynamicObject[] mainArr = FinArBillHandleHelper.load(mainFilter, unionDimIds);

        QFilter[] asstFilter = {new QFilter("id", "in", asstBillIdSet)};
        DynamicObject[] asstArr = FinArBillHandleHelper.load(asstFilter, unionDimIds);

        // These calls edit the loaded bills in place (exchange rate, settle amount, removed
        // entries), so they must run before the VO lists are built from mainArr and asstArr.
        processMain(mainArr, mainRows, mainEntryIdSet, manualParam);

        processAsst(asstArr, asstRows, asstEntryIdSet, manualParam);

        List<BillSettleVO> mainListVO = FinArBillHandleHelper.getMainListVO(mainArr, scheme);
        List<BillSettleVO> asstListVO = FinArBillHandleHelper.getAsstListVO(asstArr, scheme);

        // One cache is passed to both fill calls, so whatever the first call stores is visible to
        // the second.
        Map<String, Map<Long, PayDimensionHelper.DimFieldMappingResult>> dimMappingCache = new HashMap<>();

        if (dimSettleMode) {
            CommonSettleServiceHelper.fillSelfDimensionValuesByUnionDims(mainListVO, mainArr, "ar_finarbill", scheme.getSettleEntryParam(), unionDimIds, dimMappingCache);
            CommonSettleServiceHelper.fillSelfDimensionValuesByUnionDims(asstListVO, asstArr, "ar_finarbill", scheme.getSettleEntryParam(), unionDimIds, dimMappingCache);
        }

        // Both lists go to the self-settle engine, tagged with the manual settle type.
        selfService.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
    }

    /**
     * In total mode, each row's curSettleAmt is spread in entry order over entries whose unlocked
     * amount is positive. With 150 to settle and unlocked amounts 100 and 80, the first entry gets
     * 100, the second 50, and any later positive entry 0. Entries with zero or negative unlocked
     * amounts keep their stored amount. The row's exchange rate is copied onto the bill.
     */
    @Override
    protected void processMain(DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet, ManualSettleParam param) {

        int settleEntryParam = param.getSettleEntryParam();
        if (param.isTotal()) {
            for (DynamicObject main : mainRows) {
                BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
                long id = main.getLong("id");
                for (DynamicObject mainObj : mainArr) {
                    if (id == mainObj.getLong("id")) {
                        //设置匹配的汇率
                        mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
                        DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
                        for (DynamicObject entry : entrys) {
                            BigDecimal entryUnLockAmt = entry.getBigDecimal(getArEntryUnLockKey(settleEntryParam));
                            if (entryUnLockAmt.compareTo(BigDecimal.ZERO) > 0) {
                                if (curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) {
                                    entry.set(getArEntryAmtKey(settleEntryParam), entryUnLockAmt);
                                    curSettleAmt = curSettleAmt.subtract(entryUnLockAmt);
                                } else {
                                    entry.set(getArEntryAmtKey(settleEntryParam), curSettleAmt);
                                    curSettleAmt = BigDecimal.ZERO;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // In entry mode, only selected entries survive; the walk runs from the end so removing
            // an entry does not shift the ones still to visit.
            for (DynamicObject mainObj : mainArr) {
                long id = mainObj.getLong("id");
                DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal(getArEntryAmtKey(settleEntryParam));
                    // A kept entry's amount becomes whichever of its current amount and the
                    // requested curSettleAmt is smaller in absolute value, with that value's own
                    // sign: current 100 with request 30 gives 30, with request 120 gives 100.
                    if (mainEntryIdSet.contains(entryId)) {
                        for (DynamicObject main : mainRows) {
                            // Both bill id and entry id must match, because the entry id set mixes
                            // entries of every selected bill.
                            if (id == main.getLong("id") && entryId == main.getLong("entryid")) {
                                mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
                                BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                                entry.set(getArEntryAmtKey(settleEntryParam), curSettleAmt);
                            }
                        }
                    } else {
                        entrys.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Mirrors processMain for the assist side, reading asst_-prefixed row fields, but in total
     * mode it fills entries whose unlocked amount is negative. With a row amount of -150 and
     * unlocked amounts -100 and -80, the first entry gets -100, the remainder becomes -50, and the
     * second gets -50.
     */
    protected void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet, ManualSettleParam param) {

        int settleEntryParam = param.getSettleEntryParam();
        if (param.isTotal()) {
            for (DynamicObject asst : asstRows) {
                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
                long id = asst.getLong("asst_id");
                for (DynamicObject asstObj : asstArr) {
                    if (id == asstObj.getLong("id")) {
                        //设置匹配的汇率
                        asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                        DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
                        for (DynamicObject entry : entrys) {
                            BigDecimal entryUnLockAmt = entry.getBigDecimal(getArEntryUnLockKey(settleEntryParam));
                            if (entryUnLockAmt.compareTo(BigDecimal.ZERO) < 0) {
                                if (curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) {
                                    entry.set(getArEntryAmtKey(settleEntryParam), entryUnLockAmt);
                                    curSettleAmt = curSettleAmt.subtract(entryUnLockAmt);
                                } else {
                                    entry.set(getArEntryAmtKey(settleEntryParam), curSettleAmt);
                                    curSettleAmt = BigDecimal.ZERO;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Entry mode works as in processMain: unselected entries are removed walking
            // backwards, and each kept entry is capped at the smaller absolute amount.
            for (DynamicObject asstObj : asstArr) {
                long id = asstObj.getLong("id");
                DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal(getArEntryAmtKey(settleEntryParam));
                    if (asstEntryIdSet.contains(entryId)) {
                        for (DynamicObject asst : asstRows) {
                            if (id == asst.getLong("asst_id") && entryId == asst.getLong("asst_entryid")) {
                                asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                                entry.set(getArEntryAmtKey(settleEntryParam), curSettleAmt);
                            }
                        }
                    } else {
                        entrys.remove(i);
                    }
                }
            }
        }
    }
}
