/*
 * Pairs rows for self settlement, matching positive main rows against negative auxiliary rows.
 * Both public entry points share one nested loop. The loop changes each row's unsettled amount in
 * place and collects the settled entries into records keyed by main row, in first-settled order.
 * The scheme decides the passes over the lists: one pass matching dimensions, then one
 * unrestricted; or a single pass.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 自冲配对：正向主方与负向辅方按顺序配对，每对结算较小的绝对金额，并扣减双方的未结算金额。
 * 按维度结算时只配对维度值相同的分录；维度优先时先配维度相同的，再配其余的。
 */
public class SettleServiceHelper {

    /**
     * 同币别自冲
     */
    public static List<SettleRecordVO> settleSelf(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
            SettleSchemeVO scheme, String settleType) {
        // On this path, rows of different currencies are skipped.
        return pair(mainList, asstList, scheme, false);
    }

    /**
     * 异币别自冲：按本位币金额（金额×汇率）比较，双方各按本币别记账
     */
    public static List<SettleRecordVO> diffCurrencySettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
            SettleSchemeVO scheme, String settleType) {
        return pair(mainList, asstList, scheme, true);
    }

    /**
     * Main rows are taken in list order, and each one is drawn down against the auxiliary rows in
     * list order before the next main row starts, so earlier rows settle first. The rows passed in
     * are modified in place.
     */
    private static List<SettleRecordVO> pair(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
            SettleSchemeVO scheme, boolean diffCurrency) {
        Map<BillSettleVO, SettleRecordVO> records = new LinkedHashMap<>();
        // With priority by dimension, two passes run: the first pairs only rows with equal
        // dimension values, the second pairs whatever is left. Otherwise one pass runs, limited to
        // equal dimensions only when onlyByDim is set. Example: main 100 (P1) against auxiliary
        // rows -60 (P2) and -60 (P1). Pass one settles 60 with the P1 row. Pass two settles the
        // remaining 40 with the P2 row, leaving it at -20.
        boolean[] byDimPasses = scheme.isPriorityByDim() ? new boolean[]{true, false} : new boolean[]{scheme.isOnlyByDim()};
        for (boolean byDim : byDimPasses) {
            for (BillSettleVO main : mainList) {
                for (BillSettleVO asst : asstList) {
                    // Amounts are read again on every iteration because earlier pairs, in this
                    // pass or an earlier one, may already have reduced them.
                    BigDecimal mainAmt = main.getEntryUnSettleAmt();
                    // 辅方为负向，取其绝对值
                    BigDecimal asstAmt = asst.getEntryUnSettleAmt().negate();
                    // Once the main row is used up, or was never positive, no auxiliary row can
                    // settle it, so the inner loop stops and the next main row is tried.
                    if (mainAmt.signum() <= 0) {
                        break;
                    }
                    boolean sameCurrency = main.getCurrencyId() == asst.getCurrencyId();
                    // An auxiliary row is skipped when it is already fully settled or not
                    // negative, when currencies differ and cross-currency settling is off, or when
                    // this pass needs equal dimensions and they differ.
                    if (asstAmt.signum() <= 0 || (!diffCurrency && !sameCurrency) || (byDim && !sameDims(main, asst))) {
                        continue;
                    }
                    // For the same currency, both sides settle the smaller absolute amount. For
                    // example, main 100 against auxiliary -70 settles 70, leaving 30 and 0.
                    if (sameCurrency) {
                        mainAmt = mainAmt.min(asstAmt);
                        asstAmt = mainAmt;
                    } else {
                        // For different currencies, the local amounts (amount × rate) are
                        // compared. The side with the larger local amount is cut to the other
                        // side's local amount, converted back at its own rate, rounded half-up to
                        // 2 places and capped at what it has left. Example: main 10 at rate 7 (70
                        // local) against auxiliary 100 at rate 1 (100 local). The main side is
                        // smaller, so the auxiliary settles 70 and the main settles its full 10. A
                        // zero rate on the dividing side throws ArithmeticException.
                        BigDecimal mainLocal = mainAmt.multiply(main.getExchangeRate());
                        BigDecimal asstLocal = asstAmt.multiply(asst.getExchangeRate());
                        if (mainLocal.compareTo(asstLocal) < 0) {
                            asstAmt = mainLocal.divide(asst.getExchangeRate(), 2, RoundingMode.HALF_UP).min(asstAmt);
                        } else {
                            mainAmt = asstLocal.divide(main.getExchangeRate(), 2, RoundingMode.HALF_UP).min(mainAmt);
                        }
                    }
                    // The main row's amount falls by what it settled, and the negative auxiliary
                    // amount rises toward zero by its share. Later pairs and passes therefore see
                    // only what is left.
                    main.setEntryUnSettleAmt(main.getEntryUnSettleAmt().subtract(mainAmt));
                    asst.setEntryUnSettleAmt(asst.getEntryUnSettleAmt().add(asstAmt));
                    // The entry records the auxiliary amount as negative, the same sign as the
                    // auxiliary row, next to the positive main amount.
                    records.computeIfAbsent(main, SettleRecordVO::new)
                            .addEntry(new SettleRecordEntryVO(asst, asstAmt.negate(), mainAmt));
                }
            }
        }
        // Empty input lists, or lists with no pair that can settle, give an empty result.
        return new ArrayList<>(records.values());
    }

    /**
     * Only the main row's dimension keys are checked. A key missing on the auxiliary side reads as
     * null and matches a null main value, and extra auxiliary keys are ignored. A main row with no
     * dimensions therefore matches any auxiliary row.
     */
    private static boolean sameDims(BillSettleVO main, BillSettleVO asst) {
        for (Map.Entry<String, Object> dim : main.getDimValues().entrySet()) {
            if (!Objects.equals(dim.getValue(), asst.getDimValues().get(dim.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
