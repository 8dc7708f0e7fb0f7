/*
 * Stand-in for the shared AR/AP module's BalanceType: which journal rows make up a balance.
 * AR balances are receivable minus received (RECEIVED types), AP balances payable minus prepaid
 * (PREPAID types); FIN counts financial bills and settlement records, BUS business bills (their
 * estimated amount).
 */
package kd.fi.arapcommon.balance;

import java.util.ArrayList;
import java.util.List;

public enum BalanceType {
    AR_FIN(false, true, false, false), AR_FIN_RECEIVED(false, true, false, true),
    AR_BUS(false, false, true, false), AR_BUS_RECEIVED(false, false, true, true),
    AR_FIN_BUS(false, true, true, false), AR_FIN_BUS_RECEIVED(false, true, true, true),
    AP_FIN(true, true, false, false), AP_FIN_PREPAID(true, true, false, true),
    AP_BUS(true, false, true, false), AP_BUS_PREPAID(true, false, true, true),
    AP_FIN_BUS(true, true, true, false), AP_FIN_BUS_PREPAID(true, true, true, true);

    private final boolean ap;
    private final boolean fin;
    private final boolean bus;
    private final boolean pre;

    BalanceType(boolean ap, boolean fin, boolean bus, boolean pre) {
        this.ap = ap;
        this.fin = fin;
        this.bus = bus;
        this.pre = pre;
    }

    /** The type for a side, a report's bill scope (finbill, busbill, ALL) and its prepaid flag. */
    public static BalanceType of(boolean ap, String billScope, boolean pre) {
        boolean fin = "finbill".equals(billScope) || "ALL".equals(billScope);
        boolean bus = "busbill".equals(billScope) || "ALL".equals(billScope);
        for (BalanceType type : values()) {
            if (type.ap == ap && type.pre == pre && type.fin == fin && type.bus == bus) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unsupported Report Data Source : " + billScope);
    }

    public String getJournal() {
        return ap ? "ap_journal" : "ar_journal";
    }

    public List<String> getSourceBillTypes() {
        List<String> types = new ArrayList<>(8);
        if (fin) {
            types.add(ap ? "ap_finapbill" : "ar_finarbill");
            types.add("ar_settlerecord");
            types.add("ap_settlerecord");
        }
        if (bus) {
            types.add(ap ? "ap_busbill" : "ar_busbill");
        }
        if (pre) {
            types.add(ap ? "cas_paybill" : "cas_recbill");
            types.add(ap ? "ap_paidbill" : "ar_receivedbill");
        }
        return types;
    }

    /** The balance a journal row adds, in original currency or (local) in local currency. */
    public String getAmountExpr(boolean local) {
        String l = local ? "local" : "";
        String main = ap ? "payableamt" : "receivableamt";
        String busType = ap ? "ap_busbill" : "ar_busbill";
        String expr = "(case when sourcebilltype = '" + busType + "' then " + l + "estimatedamt else " + l + main + " end)";
        return pre ? expr + " - " + l + (ap ? "prepaidamt" : "receivedamt") : expr;
    }
}
