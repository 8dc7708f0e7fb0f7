/*
 * Performs manual settlement between receipt-type documents. Selected main and assistant rows are
 * split into receipt bills (cas_recbill) and other received documents, reloaded, cut down to the
 * amounts chosen for this run, and then settled through RecSelfSettleService. processRec and
 * processAsst change the reloaded objects in place, so they must run before the objects are turned
 * into BillSettleVO lists. The later sign filters keep only positive main entries and negative
 * assistant entries, so zeroing an assistant entry is how processAsst leaves it out.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class RecSelfManualSettleService extends RecPayManualSettleService {

    /**
     * Runs the final settlement once both VO lists are built.
     */
    protected RecSelfSettleService selfService = new RecSelfSettleService();

    @Override
    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {

        // Rows with billtype cas_recbill go to the bill id set and all others to the
        // received-document set. Every row's entry id goes into one shared set that later decides
        // which entries are kept. Several entries of one bill collapse to one bill id.
        Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
        Set<Long> mainEntryIdSet = new HashSet<>(mainRows.length);
        Set<Long> mainRecedIdSet = new HashSet<>(mainRows.length);
        for (DynamicObject mainRow : mainRows) {
            String entityName = mainRow.getString("billtype");
            if ("cas_recbill".equals(entityName)) {
                mainBillIdSet.add(mainRow.getLong("id"));
            } else {
                mainRecedIdSet.add(mainRow.getLong("id"));
            }
            mainEntryIdSet.add(mainRow.getLong("entryid"));
        }

        Set<Long> asstBillIdSet = new HashSet<>(asstRows.length);
        Set<Long> asstEntryIdSet = new HashSet<>(asstRows.length);
        Set<Long> asstRecedIdSet = new HashSet<>(asstRows.length);
        for (DynamicObject asst : asstRows) {
            String entityName = asst.getString("asst_billtype");
            if ("cas_recbill".equals(entityName)) {
                asstBillIdSet.add(asst.getLong("asst_id"));
            } else {
                asstRecedIdSet.add(asst.getLong("asst_id"));
            }
            asstEntryIdSet.add(asst.getLong("asst_entryid"));
        }

        // The scheme marks this as a manual settlement run; the currency, date and entry options
        // come from the caller's parameter.
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
        scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
        scheme.setSettleDate(manualParam.getSettleDate());
        scheme.setAsstAndCurSame(manualParam.isAsstAndCurSame());

        DynamicObject[] mainArr = reloadRecArr(mainBillIdSet);
        DynamicObject[] mainRecedArr = reloadRecedArr(mainRecedIdSet);

        DynamicObject[] asstArr = reloadRecArr(asstBillIdSet);
        DynamicObject[] asstRecedArr = reloadRecedArr(asstRecedIdSet);

        // Each side becomes one array holding both kinds of document, so the steps below treat
        // them the same way.
        DynamicObject[] mainMergeArr = ArrayUtils.addAll(mainArr, mainRecedArr);
        DynamicObject[] asstMergeArr = ArrayUtils.addAll(asstArr, asstRecedArr);

        processRec(mainMergeArr, mainRows, mainEntryIdSet, manualParam);
        processAsst(asstMergeArr, asstRows, asstEntryIdSet, manualParam);


        List<BillSettleVO> mainListVO = RecBillHandlerHelper.getMainListVO(mainMergeArr);
        List<BillSettleVO> asstListVO = RecBillHandlerHelper.getAsstListVO(asstMergeArr);
        // Entries zeroed in processAsst drop out here, because zero passes neither filter.
        mainListVO = mainListVO.stream().filter(mainVo -> mainVo.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
        asstListVO = asstListVO.stream().filter(asstVo -> asstVo.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) < 0).collect(Collectors.toList());

        selfService.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
    }


    /**
     * 红冲单据的分录处理为借贷抵消的值
     *
     * @param asstArr      重新加载的收款单与已收单据合并数组
     * @param asstRows     剩余数据包
     * @param asstEntryIdSet asst entries
     */
    protected void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet, ManualSettleParam param) {

        // 是否全额手工
        if (param.isTotal()) {
            // Total mode spreads each row's amount over every offset entry of the matching bill,
            // in entry order, not only over the selected entry ids. Example with both amounts
            // negative: an amount of -100 against entries -30, -90 and -50 leaves the first at
            // -30, sets the second to -70 and, with the amount now 0, sets the third to 0.
            for (DynamicObject asst : asstRows) {

                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
                long id = asst.getLong("asst_id");
                for (DynamicObject asstObj : asstArr) {
                    // A bill chosen on several rows is visited once per row, each time with that
                    // row's amount and the entries as earlier rows left them.
                    if (id == asstObj.getLong("id")) {
                        asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                        DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entrys) {

                            // Only entries that are zero or negative are worked on; positive ones
                            // keep their value and fail the later negative filter.
                            BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
                            // 不是冲减行， 不处理
                            if (entryUnSettleAmt.compareTo(BigDecimal.ZERO) > 0) {
                                continue;
                            }

                            // 业务规则验证
                            if ("cas_recbill".equals(asstObj.getDataEntityType().getName()) && (!param.getOrgPk().equals(entry.get("e_settleorg.id")) ||
                                    ObjectUtils.isEmpty(entry.getDynamicObject("e_receivingtype")) ||
                                    !entry.getDynamicObject("e_receivingtype").getBoolean("ispartreceivable"))) {
                                // A receipt bill entry is zeroed, and so excluded, when it belongs
                                // to another settlement org, has no receiving type, or has a type
                                // that is not part-receivable.
                                entry.set("e_unsettledamt", BigDecimal.ZERO);
                                continue;
                            }

                            // partial writeoff
                            if (curSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
                                // The entry is used in full and keeps its value, and the remainder
                                // carries on to the next entry; once the amount is used up, the
                                // else branch caps each later entry to 0.
                                curSettleAmt = curSettleAmt.subtract(entryUnSettleAmt);
                            } else {
                                entry.set("e_unsettledamt", curSettleAmt);
                                curSettleAmt = BigDecimal.ZERO;
                            }

                        }


                    }
                }
            }
        } else {

            // Selected-entry mode keeps only the entries whose id was on some assistant row.
            for (DynamicObject asstObj : asstArr) {
                long id = asstObj.getLong("id");
                DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");

                // Walking backwards lets remove(i) run without shifting entries not yet visited.
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);

                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");

                    if (asstEntryIdSet.contains(entryId)) {
                        // 需要显示的分录
                        for (DynamicObject asst : asstRows) {
                            // Both the bill id and the entry id must match, since the entry id set
                            // spans every bill.
                            if (id == asst.getLong("asst_id") && entryId == (asst.getLong("asst_entryid"))) {

                                // 写入汇率
                                asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));

                                // 更新分录上应结算金额
                                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
                                // 未结算金额不小于本次结算金额时取本次结算金额，反之取未结算金额
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                // Keeps the smaller magnitude: an unsettled amount of -80 with a
                                // row amount of -50 gives -50, and with -120 gives -80.
                                curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                                entry.set("e_unsettledamt", curSettleAmt);

                            }
                        }

                    } else {
                        // 需要移除的分录
                        entrys.remove(i);
                    }
                }
            }
        }
    }


}
