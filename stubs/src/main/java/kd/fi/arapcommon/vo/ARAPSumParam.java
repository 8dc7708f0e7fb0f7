/*
 * Stand-in for the shared AR/AP module's ARAPSumParam: the resolved conditions of a counterparty
 * report (orgs, customer/supplier ids, currencies, date range, bill scope and display flags).
 */
package kd.fi.arapcommon.vo;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ARAPSumParam {

    private DynamicObjectCollection orgs;
    /** Customer and supplier ids of the chosen business partners; empty means all. */
    private List<Long> cusAndPusPks;
    private DynamicObjectCollection currencys;
    private Date startDate;
    private Date stopDate;
    private String billScope;
    /** Kept as set; the journals hold audited bills only, so nothing reads it here. */
    private boolean includUnAudit;
    private boolean notShowZero;
    private boolean notShowNull;
    /** Kept as set; the reports read notShowZero and notShowNull instead. */
    private boolean notShowNullAndZero;
    private boolean showMainCurrency;

    public DynamicObjectCollection getOrgs() {
        return orgs;
    }

    public void setOrgs(DynamicObjectCollection orgs) {
        this.orgs = orgs;
    }

    public List<Long> getCusAndPusPks() {
        return cusAndPusPks;
    }

    public void setCusAndPusPks(List<Long> cusAndPusPks) {
        this.cusAndPusPks = cusAndPusPks;
    }

    public DynamicObjectCollection getCurrencys() {
        return currencys;
    }

    public void setCurrencys(DynamicObjectCollection currencys) {
        this.currencys = currencys;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStopDate() {
        return stopDate;
    }

    public void setStopDate(Date stopDate) {
        this.stopDate = stopDate;
    }

    public String getBillScope() {
        return billScope;
    }

    public void setBillScope(String billScope) {
        this.billScope = billScope;
    }

    public void setIncludUnAudit(boolean includUnAudit) {
        this.includUnAudit = includUnAudit;
    }

    public boolean isNotShowZero() {
        return notShowZero;
    }

    public void setNotShowZero(boolean notShowZero) {
        this.notShowZero = notShowZero;
    }

    public boolean isNotShowNull() {
        return notShowNull;
    }

    public void setNotShowNull(boolean notShowNull) {
        this.notShowNull = notShowNull;
    }

    public void setNotShowNullAndZero(boolean notShowNullAndZero) {
        this.notShowNullAndZero = notShowNullAndZero;
    }

    public boolean isShowMainCurrency() {
        return showMainCurrency;
    }

    public void setShowMainCurrency(boolean showMainCurrency) {
        this.showMainCurrency = showMainCurrency;
    }
}
