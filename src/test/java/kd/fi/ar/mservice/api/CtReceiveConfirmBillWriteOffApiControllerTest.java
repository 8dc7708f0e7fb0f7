/*
 * Tests the API controller that writes off revenue confirmation bills and unaudits those
 * write-offs, both given by bill number. Write-off is expected to save, for each audited bill not
 * yet written off, a new audited bill with negated amounts and srcbillno set to the source number.
 * It also marks the source bill hadwrittenoff and reports only that source's key as a success.
 * Unaudit sets the write-off bill back to status A. Any failure returns a CustomApiResult with
 * status false and an error code, and no write-off bill is saved.
 */
package kd.fi.ar.mservice.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CtReceiveConfirmBillWriteOffApiControllerTest {

    private final CtReceiveConfirmBillWriteOffApiController controller = new CtReceiveConfirmBillWriteOffApiController();

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    /**
     * Saves a bill with one entry of price-and-tax 100 and cost 60, so the test can check that the
     * write-off copy has both negated.
     */
    private DynamicObject revCfm(String billNo, String status, boolean writtenOff) {
        DynamicObject bill = new DynamicObject("ar_revcfmbill");
        bill.set("billno", billNo);
        bill.set("billstatus", status);
        bill.set("hadwrittenoff", writtenOff);
        DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
        entry.set("e_cfmpricetax", new BigDecimal("100"));
        entry.set("e_cost", new BigDecimal("60"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * Loads revenue confirmation bills by one field equal to a value; tests use id for sources and
     * srcbillno for write-off bills.
     */
    private DynamicObject[] load(String field, Object value) {
        return BusinessDataServiceHelper.load("ar_revcfmbill", "id", new QFilter[]{new QFilter(field, "=", value)});
    }

    @Test
    void writeOffSkipsUnknownAndWrittenOffThenUnAuditsTheWriteOffBill() {
        DynamicObject bill = revCfm("RC1", "C", false);
        revCfm("RC2", "C", true);

        // RC2 is already written off and NONE does not exist, so only RC1 is expected to be
        // processed, without the call failing.
        CustomApiResult<OperationResult> result = controller.receiveConfirmBillWriteOff(Arrays.asList("RC1", "RC2", "NONE"));

        assertTrue(result.getStatus());
        assertEquals(Collections.singletonList(bill.getPkValue()), result.getData().getSuccessPkIds());
        assertTrue(load("id", bill.getPkValue())[0].getBoolean("hadwrittenoff"));
        DynamicObject[] writeOffs = load("srcbillno", "RC1");
        assertEquals(1, writeOffs.length);
        assertEquals("C", writeOffs[0].getString("billstatus"));
        // The write-off bill gets its own number, which starts with the upper-cased entity name
        // followed by a dash.
        assertTrue(writeOffs[0].getString("billno").startsWith("AR_REVCFMBILL-"));
        DynamicObject entry = writeOffs[0].getDynamicObjectCollection("entry").get(0);
        // Amounts are negated: 100 becomes -100 and 60 becomes -60.
        assertEquals(0, new BigDecimal("-100").compareTo(entry.getBigDecimal("e_cfmpricetax")));
        assertEquals(0, new BigDecimal("-60").compareTo(entry.getBigDecimal("e_cost")));
        assertEquals(0, load("srcbillno", "RC2").length);

        // Unaudit takes the source bill number, but it is the write-off bill that returns to A
        // while the source stays at C.
        assertTrue(controller.receiveConfirmBillUnAudit(Collections.singletonList("RC1")).getStatus());
        assertEquals("A", load("srcbillno", "RC1")[0].getString("billstatus"));
        assertEquals("C", load("id", bill.getPkValue())[0].getString("billstatus"));
    }

    @Test
    void errorGivesFailResultWithErrorCode() {
        // Status A means not audited, which the write-off is expected to reject.
        revCfm("RC3", "A", false);

        CustomApiResult<OperationResult> result = controller.receiveConfirmBillWriteOff(Collections.singletonList("RC3"));

        assertFalse(result.getStatus());
        assertEquals("revcfm_writeoff_failed", result.getErrorCode());
        // The message is expected to name the bill number that failed the audit check.
        assertTrue(result.getMessage().contains("not audited: RC3"));
        assertEquals(0, load("srcbillno", "RC3").length);
    }
}
