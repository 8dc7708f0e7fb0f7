/*
 * Stand-in for the shared AR/AP module's BillSettleVO: one bill entry (or plan entry) taking part in
 * a settle run, with the amount still to settle in this run and its dimension values.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BillSettleVO {

    private final String billEntity;
    private final long billId;
    private final String billNo;
    private final String entryKey;
    private final long entryId;
    private final long currencyId;
    private final BigDecimal exchangeRate;
    private BigDecimal entryUnSettleAmt;
    private Set<String> coreBillNum = new HashSet<>();
    private final Map<String, Object> extFields = new HashMap<>();
    private final Map<String, Object> dimValues = new HashMap<>();

    public BillSettleVO(String billEntity, long billId, String billNo, String entryKey, long entryId,
                        long currencyId, BigDecimal exchangeRate, BigDecimal entryUnSettleAmt) {
        this.billEntity = billEntity;
        this.billId = billId;
        this.billNo = billNo;
        this.entryKey = entryKey;
        this.entryId = entryId;
        this.currencyId = currencyId;
        this.exchangeRate = exchangeRate;
        this.entryUnSettleAmt = entryUnSettleAmt;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public long getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    /** The collection the entry lives in: entry or planentity. */
    public String getEntryKey() {
        return entryKey;
    }

    public long getEntryId() {
        return entryId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public BigDecimal getEntryUnSettleAmt() {
        return entryUnSettleAmt;
    }

    public void setEntryUnSettleAmt(BigDecimal entryUnSettleAmt) {
        this.entryUnSettleAmt = entryUnSettleAmt;
    }

    /** The core bill numbers of the bill's detail entries (set for plan entries). */
    public Set<String> getCoreBillNum() {
        return coreBillNum;
    }

    public void setCoreBillNum(Set<String> coreBillNum) {
        this.coreBillNum = coreBillNum;
    }

    /** Extra entry fields; "corebillno" holds the entry's own core bill number. */
    public Map<String, Object> getExtFields() {
        return extFields;
    }

    /** Dimension field key to the entry's value (a reference as its id). */
    public Map<String, Object> getDimValues() {
        return dimValues;
    }
}
