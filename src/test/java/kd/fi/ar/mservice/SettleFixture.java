/*
 * Static helpers for the settle tests: they save AR/AP bills (fin) and receipts or payments (cas)
 * with one entry per amount, build the selected main and assistant row objects the settle services
 * take, and reload stored bills to check amounts. Every bill uses org ORG, currency 1 and exchange
 * rate 1. Tests call DataStore.clear first, then build bills, then pass row and asstRow results,
 * grouped by rows, with param() to a settle service, and check the results through assertUnsettled
 * or records.
 */
package kd.fi.ar.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

/** Bills, selected rows and checks for the settle tests, shaped per DESIGN section 3. */
final class SettleFixture {

    /**
     * Used as both the bill org and the settle org of every entry, and as the org of param(), so
     * bills and settle parameters always match.
     */
    static final Long ORG = 1L;

    private SettleFixture() {
    }

    /**
     * Builds an unsaved reference object that carries only an id, used for org, currency and type
     * fields.
     */
    static DynamicObject ref(String entity, long id) {
        DynamicObject ref = new DynamicObject(entity);
        ref.set("id", id);
        return ref;
    }

    /** A stored audited AR/AP bill in currency 1, one entry per amount (unsettled = unlocked = amount). */
    static DynamicObject fin(String entity, String... amts) {
        // Status C marks the bill as audited.
        DynamicObject bill = head(entity, "C");
        BigDecimal total = BigDecimal.ZERO;
        for (String amt : amts) {
            DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
            entry.set("e_unsettleamt", new BigDecimal(amt));
            entry.set("e_unlockamt", new BigDecimal(amt));
            total = total.add(new BigDecimal(amt));
        }
        bill.set("unsettleamount", total);
        return save(bill);
    }

    /** A stored receipt or payment in currency 1 of settle org ORG that allows part receipt/payment. */
    static DynamicObject cas(String entity, String... amts) {
        // cas bills use status D, and the entry field is e_unsettledamt rather than the
        // e_unsettleamt that fin bills use.
        DynamicObject bill = head(entity, "D");
        for (String amt : amts) {
            DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
            entry.set("e_unsettledamt", new BigDecimal(amt));
            entry.set("e_settleorg", ref("bos_org", ORG));
            entry.set("settleorg", ref("bos_org", ORG));
            // Both type refs allow part receipt or payment, so a settle may leave a remainder on
            // the entry, as in the 100 - 60 = 40 case.
            DynamicObject recType = ref("cas_receivingtype", 1L);
            recType.set("ispartreceivable", true);
            entry.set("e_receivingtype", recType);
            DynamicObject payType = ref("cas_paymenttype", 1L);
            payType.set("ispartpayment", true);
            entry.set("e_paymenttype", payType);
        }
        return save(bill);
    }

    private static DynamicObject head(String entity, String status) {
        DynamicObject bill = new DynamicObject(entity);
        // System.nanoTime gives each bill of the same entity its own billno within one run.
        bill.set("billno", entity + "-" + System.nanoTime());
        bill.set("billstatus", status);
        bill.set("org", ref("bos_org", ORG));
        bill.set("currency", ref("bd_currency", 1L));
        bill.set("exchangerate", BigDecimal.ONE);
        bill.set("bizdate", new Date());
        return bill;
    }

    static DynamicObject save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    static DynamicObject entry(DynamicObject bill, String coll, int index) {
        return bill.getDynamicObjectCollection(coll).get(index);
    }

    /** A selected main row of an entry (entry collection, or planentity). */
    static DynamicObject row(DynamicObject bill, String coll, int index, String amt) {
        // The row carries the bill id and the entry key, so the settle service can find the entry
        // to reduce by cursettleamt.
        DynamicObject row = new DynamicObject("row");
        row.set("id", bill.getPkValue());
        row.set("entryid", entry(bill, coll, index).getPkValue());
        row.set("cursettleamt", new BigDecimal(amt));
        row.set("exchangerate", bill.getBigDecimal("exchangerate"));
        // billtype is the entity name, for example cas_recbill, so the service can tell which kind
        // of bill the row points to.
        row.set("billtype", bill.getDataEntityType().getName());
        return row;
    }

    static DynamicObject row(DynamicObject bill, String amt) {
        return row(bill, "entry", 0, amt);
    }

    /** A selected assistant row: the main row's fields with the asst_ prefix. */
    static DynamicObject asstRow(DynamicObject bill, int index, String amt) {
        DynamicObject main = row(bill, "entry", index, amt);
        DynamicObject row = new DynamicObject("row");
        // Copies every property of a main row under the asst_ prefix, so id becomes asst_id and
        // cursettleamt becomes asst_cursettleamt.
        for (String name : main.getPropertyNames()) {
            row.set("asst_" + name, main.get(name));
        }
        return row;
    }

    static DynamicObject asstRow(DynamicObject bill, String amt) {
        return asstRow(bill, 0, amt);
    }

    /**
     * Varargs wrapper that turns any number of rows into the array that manualSettle takes.
     */
    static DynamicObject[] rows(DynamicObject... rows) {
        return rows;
    }

    /**
     * Each call returns a new parameter object, so a test can set flags such as singleSettle
     * without affecting other tests.
     */
    static ManualSettleParam param() {
        ManualSettleParam param = new ManualSettleParam();
        param.setOrgPk(ORG);
        param.setSettleEntryParam(1);
        param.setSettleDate(new Date());
        return param;
    }

    static DynamicObject stored(DynamicObject bill) {
        // Reloads the bill by primary key; the load results are indexed at 0, so the bill must
        // have been saved.
        return BusinessDataServiceHelper.load(bill.getDataEntityType().getName(), "id",
                new QFilter[]{new QFilter("id", "=", bill.getPkValue())})[0];
    }

    static DynamicObject[] records(String entity) {
        // An empty filter array loads every record of the entity.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[0]);
    }

    static void assertAmt(String expected, Object actual) {
        // compareTo ignores scale, so 40 and 40.00 count as equal.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
    }

    /** The stored entries' unsettled amounts, in entry order (AR/AP bills: unlocked amounts too). */
    static void assertUnsettled(DynamicObject bill, String... expected) {
        DynamicObject stored = stored(bill);
        // Only fin sets unsettleamount on the header, so a non-null value marks an AR/AP bill; its
        // entries use e_unsettleamt and are also checked on e_unlockamt.
        boolean fin = stored.get("unsettleamount") != null;
        for (int i = 0; i < expected.length; i++) {
            DynamicObject entry = entry(stored, "entry", i);
            assertAmt(expected[i], entry.getBigDecimal(fin ? "e_unsettleamt" : "e_unsettledamt"));
            if (fin) {
                assertAmt(expected[i], entry.getBigDecimal("e_unlockamt"));
            }
        }
    }
}
