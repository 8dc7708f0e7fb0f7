/*
 * Tests moving AR bills to the next period for organizations given by number. Each test clears the
 * store and saves the organization ORG1, and close-account records hold that organization's
 * current period. The main case checks four things: saved bills in the current period move to the
 * first day of the next period, submitted bills are reported as failures, later bills stay put,
 * and the period advances. The other cases check refused input, an organization with no close
 * record, and a failing operation.
 */
package kd.fi.ar.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ArNextPeriodServiceImplTest {

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        // Every test starts with this organization; tests that need a period also save an
        // ar_closeaccount row for it.
        org = save("bos_org", "number", "ORG1");
    }

    /**
     * Takes field names and values in alternating order; an odd count fails on the missing value
     * with an index error.
     */
    static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    static Date date(String yyyyMMdd) {
        // Parses through Timestamp.valueOf after appending midnight, so a yyyy-MM-dd string
        // becomes that day at 00:00 in the default time zone.
        return new Date(java.sql.Timestamp.valueOf(yyyyMMdd + " 00:00:00").getTime());
    }

    private Map<String, Object> request(List<String> orgNumbers) {
        Map<String, Object> request = new HashMap<>();
        // orgNumbers is the only key the request carries.
        request.put("orgNumbers", orgNumbers);
        return request;
    }

    @Test
    void nextPeriodMovesSavedBillsAndReportsSubmittedOnes() {
        // The current period holds AR-1 (saved, status A) and AR-2 (submitted, status B). AR-3 is
        // saved but dated in the following month, so it is outside the period.
        DynamicObject record = save("ar_closeaccount", "org", org, "currentperiod", date("2026-11-01"));
        save("ar_finarbill", "billno", "AR-1", "billstatus", "A", "org", org, "bookdate", date("2026-11-15"));
        save("ar_finarbill", "billno", "AR-2", "billstatus", "B", "org", org, "bookdate", date("2026-11-20"));
        DynamicObject later = save("ar_finarbill", "billno", "AR-3", "billstatus", "A", "org", org, "bookdate", date("2026-12-05"));

        Map<String, Object> result = new ArNextPeriodServiceImpl().nextPeriod(request(Arrays.asList("ORG1")));

        // Only AR-1 succeeds. AR-2 counts as the one failure and appears in failure_details under
        // its bill number.
        assertEquals(Collections.singletonList("AR-1"), result.get("success_bill_nos"));
        assertEquals(1, result.get("success_count"));
        assertEquals(1, result.get("failure_count"));
        assertTrue(((Map<?, ?>) result.get("failure_details")).containsKey("AR-2"));
        DynamicObject moved = BusinessDataServiceHelper.load("ar_finarbill", "id",
                new kd.bos.orm.query.QFilter("billno", "=", "AR-1").toArray())[0];
        // The moved bill's book date becomes the first day of the next period, and AR-3 keeps its
        // own date. The close record's current period advances to that same first day.
        assertEquals(date("2026-12-01"), moved.getDate("bookdate"));
        assertEquals(date("2026-12-05"), BusinessDataServiceHelper.load("ar_finarbill", "id",
                new kd.bos.orm.query.QFilter("id", "=", later.getPkValue()).toArray())[0].getDate("bookdate"));
        assertEquals(date("2026-12-01"), BusinessDataServiceHelper.load("ar_closeaccount", "id",
                new kd.bos.orm.query.QFilter("id", "=", record.getPkValue()).toArray())[0].getDate("currentperiod"));
    }

    @Test
    void missingOrEmptyOrgNumbersAreRefused() {
        ArNextPeriodServiceImpl service = new ArNextPeriodServiceImpl();
        // A missing orgNumbers key and an empty list are both rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.nextPeriod(new HashMap<>()));
        assertThrows(IllegalArgumentException.class, () -> service.nextPeriod(request(Collections.emptyList())));
    }

    @Test
    void noCloseAccountRecordGivesZeroedResult() {
        // An unknown organization number has no close-account record, so nothing is processed. The
        // result still carries all four keys, each empty or zero.
        Map<String, Object> result = new ArNextPeriodServiceImpl().nextPeriod(request(Arrays.asList("NONE")));
        assertEquals(Collections.emptyList(), result.get("success_bill_nos"));
        assertEquals(0, result.get("success_count"));
        assertEquals(0, result.get("failure_count"));
        assertEquals(Collections.emptyMap(), result.get("failure_details"));
    }

    @Test
    void failedOperationWithMessageThrows() {
        // With a close record that has no current period set, the call must throw a
        // RuntimeException whose message carries the operation's failure text.
        save("ar_closeaccount", "org", org);
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new ArNextPeriodServiceImpl().nextPeriod(request(Arrays.asList("ORG1"))));
        assertTrue(e.getMessage().contains("the AR period is not open"));
    }
}
