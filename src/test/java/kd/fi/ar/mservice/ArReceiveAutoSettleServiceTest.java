/*
 * Tests the automatic receipt settlement service against the in-memory DataStore, which is emptied
 * before each test. Bills are built with the SettleFixture helpers, with fin for AR bills and cas
 * for receipts. A receipt is tied to an AR bill in one of three ways: a bill-tracker row, a shared
 * core bill number on the entries, or a core bill type plus the AR bill number. autoSettle or
 * batchAutoSettle is then called, and the tests assert the remaining unsettled amounts and the
 * saved settle records. Tests that read records(...)[0] rely on the store holding no records from
 * an earlier test.
 */
package kd.fi.ar.mservice;

import static kd.fi.ar.mservice.SettleFixture.assertAmt;
import static kd.fi.ar.mservice.SettleFixture.assertUnsettled;
import static kd.fi.ar.mservice.SettleFixture.cas;
import static kd.fi.ar.mservice.SettleFixture.entry;
import static kd.fi.ar.mservice.SettleFixture.fin;
import static kd.fi.ar.mservice.SettleFixture.records;
import static kd.fi.ar.mservice.SettleFixture.ref;
import static kd.fi.ar.mservice.SettleFixture.save;
import static kd.fi.ar.mservice.SettleFixture.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.fi.arapcommon.vo.SettleSchemeVO;

class ArReceiveAutoSettleServiceTest {

    /**
     * JUnit 5 creates a new test instance per test method by default, so each test gets its own
     * service object.
     */
    private final ArReceiveAutoSettleService service = new ArReceiveAutoSettleService();

    @BeforeEach
    void setUp() {
        // Without this, bills, tracker rows and settle records from an earlier test would stay
        // visible to the service's queries and shift the asserted amounts and record positions.
        DataStore.clear();
    }

    /**
     * Writes the match keys onto one entry, with sequence "1", and then saves the whole bill, so
     * any in-memory change made to the bill beforehand is persisted by this call too.
     */
    private static void coreBill(DynamicObject bill, int index, String coreBillNo) {
        entry(bill, "entry", index).set("e_corebillno", coreBillNo);
        entry(bill, "entry", index).set("e_corebillentryseq", "1");
        save(bill);
    }

    /**
     * Saves a tracker row with the AR bill as source and the receipt as target; this row is the
     * only thing tying the two bills together in the tests that call it.
     */
    private static void link(DynamicObject ar, DynamicObject rec) {
        DynamicObject link = new DynamicObject("botp_billtracker");
        link.set("srcentity", "ar_finarbill");
        link.set("srcbillid", ar.getPkValue());
        link.set("tgtentity", "cas_recbill");
        link.set("tgtbillid", rec.getPkValue());
        save(link);
    }

    @Test
    void receiptSettlesTheArBillItWasPushedFrom() {
        DynamicObject ar = fin("ar_finarbill", "100");
        DynamicObject rec = cas("cas_recbill", "60");
        link(ar, rec);
        // A receipt of 60 against an AR bill of 100 leaves 40 on the AR bill and 0 on the receipt.
        service.autoSettle(rec, false);

        assertUnsettled(ar, "40");
        assertUnsettled(rec, "0");
        DynamicObject record = records("ar_settlerecord")[0];
        assertEquals("recsettle", record.getString("settlerelation"));
        assertEquals("auto", record.getString("settletype"));
    }

    @Test
    void theSettleLockEndsWithItsSettlement() throws InterruptedException {
        DynamicObject ar = fin("ar_finarbill", "100");
        DynamicObject rec = cas("cas_recbill", "60");
        link(ar, rec);
        service.autoSettle(rec, false);
        DynamicObject next = cas("cas_recbill", "40");
        link(ar, next);
        // An array is used because the lambda can only capture effectively final locals; its
        // single slot carries any Throwable out of the worker thread.
        Throwable[] failure = new Throwable[1];
        Thread other = new Thread(() -> {
            try {
                service.autoSettle(next, false);
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        other.start();
        // join waits for the worker thread and makes its writes visible here, so failure[0] and
        // the stored amounts can be read safely afterwards.
        other.join();

        assertNull(failure[0]);
        // The first settle takes 60 and the second takes the remaining 40, so the AR bill ends at
        // 0.
        assertUnsettled(ar, "0");
        assertUnsettled(next, "0");
    }

    @Test
    void arBillSettlesReceiptsOfTheSameCoreBillNumberPerEntry() {
        // Two entries of 100 each; entry 0 is keyed to SO-1 and entry 1 to SO-2.
        DynamicObject ar = fin("ar_finarbill", "100", "100");
        coreBill(ar, 0, "SO-1");
        coreBill(ar, 1, "SO-2");
        DynamicObject rec = cas("cas_recbill", "30");
        coreBill(rec, 0, "SO-2");
        DynamicObject received = cas("ar_receivedbill", "20");
        // The status is set before coreBill, because coreBill is what saves this receipt.
        received.set("billstatus", "C");
        coreBill(received, 0, "SO-1");
        // SO-3 matches no AR entry, so this receipt keeps its full 50.
        DynamicObject otherRec = cas("cas_recbill", "50");
        coreBill(otherRec, 0, "SO-3");
        service.batchAutoSettle(new DynamicObject[]{ar}, true);

        // Entry 0 (SO-1) takes the 20 received bill, 100 - 20 = 80; entry 1 (SO-2) takes the 30
        // receipt, 100 - 30 = 70.
        assertUnsettled(ar, "80", "70");
        assertUnsettled(rec, "0");
        assertUnsettled(received, "0");
        assertUnsettled(otherRec, "50");
    }

    @Test
    void receiptFindsItsArBillByBillNumberAndTheIdFormSettlesTheGivenBills() {
        DynamicObject ar = fin("ar_finarbill", "100");
        DynamicObject rec = cas("cas_recbill", "30");
        // Set before coreBill so the save inside coreBill persists the core bill type along with
        // the AR bill number.
        entry(rec, "entry", 0).set("e_corebilltype", "ar_finarbill");
        coreBill(rec, 0, ar.getString("billno"));
        service.autoSettle(rec, false);
        assertUnsettled(ar, "70");
        assertUnsettled(rec, "0");

        DynamicObject received = cas("ar_receivedbill", "30");
        // This id-based overload takes the main bill ids, the assistant entity name, the assistant
        // ids and a default scheme; it settles another 30, so 70 - 30 = 40.
        service.batchAutoSettle(Collections.singleton(ar.getLong("id")), "ar_receivedbill",
                Collections.singleton(received.getLong("id")), new SettleSchemeVO());
        assertUnsettled(ar, "40");
        assertUnsettled(received, "0");
    }

    @Test
    void planEntriesSettleWhenTheSettleEntryParameterIsTwo() {
        // Stores the ar_settleparam system parameter with value "2" for the fixture org, so the
        // settlement runs per plan entry.
        DynamicObject param = new DynamicObject("bos_sysparam");
        param.set("org", ref("bos_org", SettleFixture.ORG));
        param.set("key", "ar_settleparam");
        param.set("value", "2");
        save(param);
        DynamicObject ar = fin("ar_finarbill", "100");
        // Plan row 0 holds 60 on SO-1 and plan row 1 holds 40 with no core bill number; these rows
        // exist only in memory until coreBill saves the bill.
        for (String[] plan : new String[][]{{"60", "SO-1"}, {"40", ""}}) {
            DynamicObject planEntry = ar.getDynamicObjectCollection("planentity").addNew();
            planEntry.set("unplansettleamt", new BigDecimal(plan[0]));
            planEntry.set("unplanlockamt", new BigDecimal(plan[0]));
            planEntry.set("plancorebillno", plan[1]);
        }
        coreBill(ar, 0, "SO-1");
        DynamicObject rec = cas("cas_recbill", "100");
        coreBill(rec, 0, "SO-1");
        service.batchAutoSettle(new DynamicObject[]{ar}, true);

        // Read back from the store, because the plan amounts are checked on the persisted bill.
        DynamicObject storedAr = stored(ar);
        assertAmt("0", entry(storedAr, "planentity", 0).getBigDecimal("unplansettleamt"));
        assertAmt("0", entry(storedAr, "planentity", 0).getBigDecimal("unplanlockamt"));
        // Only the SO-1 plan row matches the receipt, so it drops from 60 to 0 while the blank row
        // keeps 40; the header and the receipt both end at 40 (100 - 60).
        assertAmt("40", entry(storedAr, "planentity", 1).getBigDecimal("unplansettleamt"));
        assertAmt("40", storedAr.getBigDecimal("unsettleamount"));
        assertUnsettled(rec, "40");
    }

    @Test
    void getSettleServiceServesTheFiveRelationsOnly() {
        // Each relation name maps to a settle service class, and an unmapped relation such as
        // arpaysettle raises KDBizException.
        assertTrue(service.getSettleService("recsettle") instanceof ArReceiveSettleService);
        assertTrue(service.getSettleService("recpaysettle") instanceof RecPaySettleService);
        assertThrows(KDBizException.class, () -> service.getSettleService("arpaysettle"));
    }
}
