/*
 * Stand-in for the shared AR/AP module's write-off push parameter: the id of one bill to write off.
 */
package kd.fi.arapcommon.api.param;

public class AssignBillPushParam {

    private final Long billId;

    public AssignBillPushParam(Long billId) {
        this.billId = billId;
    }

    public Long getBillId() {
        return billId;
    }
}
