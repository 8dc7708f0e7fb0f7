/*
 * Tests the partner summary report over a fixed set of AR and AP journal rows for February.
 * saveJournals rebuilds the whole fixture: one org, CNY and USD, two business partners, and
 * customers and a supplier linked to them. It then saves journal rows dated before, inside and
 * after the range, so opening, period and closing amounts can be traced by hand. The static
 * handles and helpers it fills are also used by ArapAsstactDetailQueryServiceImplTest, so
 * saveJournals must run before any request or assertion. Each row is keyed by partner and
 * currency, and the balance is payable minus receivable.
 */
package kd.fi.ar.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ArapAsstactSummarizeQueryServiceImplTest {

    /**
     * The amount columns each journal row gets, each with a "local"-prefixed twin.
     */
    private static final String[] AMOUNTS = {"receivableamt", "receivedamt", "payableamt", "prepaidamt", "estimatedamt"};

    /**
     * Refilled by each saveJournals call and read by both report tests.
     */
    static DynamicObject org;
    static DynamicObject cny;
    static DynamicObject usd;
    static long bp1;
    static long bp2;
    /**
     * Never reset, so source bill ids keep rising across tests and stay unique within the store.
     */
    private static long sourceBillId;

    /**
     * One org; customer cus1 and supplier sup1 share partner bp1, customer cus2 has bp2; CNY rate 1,
     * USD rate 7 (local amounts). The report runs over February 2024.
     */
    @BeforeEach
    void setUp() throws ParseException {
        saveJournals();
    }

    /**
     * The store is cleared first, and reference rows are saved before the journals that point at
     * them.
     */
    static void saveJournals() throws ParseException {
        DataStore.clear();
        org = save("bos_org", null);
        cny = save("bd_currency", null);
        usd = save("bd_currency", null);
        DynamicObject partner1 = save("bd_bizpartner", null);
        DynamicObject partner2 = save("bd_bizpartner", null);
        bp1 = partner1.getLong("id");
        bp2 = partner2.getLong("id");
        // cus1 and sup1 share partner1, so their AR and AP rows fall into one partner group.
        DynamicObject cus1 = save("bd_customer", partner1);
        DynamicObject cus2 = save("bd_customer", partner2);
        DynamicObject sup1 = save("bd_supplier", partner1);
        // before the range: the opening balances
        journal("ar_journal", cus1, cny, "ar_finarbill", "bill", "AR-1", "2024-01-10", "receivableamt", 1000);
        journal("ar_journal", cus1, cny, "cas_recbill", "receipt", "REC-1", "2024-01-20", "receivedamt", 300);
        journal("ap_journal", sup1, cny, "ap_finapbill", "bill", "AP-1", "2024-01-15", "payableamt", 400);
        journal("ar_journal", cus2, usd, "ar_finarbill", "bill", "AR-5", "2024-01-05", "receivableamt", 40);
        // inside the range
        journal("ar_journal", cus1, cny, "ar_finarbill", "bill", "AR-2", "2024-02-05", "receivableamt", 500);
        journal("ar_journal", cus1, usd, "ar_finarbill", "bill", "AR-3", "2024-02-08", "receivableamt", 100);
        // A settle record lowers both receivable and received by 200, so it shows up as
        // settlement, not as new activity.
        journal("ar_journal", cus1, cny, "ar_settlerecord", "recsettle", "ST-1", "2024-02-10",
                "receivableamt", -200, "receivedamt", -200);
        journal("ar_journal", cus1, cny, "cas_recbill", "receipt", "REC-2", "2024-02-12", "receivedamt", 150);
        journal("ap_journal", sup1, cny, "cas_paybill", "payment", "PAY-1", "2024-02-15", "prepaidamt", 50);
        journal("ap_journal", sup1, cny, "ap_finapbill", "bill", "AP-2", "2024-02-18", "payableamt", 250);
        // An estimated amount on a busbill row; only the busbill and ALL ranges include it.
        journal("ar_journal", cus1, cny, "ar_busbill", "bill", "BUS-1", "2024-02-20", "estimatedamt", 80);
        journal("ar_journal", cus2, cny, "ar_finarbill", "bill", "AR-6", "2024-02-25", "receivableamt", 60);
        journal("ar_journal", cus2, cny, "cas_recbill", "receipt", "REC-3", "2024-02-26", "receivedamt", 60);
        // after the range
        journal("ar_journal", cus1, cny, "ar_finarbill", "bill", "AR-4", "2024-03-05", "receivableamt", 999);
    }

    /**
     * Saves a row whose bizpartner may be null; the org, the currencies and the partners
     * themselves pass null.
     */
    private static DynamicObject save(String entity, DynamicObject bizpartner) {
        DynamicObject obj = new DynamicObject(entity);
        obj.set("bizpartner", bizpartner);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A journal row: every amount 0 except the given name/value pairs; local = amount x rate. */
    private static void journal(String entity, DynamicObject asstact, DynamicObject currency, String type,
                                String biztype, String billno, String date, Object... amounts) throws ParseException {
        DynamicObject row = new DynamicObject(entity);
        row.set("org", org);
        row.set("asstact", asstact);
        row.set("currency", currency);
        row.set("sourcebilltype", type);
        // Pre-increment makes the first id of the run 1.
        row.set("sourcebillid", ++sourceBillId);
        row.set("biztype", biztype);
        row.set("billno", billno);
        row.set("bizdate", new SimpleDateFormat("yyyy-MM-dd").parse(date));
        for (String amount : AMOUNTS) {
            row.set(amount, BigDecimal.ZERO);
            row.set("local" + amount, BigDecimal.ZERO);
        }
        // An identity check against the static usd object, so callers must pass that same object.
        int rate = currency == usd ? 7 : 1;
        for (int i = 0; i < amounts.length; i += 2) {
            // Each value is cast to Integer, so the pairs need int literals; any other type throws
            // ClassCastException.
            row.set((String) amounts[i], BigDecimal.valueOf((Integer) amounts[i + 1]));
            row.set("local" + amounts[i], BigDecimal.valueOf((Integer) amounts[i + 1] * rate));
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** A February request on the org with dataRange and extra key/value pairs. */
    static Map<String, Object> request(String dataRange, Object... more) {
        Map<String, Object> req = new HashMap<>();
        req.put("orgIds", Collections.singletonList(org.getLong("id")));
        req.put("startDate", "2024-02-01");
        req.put("stopDate", "2024-02-29");
        req.put("dataRange", dataRange);
        for (int i = 0; i < more.length; i += 2) {
            req.put((String) more[i], more[i + 1]);
        }
        return req;
    }

    static void assertAmt(long expected, Map<String, Object> row, String key) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo((BigDecimal) row.get(key)), key + " of " + row);
    }

    static boolean is(Map<String, Object> row, long partner, DynamicObject currency) {
        return ((Number) row.get("asstact")).longValue() == partner
                && ((Number) row.get("currency")).longValue() == currency.getLong("id");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> query(Map<String, Object> req) {
        Map<String, Object> result = new ArapAsstactSummarizeQueryServiceImpl().queryAsstactSummarizeData(req);
        assertEquals(true, result.get("success"), String.valueOf(result.get("message")));
        return (List<Map<String, Object>>) result.get("rows");
    }

    /** The rows' partner/currency keys, e.g. "1/CNY" for bp1 in CNY. */
    private static List<String> keys(List<Map<String, Object>> rows) {
        List<String> keys = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            keys.add((((Number) row.get("asstact")).longValue() == bp1 ? "1/" : "2/")
                    + (((Number) row.get("currency")).longValue() == usd.getLong("id") ? "USD" : "CNY"));
        }
        return keys;
    }

    @Test
    @SuppressWarnings("unchecked")
    void summaryMergesArAndApOfOnePartner() {
        Map<String, Object> result = new ArapAsstactSummarizeQueryServiceImpl().queryAsstactSummarizeData(request("finbill"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.get("rows");
        // Rows come out ordered by partner and then by currency.
        assertEquals(Arrays.asList("1/CNY", "1/USD", "2/CNY", "2/USD"), keys(rows));
        // bp1/CNY: AR opening 1000 - 300 = 700, AP opening 400; AR closing 700 + 500 - 200 - 150 + 200 = 1050,
        // AP closing 400 + 250 - 50 = 600; the balance is payable minus receivable.
        Map<String, Object> row = rows.get(0);
        // periodamt is the opening balance, AP 400 minus AR 700 = -300, and the closing balance is
        // 600 - 1050 = -450.
        assertAmt(-300, row, "periodamt");
        assertAmt(500, row, "receivableamt");
        assertAmt(200, row, "arsettleamt");
        assertAmt(150, row, "recamt");
        assertAmt(200, row, "recsettleamt");
        assertAmt(250, row, "payableamt");
        assertAmt(50, row, "prepaidamt");
        assertAmt(-450, row, "balanceamt");
        assertAmt(-100, rows.get(1), "balanceamt");
        assertAmt(0, rows.get(2), "balanceamt");
        assertAmt(-40, rows.get(3), "periodamt");
        Map<String, Object> summary = (Map<String, Object>) result.get("summary");
        // Summary: period -300 + 0 + 0 - 40 = -340, receivable 500 + 100 + 60 = 660, and balance
        // -450 - 100 + 0 - 40 = -590.
        assertAmt(-340, summary, "periodamt");
        assertAmt(660, summary, "receivableamt");
        assertAmt(-590, summary, "balanceamt");
        assertEquals(4, result.get("rowCount"));
        assertTrue(((List<String>) result.get("columns")).contains("recamt"));
        // Local columns are only listed when showLocalAmt is set.
        assertFalse(((List<String>) result.get("columns")).contains("localbalanceamt"));
    }

    @Test
    void withoutPrepaidReceiptsAndPaymentsStayOut() {
        // With containsPre false, receipts and payments are excluded, so AP opening 400 - AR
        // opening 1000 = -600 and the closing balance is 650 - 1300 = -650.
        List<Map<String, Object>> rows = query(request("finbill", "containsPre", false));
        // AR 1000 + 500 - 200 = 1300, AP 400 + 250 = 650
        assertAmt(-600, rows.get(0), "periodamt");
        assertAmt(-650, rows.get(0), "balanceamt");
        assertFalse(rows.get(0).containsKey("recamt"));
        // Without REC-3, bp2/CNY keeps its 60 receivable, giving -60.
        assertAmt(-60, rows.get(2), "balanceamt");
    }

    @Test
    void displayFlagsRemoveTheirRows() {
        // 2/CNY balances to 0 and 2/USD has no February rows; only 1/CNY has both AR and AP rows,
        // which is why notShowBilateralNull keeps it alone.
        assertEquals(Arrays.asList("1/CNY", "1/USD", "2/USD"), keys(query(request("finbill", "notShowZero", true))));
        assertEquals(Arrays.asList("1/CNY", "1/USD", "2/CNY"), keys(query(request("finbill", "notShowNull", true))));
        assertEquals(Arrays.asList("1/CNY", "1/USD"), keys(query(request("finbill", "notShowZero", true, "notShowNull", true))));
        assertEquals(Collections.singletonList("1/CNY"), keys(query(request("finbill", "notShowBilateralNull", true))));
    }

    @Test
    void scopesPartnersCurrenciesAndLocalAmounts() {
        // Only BUS-1 is a busbill, so its 80 makes up the whole receivable.
        List<Map<String, Object>> rows = query(request("busbill", "containsPre", false));
        assertEquals(Collections.singletonList("1/CNY"), keys(rows));
        assertAmt(80, rows.get(0), "receivableamt");
        assertAmt(-80, rows.get(0), "balanceamt");
        rows = query(request("ALL", "containsPre", false));
        // ALL combines AR-2 500 with BUS-1 80; AP 650 minus AR 1000 + 500 - 200 + 80 = 1380 gives
        // -730.
        assertAmt(580, rows.get(0), "receivableamt");
        assertAmt(-730, rows.get(0), "balanceamt");
        assertEquals(Arrays.asList("2/CNY", "2/USD"), keys(query(request("finbill", "bizPartnerIds", Collections.singletonList(bp2)))));
        rows = query(request("finbill", "currencyIds", Collections.singletonList(usd.getLong("id")), "showLocalAmt", true));
        assertEquals(Arrays.asList("1/USD", "2/USD"), keys(rows));
        // In local currency: 100 × 7 = 700, and bp2's opening -40 × 7 = -280.
        assertAmt(700, rows.get(0), "localreceivableamt");
        assertAmt(-700, rows.get(0), "localbalanceamt");
        assertAmt(-280, rows.get(1), "localperiodamt");
    }

    @Test
    void badRequestsFailWithTheirMessage() {
        // Both report services must validate requests the same way.
        List<Function<Map<String, Object>, Map<String, Object>>> services = Arrays.asList(
                new ArapAsstactSummarizeQueryServiceImpl()::queryAsstactSummarizeData,
                new ArapAsstactDetailQueryServiceImpl()::queryAsstactDetailData);
        for (Function<Map<String, Object>, Map<String, Object>> service : services) {
            Map<String, Object> noOrgs = request("finbill");
            noOrgs.remove("orgIds");
            assertFailure("parameter 'orgIds' is required (orgIds (List<Long>))", service.apply(noOrgs));
            assertFailure("parameter 'orgIds' must be a non-empty List", service.apply(request("finbill", "orgIds", new ArrayList<>())));
            // "all" is rejected while "ALL" is accepted, so the dataRange values are
            // case-sensitive.
            assertTrue(((String) service.apply(request("all")).get("message")).startsWith("parameter 'dataRange' must be one of: "));
            assertFailure("invalid date format, expected yyyy-MM-dd: 2024/02/01", service.apply(request("ALL", "startDate", "2024/02/01")));
        }
    }

    /**
     * A failed request must report success false, the exact message and a rowCount of 0.
     */
    private static void assertFailure(String message, Map<String, Object> result) {
        assertEquals(false, result.get("success"));
        assertEquals(message, result.get("message"));
        assertEquals(0, result.get("rowCount"));
    }
}
