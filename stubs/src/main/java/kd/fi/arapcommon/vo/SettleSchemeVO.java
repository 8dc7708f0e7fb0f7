/*
 * Stand-in for the shared AR/AP module's SettleSchemeVO: the options of one settle run, shared by
 * the manual and auto settle services, the settle templates and the bill helpers.
 */
package kd.fi.arapcommon.vo;

import java.util.Collection;
import java.util.Date;

import kd.fi.arapcommon.helper.PayDimensionHelper;

/**
 * Holds the options of one settle run as plain fields that callers fill through setters and read
 * through getters, with no checks or defaults beyond Java's own. In this stub, confirmLogo,
 * mainDimMapping and asstDimMapping have no setters, so they always read as false, null and null.
 */
public class SettleSchemeVO {

    private boolean settle;
    private boolean manual;
    private boolean diffCurrencySettle;
    private int settleEntryParam;
    private int asstSettleEntryParam;
    private Date settleDate;
    private boolean asstAndCurSame;
    private boolean onlyByDim;
    private boolean priorityByDim;
    private boolean settleSelf;
    private String settleRelation;
    private boolean onlyByBotp;
    private boolean onlyByCoreBill;
    private boolean confirmLogo;
    private Collection<Long> allDimensionIds;
    private PayDimensionHelper.DimFieldMappingResult mainDimMapping;
    private PayDimensionHelper.DimFieldMappingResult asstDimMapping;

    public void setSettle(boolean settle) {
        this.settle = settle;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }

    /** 2 = settle by plan entries, anything else by detail entries. */
    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    /** The assistant side's own settle-entry parameter; 0 = as the main side's. */
    public int getAsstSettleEntryParam() {
        return asstSettleEntryParam;
    }

    public void setAsstSettleEntryParam(int asstSettleEntryParam) {
        this.asstSettleEntryParam = asstSettleEntryParam;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public void setAsstAndCurSame(boolean asstAndCurSame) {
        this.asstAndCurSame = asstAndCurSame;
    }

    public boolean isOnlyByDim() {
        return onlyByDim;
    }

    public void setOnlyByDim(boolean onlyByDim) {
        this.onlyByDim = onlyByDim;
    }

    public boolean isPriorityByDim() {
        return priorityByDim;
    }

    public void setPriorityByDim(boolean priorityByDim) {
        this.priorityByDim = priorityByDim;
    }

    public boolean isSettleSelf() {
        return settleSelf;
    }

    public void setSettleSelf(boolean settleSelf) {
        this.settleSelf = settleSelf;
    }

    public String getSettleRelation() {
        return settleRelation;
    }

    public void setSettleRelation(String settleRelation) {
        this.settleRelation = settleRelation;
    }

    public boolean isOnlyByBotp() {
        return onlyByBotp;
    }

    public void setOnlyByBotp(boolean onlyByBotp) {
        this.onlyByBotp = onlyByBotp;
    }

    public boolean isOnlyByCoreBill() {
        return onlyByCoreBill;
    }

    public void setOnlyByCoreBill(boolean onlyByCoreBill) {
        this.onlyByCoreBill = onlyByCoreBill;
    }

    public boolean isConfirmLogo() {
        return confirmLogo;
    }

    public Collection<Long> getAllDimensionIds() {
        return allDimensionIds;
    }

    public void setAllDimensionIds(Collection<Long> allDimensionIds) {
        this.allDimensionIds = allDimensionIds;
    }

    public PayDimensionHelper.DimFieldMappingResult getMainDimMapping() {
        return mainDimMapping;
    }

    public PayDimensionHelper.DimFieldMappingResult getAsstDimMapping() {
        return asstDimMapping;
    }
}
