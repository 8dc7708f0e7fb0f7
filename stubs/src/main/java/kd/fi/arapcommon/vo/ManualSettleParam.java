/*
 * Stand-in for the shared AR/AP module's ManualSettleParam: the options of a manual settle run.
 */
package kd.fi.arapcommon.vo;

import java.util.Date;

public class ManualSettleParam {

    private Object orgPk;
    private Date settleDate;
    private int settleEntryParam;
    private boolean total;
    private boolean singleSettle;
    private boolean settleSelfFirst;
    private boolean diffCurrencySettle;
    private boolean asstAndCurSame;
    private boolean onlyByRecDim;
    private boolean priorityByRecDim;

    public Object getOrgPk() {
        return orgPk;
    }

    public void setOrgPk(Object orgPk) {
        this.orgPk = orgPk;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public boolean isTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }

    public boolean isSingleSettle() {
        return singleSettle;
    }

    public void setSingleSettle(boolean singleSettle) {
        this.singleSettle = singleSettle;
    }

    public boolean isSettleSelfFirst() {
        return settleSelfFirst;
    }

    public void setSettleSelfFirst(boolean settleSelfFirst) {
        this.settleSelfFirst = settleSelfFirst;
    }

    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }

    public boolean isAsstAndCurSame() {
        return asstAndCurSame;
    }

    public void setAsstAndCurSame(boolean asstAndCurSame) {
        this.asstAndCurSame = asstAndCurSame;
    }

    public boolean isOnlyByRecDim() {
        return onlyByRecDim;
    }

    public void setOnlyByRecDim(boolean onlyByRecDim) {
        this.onlyByRecDim = onlyByRecDim;
    }

    public boolean isPriorityByRecDim() {
        return priorityByRecDim;
    }

    public void setPriorityByRecDim(boolean priorityByRecDim) {
        this.priorityByRecDim = priorityByRecDim;
    }
}
