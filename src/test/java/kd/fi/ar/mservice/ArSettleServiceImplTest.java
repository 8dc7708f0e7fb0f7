/*
 * Tests the AR settle service through DispatchServiceHelper, so the call resolves a relation name
 * to a service by lookup, not by a direct call. The public static helpers build, save, reload and
 * compare bills, and ArTransferPayServiceImplTest imports them as well. Each test starts from an
 * emptied DataStore.
 */
package kd.fi.ar.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ArSettleServiceImplTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    /**
     * Returns an unsaved object that carries only an id; the helpers use it as a reference-field
     * value.
     */
    public static DynamicObject ref(String entity, long id) {
        DynamicObject obj = new DynamicObject(entity);
        obj.set("id", id);
        return obj;
    }

    /** A saved audited AR bill (or received receipt) of org 1, currency 1, customer 1: one entry per amount. */
    public static DynamicObject bill(String entity, String... amounts) {
        // AR bills get status "C", each entry's amount in e_recamount, e_unsettleamt and
        // e_unlockamt, and the sum in the header, so "100","50" gives unsettleamount 150. Other
        // entities get status "D" and e_unsettledamt with a settle org on each entry, and no
        // header total.
        boolean ar = "ar_finarbill".equals(entity);
        DynamicObject bill = new DynamicObject(entity);
        bill.set("billstatus", ar ? "C" : "D");
        bill.set("org", ref("bos_org", 1L));
        bill.set("currency", ref("bd_currency", 1L));
        bill.set("asstact", ref("bd_customer", 1L));
        bill.set("exchangerate", BigDecimal.ONE);
        bill.set("bizdate", new Date());
        BigDecimal total = BigDecimal.ZERO;
        for (String amount : amounts) {
            BigDecimal amt = new BigDecimal(amount);
            DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
            if (ar) {
                entry.set("e_recamount", amt);
                entry.set("e_unsettleamt", amt);
                entry.set("e_unlockamt", amt);
            } else {
                entry.set("e_unsettledamt", amt);
                entry.set("e_settleorg", ref("bos_org", 1L));
            }
            total = total.add(amt);
        }
        if (ar) {
            bill.set("unsettleamount", total);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    public static DynamicObject load(String entity, Object id) {
        // Returns the first row whose id matches; if no row matches, indexing the empty array
        // throws ArrayIndexOutOfBoundsException.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter("id", "=", id).toArray())[0];
    }

    public static void assertAmt(String expected, BigDecimal actual) {
        // Compares by value, ignoring scale, and reports both values in the failure message.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    static List<Long> ids(DynamicObject bill) {
        return Collections.singletonList(bill.getLong("id"));
    }

    /**
     * Sends the relation, each bill's entity name and a single-id list for each bill to the
     * "settle" method of ArSettleService in app "fi"/"ar".
     */
    private static Object settle(String relation, DynamicObject main, DynamicObject asst) {
        return DispatchServiceHelper.invokeBizService("fi", "ar", "ArSettleService", "settle", relation,
                main.getDataEntityType().getName(), ids(main), asst.getDataEntityType().getName(), ids(asst));
    }

    @Test
    void selfSettleThroughDispatchReturnsTheNewRecords() {
        DynamicObject positive = bill("ar_finarbill", "100");
        DynamicObject negative = bill("ar_finarbill", "-40");

        // The dispatched call returns the ids of the settle records it saved.
        List<?> recordIds = (List<?>) settle("arself", positive, negative);

        assertEquals(1, recordIds.size());
        DynamicObject record = load("ar_settlerecord", recordIds.get(0));
        assertEquals("arself", record.getString("settlerelation"));
        assertEquals(positive.getLong("id"), record.getLong("mainbillid"));
        // 100 settled against -40 leaves 60 on the positive bill and 0 on the negative one.
        assertAmt("60", load("ar_finarbill", positive.getPkValue()).getBigDecimal("unsettleamount"));
        assertAmt("0", load("ar_finarbill", negative.getPkValue()).getBigDecimal("unsettleamount"));
    }

    @Test
    void unknownRelationAndRelationWithoutServiceAreRefused() {
        DynamicObject arBill = bill("ar_finarbill", "100");
        DynamicObject receipt = bill("cas_recbill", "100");

        // An unknown relation fails with a message naming it, while a known relation with no
        // service fails with "service not found".
        KDBizException unknown = assertThrows(KDBizException.class, () -> settle("nosuchrelation", arBill, receipt));
        assertTrue(unknown.getMessage().contains("nosuchrelation"));
        KDBizException missing = assertThrows(KDBizException.class, () -> settle("arpaysettle", arBill, receipt));
        assertTrue(missing.getMessage().contains("service not found"));
        // Neither failed call leaves a settle record behind or changes the AR bill's 100.
        assertTrue(DataStore.stored("ar_settlerecord").isEmpty());
        assertAmt("100", load("ar_finarbill", arBill.getPkValue()).getBigDecimal("unsettleamount"));
    }
}
