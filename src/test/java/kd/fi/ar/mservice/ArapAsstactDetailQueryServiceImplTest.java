/*
 * Tests the partner detail report on the February journal rows built by
 * ArapAsstactSummarizeQueryServiceImplTest, using its request builder, partner and currency
 * handles and amount check. Per partner and currency group the result has sumlevel -2 opening
 * rows, 0 detail rows and 1 subtotal rows, and it ends with one sumlevel 2 grand total row. The
 * balance is payable minus receivable, and the tests trace it from opening to closing.
 */
package kd.fi.ar.mservice;

import static kd.fi.ar.mservice.ArapAsstactSummarizeQueryServiceImplTest.assertAmt;
import static kd.fi.ar.mservice.ArapAsstactSummarizeQueryServiceImplTest.bp1;
import static kd.fi.ar.mservice.ArapAsstactSummarizeQueryServiceImplTest.bp2;
import static kd.fi.ar.mservice.ArapAsstactSummarizeQueryServiceImplTest.cny;
import static kd.fi.ar.mservice.ArapAsstactSummarizeQueryServiceImplTest.is;
import static kd.fi.ar.mservice.ArapAsstactSummarizeQueryServiceImplTest.request;
import static kd.fi.ar.mservice.ArapAsstactSummarizeQueryServiceImplTest.usd;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** Runs on the journal rows of ArapAsstactSummarizeQueryServiceImplTest. */
class ArapAsstactDetailQueryServiceImplTest {

    @BeforeEach
    void setUp() throws ParseException {
        // Empties the store and rebuilds the shared fixture, which also refreshes the static bp1,
        // bp2, cny and usd handles.
        ArapAsstactSummarizeQueryServiceImplTest.saveJournals();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> query(Map<String, Object> req) {
        Map<String, Object> result = new ArapAsstactDetailQueryServiceImpl().queryAsstactDetailData(req);
        assertEquals(true, result.get("success"), String.valueOf(result.get("message")));
        return result;
    }

    /** The rows of one group and sumlevel (-2 opening, 0 detail, 1 subtotal), or the grand total (partner 0). */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> result, long partner, DynamicObject currency, int sumlevel) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) result.get("rows")) {
            // A partner of 0 skips the group test, and short-circuiting means currency is then
            // never dereferenced; equals on the boxed sumlevel matches only Integer values.
            if (row.get("sumlevel").equals(sumlevel) && (partner == 0 || is(row, partner, currency))) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    void detailGivesOpeningDetailAndSubtotalRowsPerGroup() {
        Map<String, Object> result = query(request("finbill"));
        // bp1/CNY opening: AP 400 - AR (1000 - 300) = -300
        assertAmt(-300, rows(result, bp1, cny, -2).get(0), "balance");
        List<String> billnos = new ArrayList<>();
        for (Map<String, Object> row : rows(result, bp1, cny, 0)) {
            billnos.add((String) row.get("billno"));
        }
        // Detail rows follow bizdate. BUS-1 belongs to busbill, so it is not listed under finbill,
        // and AR-3 is in USD, so it belongs to a different group.
        assertEquals(Arrays.asList("AR-2", "ST-1", "REC-2", "PAY-1", "AP-2"), billnos);
        // ST-1, the settle row, shows its 200 as both received offset and receivable offset.
        Map<String, Object> settle = rows(result, bp1, cny, 0).get(1);
        assertAmt(200, settle, "receivedoffset");
        assertAmt(200, settle, "recoffset");
        // closing: -300 + 250 - 50 - (500 - 150 - 200 + 200) = -450
        Map<String, Object> subtotal = rows(result, bp1, cny, 1).get(0);
        assertAmt(500, subtotal, "receivableamt");
        assertAmt(150, subtotal, "receivedamt");
        assertAmt(250, subtotal, "payableamt");
        assertAmt(50, subtotal, "prepaidamt");
        assertAmt(-450, subtotal, "balance");
        // the other groups: bp1/USD -100 (padded opening 0), bp2/CNY 0, bp2/USD opening only -40
        assertAmt(0, rows(result, bp1, usd, -2).get(0), "balance");
        assertAmt(-100, rows(result, bp1, usd, 1).get(0), "balance");
        assertAmt(0, rows(result, bp2, cny, 1).get(0), "balance");
        assertEquals(0, rows(result, bp2, usd, 0).size());
        assertAmt(-40, rows(result, bp2, usd, 1).get(0), "balance");
        // The grand total is the sum of the subtotals: -450 - 100 + 0 - 40 = -590.
        assertAmt(-590, rows(result, 0, null, 2).get(0), "balance");
        assertAmt(-590, (Map<String, Object>) result.get("summary"), "balance");
        // 7 for bp1/CNY (opening, 5 details, subtotal), 3 for bp1/USD, 4 for bp2/CNY, 2 for
        // bp2/USD and 1 grand total.
        assertEquals(7 + 3 + 4 + 2 + 1, result.get("rowCount"));
        List<Map<String, Object>> all = (List<Map<String, Object>>) result.get("rows");
        assertEquals(2, all.get(all.size() - 1).get("sumlevel"), "the grand total comes last");
    }

    @Test
    void displayFlagsRemoveWholeGroups() {
        Map<String, Object> noZero = query(request("finbill", "notShowZero", true));
        // bp2/CNY balances to 0 (60 - 60), so notShowZero drops its whole group of 4 rows.
        assertEquals(0, rows(noZero, bp2, cny, 1).size());
        assertEquals(17 - 4, noZero.get("rowCount"));
        Map<String, Object> noNull = query(request("finbill", "notShowNull", true));
        // bp2/USD has no rows in February, so notShowNull drops its 2 rows and the total becomes
        // -590 + 40 = -550.
        assertEquals(0, rows(noNull, bp2, usd, -2).size());
        assertEquals(17 - 2, noNull.get("rowCount"));
        assertAmt(-550, rows(noNull, 0, null, 2).get(0), "balance");
    }

    @Test
    void withoutPrepaidAndInLocalCurrency() {
        Map<String, Object> result = query(request("finbill", "containsPre", false, "showLocalAmt", true));
        // opening 400 - 1000; closing -600 + 250 - (500 - 200) = -650
        assertAmt(-600, rows(result, bp1, cny, -2).get(0), "balance");
        // Without prepaid, REC-2 and PAY-1 drop out, leaving AR-2, ST-1 and AP-2.
        assertEquals(3, rows(result, bp1, cny, 0).size());
        assertAmt(-650, rows(result, bp1, cny, 1).get(0), "balance");
        // USD local amounts use rate 7: bp1 gives -100 × 7 = -700 and bp2 gives -40 × 7 = -280.
        assertAmt(-700, rows(result, bp1, usd, 1).get(0), "localbalance");
        assertAmt(-280, rows(result, bp2, usd, 1).get(0), "localbalance");
        // REC-3 is a receipt, so it drops out and bp2/CNY keeps only the 60 receivable.
        assertAmt(-60, rows(result, bp2, cny, 1).get(0), "balance");
    }
}
