/*
 * Stand-in for the shared AR/AP module's SettleRecordEntryVO: one assistant entry of a settle
 * record, with the amount settled in its own currency and the matching main-side amount.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

public class SettleRecordEntryVO {

    private final BillSettleVO asstVO;
    private final BigDecimal settleAmt;
    private final BigDecimal mainSettleAmt;

    public SettleRecordEntryVO(BillSettleVO asstVO, BigDecimal settleAmt, BigDecimal mainSettleAmt) {
        this.asstVO = asstVO;
        this.settleAmt = settleAmt;
        this.mainSettleAmt = mainSettleAmt;
    }

    public BillSettleVO getAsstVO() {
        return asstVO;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }

    public BigDecimal getMainSettleAmt() {
        return mainSettleAmt;
    }
}
