/*
 * Stand-in for the shared AR/AP module's write-back record: a source bill, its entry and an amount.
 */
package kd.fi.arapcommon.service.writeback.bill;

import java.math.BigDecimal;

public class DisposerInfo {

    private final long sourceId;
    private final long sourceEntryId;
    private final BigDecimal disposeAmt;

    public DisposerInfo(long sourceId, long sourceEntryId, BigDecimal disposeAmt) {
        this.sourceId = sourceId;
        this.sourceEntryId = sourceEntryId;
        this.disposeAmt = disposeAmt;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getSourceEntryId() {
        return sourceEntryId;
    }

    public BigDecimal getDisposeAmt() {
        return disposeAmt;
    }
}
