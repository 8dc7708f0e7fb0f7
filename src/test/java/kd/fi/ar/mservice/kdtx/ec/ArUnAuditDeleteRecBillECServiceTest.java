/*
 * Tests the service that deletes receipt bills (cas_recbill) listed by id under the CommonParam
 * key recBillIds. Each test starts from an empty DataStore, saves receipts with receipt(), builds
 * the param with param() and counts the remaining rows with receipts(). The first test deletes two
 * receipts in statuses A and B, then runs the same param again and expects no exception. The
 * second test shows that one receipt in status C makes execute throw and leaves one of the two
 * rows.
 */
package kd.fi.ar.mservice.kdtx.ec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ArUnAuditDeleteRecBillECServiceTest {

    private final ArUnAuditDeleteRecBillECService service = new ArUnAuditDeleteRecBillECService();

    @BeforeEach
    void setUp() {
        // Empties DataStore so that rows saved by another test do not change the counts in
        // receipts().
        DataStore.clear();
    }

    private Long receipt(String billNo, String status) {
        DynamicObject bill = new DynamicObject("cas_recbill");
        bill.set("billno", billNo);
        bill.set("billstatus", status);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // The id is read only after save.
        return bill.getLong("id");
    }

    private CommonParam param(Long... ids) {
        CommonParam param = new CommonParam();
        param.put("recBillIds", Arrays.asList(ids));
        return param;
    }

    /**
     * Counts all cas_recbill rows, because the filter argument is null.
     */
    private int receipts() {
        return QueryServiceHelper.query("cas_recbill", "id", null).size();
    }

    @Test
    void deletesReceiptsAndSkipsARepeatWithTheSameParams() throws Exception {
        CommonParam param = param(receipt("R1", "A"), receipt("R2", "B"));
        service.execute(param, null);
        assertEquals(0, receipts());
        // run again, the delete of the missing bills would throw
        service.execute(param, null);
    }

    @Test
    void auditedReceiptIsNotDeletedAndTheServiceThrows() {
        CommonParam param = param(receipt("R3", "A"), receipt("R4", "C"));
        KDBizException e = assertThrows(KDBizException.class, () -> service.execute(param, null));
        // The message begins with the bill number of the status-C receipt, R4.
        assertEquals("R4: an audited bill cannot be deleted", e.getMessage());
        // One of the two receipts is still stored after the exception.
        assertEquals(1, receipts());
    }
}
