/*
 * Stand-in for the shared AR/AP module's SettleRecordVO: one settle record, i.e. one main entry
 * and what it was settled against (amounts in the main bill's currency).
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SettleRecordVO {

    private final BillSettleVO mainVO;
    private BigDecimal settleAmt = BigDecimal.ZERO;
    private final List<SettleRecordEntryVO> entrys = new ArrayList<>();

    public SettleRecordVO(BillSettleVO mainVO) {
        this.mainVO = mainVO;
    }

    public BillSettleVO getMainVO() {
        return mainVO;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }

    public List<SettleRecordEntryVO> getEntrys() {
        return entrys;
    }

    /** Adds an assistant line; the record's amount grows by the line's main-side amount. */
    public void addEntry(SettleRecordEntryVO entry) {
        entrys.add(entry);
        settleAmt = settleAmt.add(entry.getMainSettleAmt());
    }
}
