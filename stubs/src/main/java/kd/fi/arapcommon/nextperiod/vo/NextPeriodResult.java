/*
 * Stand-in for the shared AR/AP module's next-period result: the moved bill numbers, the failure
 * count and the failure reasons per bill number.
 */
package kd.fi.arapcommon.nextperiod.vo;

import java.util.List;
import java.util.Map;

public class NextPeriodResult {

    private List<String> successBillNos;
    private Map<String, List<String>> totalFailureDetails;
    private int totalFailureCount;

    public List<String> getSuccessBillNos() {
        return successBillNos;
    }

    public void setSuccessBillNos(List<String> successBillNos) {
        this.successBillNos = successBillNos;
    }

    public Map<String, List<String>> getTotalFailureDetails() {
        return totalFailureDetails;
    }

    public void setTotalFailureDetails(Map<String, List<String>> totalFailureDetails) {
        this.totalFailureDetails = totalFailureDetails;
    }

    public int getTotalFailureCount() {
        return totalFailureCount;
    }

    public void setTotalFailureCount(int totalFailureCount) {
        this.totalFailureCount = totalFailureCount;
    }
}
