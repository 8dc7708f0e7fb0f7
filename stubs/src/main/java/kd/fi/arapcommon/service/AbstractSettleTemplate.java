/*
 * Stand-in for the shared AR/AP module's settle template: turns the bills of both sides into
 * settle VOs, pairs them (doSettle), saves one settle record per settled main entry and hands the
 * settled amounts to the subclass's dispose methods, which write them back to the bills.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractSettleTemplate {

    protected SettleSchemeVO scheme;

    public void settle(DynamicObject[] mains, DynamicObject[] assts, SettleSchemeVO scheme, String settleType) {
        this.scheme = scheme;
        settleByVO(getMainListVO(mains), getAsstListVO(assts), scheme, settleType);
    }

    public void settleByVO(List<BillSettleVO> mains, List<BillSettleVO> assts, SettleSchemeVO scheme, String settleType) {
        this.scheme = scheme;
        scheme.setSettleRelation(getSettleRelation());
        try {
            List<SettleRecordVO> records = doSettle(mains, assts, scheme, settleType);
            List<DynamicObject> recordObjs = new ArrayList<>(records.size());
            List<SettleRecordEntryVO> entrys = new ArrayList<>();
            for (SettleRecordVO record : records) {
                recordObjs.add(toRecord(record, settleType));
                entrys.addAll(record.getEntrys());
            }
            SaveServiceHelper.save(recordObjs.toArray(new DynamicObject[0]));
            batchDisposeMainBill(records, scheme);
            disposeAsstBill(entrys, scheme);
        } finally {
            AbsAutoSettleService.releaseLocks();
        }
    }

    private DynamicObject toRecord(SettleRecordVO record, String settleType) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(getSettleRecordEntity());
        obj.set("settlerelation", scheme.getSettleRelation());
        obj.set("settletype", settleType);
        obj.set("settledate", scheme.getSettleDate() == null ? new Date() : scheme.getSettleDate());
        obj.set("mainbillentity", record.getMainVO().getBillEntity());
        obj.set("mainbillid", record.getMainVO().getBillId());
        obj.set("mainentryid", record.getMainVO().getEntryId());
        obj.set("settleamt", record.getSettleAmt());
        for (SettleRecordEntryVO entryVO : record.getEntrys()) {
            DynamicObject entry = obj.getDynamicObjectCollection("entry").addNew();
            entry.set("asstbillentity", entryVO.getAsstVO().getBillEntity());
            entry.set("asstbillid", entryVO.getAsstVO().getBillId());
            entry.set("asstentryid", entryVO.getAsstVO().getEntryId());
            entry.set("settleamt", entryVO.getSettleAmt());
        }
        return obj;
    }

    /**
     * Pairs main and assistant VOs in order: same sign (opposite signs when settling self), same
     * currency (unless settling across currencies), core bill number when only by core bill, equal
     * dimension values when by dimension (first those, then the rest, when by dimension first).
     * Each pair settles the smaller absolute amount and lowers both VOs by it.
     */
    protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
            SettleSchemeVO scheme, String settleType) {
        Map<BillSettleVO, SettleRecordVO> records = new LinkedHashMap<>();
        boolean[] byDimPasses = scheme.isPriorityByDim() ? new boolean[]{true, false} : new boolean[]{scheme.isOnlyByDim()};
        for (boolean byDim : byDimPasses) {
            for (BillSettleVO main : mainList) {
                for (BillSettleVO asst : asstList) {
                    if (main.getEntryUnSettleAmt().signum() == 0) {
                        break;
                    }
                    if (!canPair(main, asst, scheme, byDim)) {
                        continue;
                    }
                    BigDecimal[] amts = pairAmounts(main, asst, scheme.isDiffCurrencySettle());
                    main.setEntryUnSettleAmt(main.getEntryUnSettleAmt().subtract(amts[0]));
                    asst.setEntryUnSettleAmt(asst.getEntryUnSettleAmt().subtract(amts[1]));
                    records.computeIfAbsent(main, SettleRecordVO::new).addEntry(new SettleRecordEntryVO(asst, amts[1], amts[0]));
                }
            }
        }
        return new ArrayList<>(records.values());
    }

    private static boolean canPair(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme, boolean byDim) {
        int mainSign = main.getEntryUnSettleAmt().signum();
        int asstSign = asst.getEntryUnSettleAmt().signum();
        if (asstSign == 0 || (scheme.isSettleSelf() ? mainSign == asstSign : mainSign != asstSign)) {
            return false;
        }
        if (!scheme.isDiffCurrencySettle() && main.getCurrencyId() != asst.getCurrencyId()) {
            return false;
        }
        if (scheme.isOnlyByCoreBill()) {
            Object coreBillNo = asst.getExtFields().get("corebillno");
            if (coreBillNo == null || "".equals(coreBillNo) || !(coreBillNo.equals(main.getExtFields().get("corebillno"))
                    || coreBillNo.equals(main.getBillNo()) || main.getCoreBillNum().contains(coreBillNo))) {
                return false;
            }
        }
        if (byDim) {
            for (Map.Entry<String, Object> dim : main.getDimValues().entrySet()) {
                if (!Objects.equals(dim.getValue(), asst.getDimValues().get(dim.getKey()))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The signed amounts a pair settles on each side: the smaller absolute amount; across
     * currencies the sides are compared in local currency (amount x exchange rate).
     */
    private static BigDecimal[] pairAmounts(BillSettleVO main, BillSettleVO asst, boolean diffCurrency) {
        BigDecimal mainAbs = main.getEntryUnSettleAmt().abs();
        BigDecimal asstAbs = asst.getEntryUnSettleAmt().abs();
        if (!diffCurrency || main.getCurrencyId() == asst.getCurrencyId()) {
            mainAbs = mainAbs.min(asstAbs);
            asstAbs = mainAbs;
        } else {
            BigDecimal mainLocal = mainAbs.multiply(main.getExchangeRate());
            BigDecimal asstLocal = asstAbs.multiply(asst.getExchangeRate());
            if (mainLocal.compareTo(asstLocal) < 0) {
                asstAbs = mainLocal.divide(asst.getExchangeRate(), 2, RoundingMode.HALF_UP).min(asstAbs);
            } else {
                mainAbs = asstLocal.divide(main.getExchangeRate(), 2, RoundingMode.HALF_UP).min(mainAbs);
            }
        }
        return new BigDecimal[]{mainAbs.multiply(BigDecimal.valueOf(main.getEntryUnSettleAmt().signum())),
                asstAbs.multiply(BigDecimal.valueOf(asst.getEntryUnSettleAmt().signum()))};
    }

    protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        for (SettleRecordVO record : voList) {
            disposeMainBill(record, scheme);
        }
    }

    /** The entity the settle records are saved in. */
    protected String getSettleRecordEntity() {
        return "ar_settlerecord";
    }

    protected abstract List<BillSettleVO> getMainListVO(DynamicObject[] mains);

    protected abstract List<BillSettleVO> getAsstListVO(DynamicObject[] assts);

    public abstract void disposeMainBill(SettleRecordVO result, SettleSchemeVO scheme);

    public abstract void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme);

    protected abstract String getSettleRelation();
}
