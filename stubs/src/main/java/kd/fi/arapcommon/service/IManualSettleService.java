/*
 * Stand-in for the shared AR/AP module's IManualSettleService: manualSettle plus the default
 * methods the manual settle services share (reloading bills by id, splitting VOs by sign, and the
 * entry and amount keys of the settle-entry parameter: 2 = plan entries).
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;

public interface IManualSettleService {

    void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException;

    default DynamicObject[] reloadRecArr(Set<Long> billIds) {
        return RecBillHandlerHelper.loadRec(new QFilter[]{new QFilter("id", "in", billIds)});
    }

    default DynamicObject[] reloadRecArr(Set<Long> billIds, Collection<Long> dimensionIds) {
        return RecBillHandlerHelper.loadRec(new QFilter[]{new QFilter("id", "in", billIds)}, dimensionIds);
    }

    default DynamicObject[] reloadRecedArr(Set<Long> billIds) {
        return RecBillHandlerHelper.loadReced(new QFilter[]{new QFilter("id", "in", billIds)});
    }

    default DynamicObject[] reloadRecedArr(Set<Long> billIds, Collection<Long> dimensionIds) {
        return RecBillHandlerHelper.loadReced(new QFilter[]{new QFilter("id", "in", billIds)}, dimensionIds);
    }

    default DynamicObject[] reloadPayArr(Set<Long> billIds) {
        return PayBillHandleHelper.loadPay(new QFilter[]{new QFilter("id", "in", billIds)});
    }

    default DynamicObject[] reloadPaidArr(Set<Long> billIds) {
        return PayBillHandleHelper.loadPaid(new QFilter[]{new QFilter("id", "in", billIds)});
    }

    /** The VOs whose unsettled amount is above zero. */
    default List<BillSettleVO> getPositiveList(List<BillSettleVO> voList) {
        List<BillSettleVO> list = new ArrayList<>();
        for (BillSettleVO vo : voList) {
            if (vo.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) > 0) {
                list.add(vo);
            }
        }
        return list;
    }

    /** The VOs whose unsettled amount is below zero. */
    default List<BillSettleVO> getNegativeList(List<BillSettleVO> voList) {
        List<BillSettleVO> list = new ArrayList<>();
        for (BillSettleVO vo : voList) {
            if (vo.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) < 0) {
                list.add(vo);
            }
        }
        return list;
    }

    default String getArEntryKey(int settleEntryParam) {
        return settleEntryParam == 2 ? "planentity" : "entry";
    }

    default String getArEntryAmtKey(int settleEntryParam) {
        return settleEntryParam == 2 ? "unplansettleamt" : "e_unsettleamt";
    }

    default String getArEntryUnLockKey(int settleEntryParam) {
        return settleEntryParam == 2 ? "unplanlockamt" : "e_unlockamt";
    }

    default String getApEntryKey(int settleEntryParam) {
        return getArEntryKey(settleEntryParam);
    }

    default String getApEntryAmtKey(int settleEntryParam) {
        return getArEntryAmtKey(settleEntryParam);
    }

    default String getApEntryUnLockKey(int settleEntryParam) {
        return getArEntryUnLockKey(settleEntryParam);
    }
}
