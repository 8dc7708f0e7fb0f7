/*
 * Tests the service that turns audited ar_finarbill bills, named in srcPksList, into audited
 * ar_revcfmbill revenue confirmations. setUp saves an org and an ar_closeaccount row whose
 * currentperiod is OPEN_PERIOD. param() then saves one bill for that org with BIZ_DATE and, by
 * default, one entry of 100. The tests cover three cases: a successful run, with its bill fields
 * and one botp_billtracker row; a source bill in status B, which fails with a per-bill message;
 * and a bill without entries, which fails the audit and leaves no confirmation.
 */
package kd.fi.ar.mservice.kdtx.ec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FinArAutoGenRevCfmECServiceTest {

    /**
     * GregorianCalendar counts months from 0, so BIZ_DATE falls in the month before OPEN_PERIOD.
     */
    private static final Date BIZ_DATE = new GregorianCalendar(2024, 0, 10).getTime();
    private static final Date OPEN_PERIOD = new GregorianCalendar(2024, 1, 1).getTime();

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        org = save(new DynamicObject("bos_org"));
        // The close-account row gives the org its current open period. The first test expects this
        // as the bookdate, even though the bill's bizdate is earlier.
        DynamicObject period = new DynamicObject("ar_closeaccount");
        period.set("org", org);
        period.set("currentperiod", OPEN_PERIOD);
        save(period);
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private CommonParam param(String billStatus) {
        return param(billStatus, true);
    }

    private CommonParam param(String billStatus, boolean withEntry) {
        DynamicObject bill = new DynamicObject("ar_finarbill");
        bill.set("billno", "AR1");
        bill.set("billstatus", billStatus);
        bill.set("org", org);
        bill.set("bizdate", BIZ_DATE);
        if (withEntry) {
            // A single entry of 100 is what lets the generated bill pass audit. Without it,
            // failedAuditDeletesTheSubmittedBills fails the audit.
            bill.getDynamicObjectCollection("entry").addNew().set("e_recamount", new BigDecimal("100"));
        }
        save(bill);
        CommonParam param = new CommonParam();
        // srcPksList is a list of id lists. Here there is one inner list that holds the single
        // bill id.
        param.put("srcPksList", Collections.singletonList(Collections.singletonList(bill.getLong("id"))));
        return param;
    }

    @Test
    void generatesAuditedRevenueConfirmations() throws Exception {
        new FinArAutoGenRevCfmECService().execute(param("C"), null);

        DynamicObject[] bills = BusinessDataServiceHelper.load("ar_revcfmbill", "id", null);
        assertEquals(1, bills.length);
        assertEquals("C", bills[0].getString("billstatus"));
        assertTrue(bills[0].getString("billno").startsWith("AR_REVCFMBILL-"));
        assertEquals("param", bills[0].getString("billsrctype"));
        // compareTo is used so that the scale of confirmrate does not matter. For example, 100 and
        // 100.00 both count as equal.
        assertEquals(0, new BigDecimal("100").compareTo(bills[0].getBigDecimal("confirmrate")));
        assertEquals(OPEN_PERIOD, bills[0].getDate("bookdate"));
        // One tracker row links the source bill to the generated target.
        assertEquals(1, QueryServiceHelper.query("botp_billtracker", "tgtbillid", null).size());
    }

    @Test
    void pushingAnUnauditedBillThrowsTheConversionReport() {
        CommonParam param = param("B");
        KDBizException e = assertThrows(KDBizException.class, () -> new FinArAutoGenRevCfmECService().execute(param, null));
        assertEquals("AR1: the source bill is not audited", e.getMessage());
        // No confirmation bill is saved when the source is not audited.
        assertEquals(0, QueryServiceHelper.query("ar_revcfmbill", "id", null).size());
    }

    @Test
    void failedAuditDeletesTheSubmittedBillsAgain() {
        // Status C with no entry makes the source valid but the generated bill impossible to
        // audit.
        CommonParam param = param("C", false);
        KDBizException e = assertThrows(KDBizException.class, () -> new FinArAutoGenRevCfmECService().execute(param, null));
        assertTrue(e.getMessage().contains("cannot be audited"));
        // The bill that was submitted before the failed audit no longer exists.
        assertEquals(0, QueryServiceHelper.query("ar_revcfmbill", "id", null).size());
    }
}
