/*
 * Runs manual settlement between bills loaded through the AR helpers (main rows) and bills loaded
 * through the AP helpers (assistant rows). manualSettle gathers bill and entry ids from the
 * selected rows, builds a SettleSchemeVO from the manual parameters and reloads the bills. It can
 * self-settle positive against negative bills on each side first. It then writes the requested
 * settle amounts onto the reloaded entries and passes settlement VOs to ArApSettleService. The
 * scheme object is shared state: settleSelfFirst flags it for self-settlement and restores it
 * afterwards. Bills are reloaded after self-settlement, so the amount updates always work on
 * current data.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应收应付手工结算
 *
 */
public class ArApManualSettleService implements IManualSettleService {

    /**
     * Performs the final cross settlement at the end of manualSettle; the no-argument constructor
     * creates a new one.
     */
    private ArApSettleService service;

    public ArApManualSettleService() {
        this.service = new ArApSettleService();
    }

    /**
     * Lets the caller supply the settlement service, for example one shared with other code.
     */
    public ArApManualSettleService(ArApSettleService service) {
        this.service = service;
    }

    /**
     * Main rows carry id, entryid, cursettleamt and exchangerate; assistant rows carry the same
     * fields with an asst_ prefix. At least one assistant bill must load, because the AP entry
     * parameter is read from the first reloaded assistant bill's org.
     */
    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam)
            throws KDBizException {
        // Sets collapse duplicates: several selected entry rows of one bill share the same bill
        // id, so each bill is reloaded once.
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

        // Every settlement step below receives this one scheme object, so its fields must be set
        // before the VOs are built.
        SettleSchemeVO scheme = new SettleSchemeVO();
        // 1设置参数 手工、差异币别、参数、日期、选中、关系
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
        scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
        scheme.setSettleDate(manualParam.getSettleDate());
        scheme.setAsstAndCurSame(manualParam.isAsstAndCurSame());
        // Relation is fixed to AR-AP settlement here; settleSelfFirst saves and restores it around
        // self-settlement.
        scheme.setSettleRelation(SettleRelationEnum.ARAPSETTLE.getValue());
        // 2重新加载单据
        DynamicObject[] mainArr = reloadMainArr(mainBillIdSet);
        // Assistant bills are loaded through the AP helper by the bill ids taken from asst_id.
        DynamicObject[] asstArr = reloadAsstArr(asstBillIdSet);
        // 3设置对方结算分录参数
        scheme.setAsstSettleEntryParam(ArApHelper.getApSettleParam(asstArr[0].getLong("org.id")));
        // 4根据单据提取对象
        List<BillSettleVO> mainListVO = FinArBillHandleHelper.getMainListVO(mainArr, scheme);
        // Built after setAsstSettleEntryParam, so the AP side uses the entry parameter of the
        // first assistant bill's org.
        List<BillSettleVO> asstListVO = FinApBillHandleHelper.getAsstListVO(asstArr, scheme);
        // 5自结
        if (manualParam.isSingleSettle()) { // 只做双方各自的自结
            // Single settle only offsets each side against itself and returns, with no amount
            // updates and no cross settlement.
            scheme.setSettleSelf(true);
            settleSelfFirst(mainListVO, asstListVO, scheme);
            return;
        }
        // 先自结并重新加载单据，异币结算不参与
        if ((manualParam.isSettleSelfFirst() || manualParam.isTotal()) && !manualParam.isDiffCurrencySettle()) {
            // Whole-bill settlement or an explicit request self-settles first; this never runs
            // when different-currency settlement is on.
            scheme.setSettleSelf(true);
            settleSelfFirst(mainListVO, asstListVO, scheme);
            // Self-settlement changes stored amounts, so both sides are reloaded; without this,
            // processMain and processAsst would cap against stale amounts.
            mainArr = reloadMainArr(mainBillIdSet); // 需要重新加载
            asstArr = reloadAsstArr(asstBillIdSet); // 需要重新加载
        }
        // 6 更新结算字段 --
        processMain(mainArr, mainRows, mainEntryIdSet, manualParam);
        // The AP side gets its own entry parameter, because its entry collection and amount fields
        // may differ from the AR side's.
        processAsst(asstArr, asstRows, asstEntryIdSet, manualParam, scheme.getAsstSettleEntryParam());
        // 7 结算对冲 --
        mainListVO = FinArBillHandleHelper.getMainListVO(mainArr, scheme);
        // The VOs are rebuilt from the edited arrays, so they carry the settle amounts just
        // written and only the kept entries.
        asstListVO = FinApBillHandleHelper.getAsstListVO(asstArr, scheme);
        // Cross settlement of AR against AP entries, recorded with the manual settle type.
        service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
    }

    /**
     * Splits each side into positive and negative bills and self-settles a side only when it has
     * both. AR self-settlement runs locally; AP self-settlement is dispatched to the AP app's
     * apself service. It ends by clearing the self-settle flag and restoring the saved relation.
     */
    private void settleSelfFirst(List<BillSettleVO> mainListVO, List<BillSettleVO> asstListVO, SettleSchemeVO scheme) {
        // Saved before the scheme is passed to the self-settlement services, so it can be put back
        // at the end.
        String oldSettleRelation = scheme.getSettleRelation();
        // ar
        List<BillSettleVO> mainPositiveList = getPositiveList(mainListVO); // 正向
        List<BillSettleVO> mainNegativeList = getNegativeList(mainListVO); // 负向
        // A side with only positive or only negative bills has nothing to offset, so it is
        // skipped.
        if (mainPositiveList.size() > 0 // 正反单据
                && mainNegativeList.size() > 0) {
            ArSelfSettleService arSelf = new ArSelfSettleService();
            arSelf.settleByVO(mainPositiveList, mainNegativeList, scheme, SettleTypeEnum.MANUAL.getValue());
        }
        // ap
        SettleSchemeVO apSelfSettleSchemeVo = new SettleSchemeVO();
        // 对方参数为0或与本方相同时沿用本方方案
        if (scheme.getAsstSettleEntryParam() == 0 || scheme.getSettleEntryParam() == scheme.getAsstSettleEntryParam()) {
            // The same object is reused, so the AP self-settlement sees the settleSelf flag and
            // the AR entry parameter.
            apSelfSettleSchemeVo = scheme;
        } else {
            // 不同则按对方参数构建方案
            apSelfSettleSchemeVo.setSettle(true);
            // The separate scheme copies the manual, currency and date settings but uses the AP
            // side's entry parameter.
            apSelfSettleSchemeVo.setManual(true);
            apSelfSettleSchemeVo.setDiffCurrencySettle(scheme.isDiffCurrencySettle());
            apSelfSettleSchemeVo.setSettleEntryParam(scheme.getAsstSettleEntryParam());
            apSelfSettleSchemeVo.setSettleDate(scheme.getSettleDate());
        }
        List<BillSettleVO> asstPositiveList = getPositiveList(asstListVO); // 正向
        List<BillSettleVO> asstNegativeList = getNegativeList(asstListVO); // 负向
        if (asstPositiveList.size() > 0 // 正反单据
                && asstNegativeList.size() > 0) {
            // The call goes through service dispatch to the ap app's apself service; the arguments
            // are passed in the order settleByVO takes them.
            DispatchServiceHelper.invokeBizService("fi", "ap", "apself", "settleByVO",
                    new Object[] {asstPositiveList, asstNegativeList, apSelfSettleSchemeVo,
                            SettleTypeEnum.MANUAL.getValue() });

        }
        // 更新相关参数
        scheme.setSettleSelf(false);
        // Restoring the relation lets the later cross settlement in manualSettle run as AR-AP
        // settlement again.
        scheme.setSettleRelation(oldSettleRelation);
    }

    /**
     * Loads the bills through the AP helper with an id-in filter; ids that match no bill are
     * simply absent from the result.
     */
    private DynamicObject[] reloadAsstArr(Set<Long> asstBillIdSet) {
        QFilter filter = new QFilter("id", "in", asstBillIdSet);
        return FinApBillHandleHelper.load(new QFilter[] {filter});
    }

    /**
     * Loads the bills through the AR helper the same way; manualSettle calls it both before and
     * after self-settlement.
     */
    private DynamicObject[] reloadMainArr(Set<Long> mainBillIdSet) {
        QFilter filter = new QFilter("id", "in", mainBillIdSet);
        return FinArBillHandleHelper.load(new QFilter[] {filter});
    }

    /**
     * Writes the assistant rows' requested amounts onto the reloaded AP entries. The assistant
     * entry parameter wins when it is non-zero and differs from the manual one. Whole-bill mode
     * spreads each row's amount across the bill's entries in order. Entry mode caps each chosen
     * entry and drops unchosen entries from the bill.
     */
    private void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet,
            ManualSettleParam param, int asstSettleEntryParam) {
        int settleEntryParam = param.getSettleEntryParam();
        // 对方参数非0且与本方不同时按对方参数取分录
        if (asstSettleEntryParam != 0 && settleEntryParam != asstSettleEntryParam) {
            settleEntryParam = asstSettleEntryParam;
        }
        // Example: a row asks for 150 on a bill whose entries have 100 and 80 unlocked; the first
        // gets 100, the second 50, and any later entry 0.
        if (param.isTotal()) { // 整单结算 -- 从左向右
            for (DynamicObject asst : asstRows) {
                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
                long id = asst.getLong("asst_id");
                for (DynamicObject asstObj : asstArr) {
                    if (id == (asstObj.getLong("id"))) {
                        // The row's exchange rate is copied onto the bill header before its
                        // entries are filled.
                        asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                        DynamicObjectCollection entrys =
                                asstObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
                        for (DynamicObject entry : entrys) {
                            BigDecimal entryUnLockAmt = entry.getBigDecimal(getApEntryUnLockKey(settleEntryParam));
                            // Absolute values are compared, so negative bills fill the same way:
                            // -150 against -100 and -80 gives -100, then -50.
                            if (curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) {
                                entry.set(getApEntryAmtKey(settleEntryParam), entryUnLockAmt);
                                curSettleAmt = curSettleAmt.subtract(entryUnLockAmt);
                            } else {
                                entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
                                curSettleAmt = BigDecimal.ZERO;
                            }
                        }
                    }
                }
            }
        } else { // 分录结算 判断是否存在，存在则记录相关结算金额
            for (DynamicObject asstObj : asstArr) {
                long id = asstObj.getLong("id");
                DynamicObjectCollection entrys =
                        asstObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
                // The loop runs backwards, so remove(i) only shifts entries that have already been
                // visited.
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    // The entry's current value in the amount field is read before it is
                    // overwritten; it serves as the cap.
                    BigDecimal unSettleAmt = entry.getBigDecimal(getApEntryAmtKey(settleEntryParam));
                    if (asstEntryIdSet.contains(entryId)) { // 包含则更新
                        for (DynamicObject asst : asstRows) {
                            if (id == asst.getLong("asst_id")
                                    && entryId == asst.getLong("asst_entryid")) {
                                asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
                                // 传了多少结多少 传多了则按剩余来
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                // The requested amount wins unless it exceeds the remaining
                                // amount. For example, a request of 120 on 100 remaining gives
                                // 100, and a request of 60 gives 60.
                                curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                                // 结算金额
                                entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
                            }
                        }

                    } else {
                        // 不包含则移除
                        entrys.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Mirror of processAsst for AR entries, with unprefixed row fields and always the manual
     * settle entry parameter.
     */
    private void processMain(DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet,
            ManualSettleParam manualParam) {
        int settleEntryParam = manualParam.getSettleEntryParam();
        if (manualParam.isTotal()) { // 整单结算 -- 从左到右
            for (DynamicObject main : mainRows) {
                // In whole-bill mode each row's amount is consumed separately, so two rows for one
                // bill each refill its entries and the second write overwrites the first.
                BigDecimal curSettleAmt = main.getBigDecimal("cursettleamt");
                long id = main.getLong("id");
                for (DynamicObject mainObj : mainArr) {
                    if (id == mainObj.getLong("id")) {
                        mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
                        DynamicObjectCollection entrys =
                                mainObj.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
                        for (DynamicObject entry : entrys) {
                            BigDecimal entryUnLockAmt = entry.getBigDecimal(getArEntryUnLockKey(settleEntryParam));
                            // Same fill rule as the AP side: a whole entry while the absolute
                            // remaining amount covers it, else the remainder, then zero.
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
        } else { // 分录结算
            for (DynamicObject mainObj : mainArr) {
                long id = mainObj.getLong("id");
                DynamicObjectCollection entrys =
                        mainObj.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
                // Iterates backwards for the same reason as processAsst: removals must not skip
                // entries.
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal(getArEntryAmtKey(settleEntryParam));
                    if (mainEntryIdSet.contains(entryId)) { // 包含则更新
                        for (DynamicObject main : mainRows) {
                            if (id == main.getLong("id") && entryId == main.getLong("entryid")) {
                                mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
                                BigDecimal curSettleAmt = main.getBigDecimal("cursettleamt");
                                // 传了多少结多少 传多了则按剩余来
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                // Over-requests are trimmed to the entry's current amount; the
                                // sign of whichever value wins is kept.
                                curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                                // 结算金额
                                entry.set(getArEntryAmtKey(settleEntryParam), curSettleAmt);
                            }
                        }
                    } else {
                        // 不包含则移除
                        entrys.remove(i);
                    }
                }
            }
        }
    }

}
