/*
 * Tests disposeLockAmt, which moves amounts between the unlocked and locked fields of AR bill
 * entries. Each call takes a list of maps naming an operation, a target entity, a source bill and
 * entry, a target row and an amount. Save locks the amount, while delete and invalid release it
 * again. An over-release or an over-lock throws KDBizException, and the failing call is expected
 * to leave no change on any bill in it.
 */
package kd.fi.ar.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RecBillWriteBackLockAmtServiceTest {

    private final RecBillWriteBackLockAmtService service = new RecBillWriteBackLockAmtService();

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    /**
     * Saves an audited (status C) AR bill with one entry that has nothing locked and the given
     * unlocked amount.
     */
    private DynamicObject arBill(String unlockAmt) {
        DynamicObject bill = new DynamicObject("ar_finarbill");
        bill.set("billstatus", "C");
        DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
        entry.set("e_lockedamt", BigDecimal.ZERO);
        entry.set("e_unlockamt", new BigDecimal(unlockAmt));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * sourceEntryId is passed as a String of the first entry's key, while sourceId keeps the key's
     * own type.
     */
    private Map<String, Object> param(String opType, String entity, DynamicObject bill, long tarRowId, String amt) {
        Map<String, Object> param = new HashMap<>();
        param.put("opType", opType);
        param.put("entityName", entity);
        param.put("sourceId", bill.getPkValue());
        param.put("sourceEntryId", String.valueOf(bill.getDynamicObjectCollection("entry").get(0).getPkValue()));
        param.put("tarRowId", tarRowId);
        param.put("disposeAmt", new BigDecimal(amt));
        return param;
    }

    private void assertAmounts(DynamicObject bill, String locked, String unlocked) {
        DynamicObject entry = BusinessDataServiceHelper.load("ar_finarbill", "entry",
                new QFilter[]{new QFilter("id", "=", bill.getPkValue())})[0].getDynamicObjectCollection("entry").get(0);
        assertEquals(0, new BigDecimal(locked).compareTo(entry.getBigDecimal("e_lockedamt")));
        assertEquals(0, new BigDecimal(unlocked).compareTo(entry.getBigDecimal("e_unlockamt")));
    }

    @Test
    void writeBackLocksAndDeleteOrInvalidReleases() {
        DynamicObject bill = arBill("1000");
        // The two ar_finarbill rows lock 300 + 200 = 500, leaving 1000 - 500 = 500 unlocked; the
        // ap_finapbill row is expected to leave this bill untouched.
        service.disposeLockAmt(Arrays.asList(param("save", "ar_finarbill", bill, 1L, "300"),
                param("save", "ar_finarbill", bill, 1L, "200"),
                param("save", "ap_finapbill", bill, 2L, "100")));
        assertAmounts(bill, "500", "500");

        // Upper-case DELETE releases 200: locked 500 - 200 = 300, unlocked 500 + 200 = 700.
        service.disposeLockAmt(Collections.singletonList(param("DELETE", "ar_finarbill", bill, 1L, "200")));
        assertAmounts(bill, "300", "700");
        // invalid releases the last 300, returning the entry to 0 locked and 1000 unlocked.
        service.disposeLockAmt(Collections.singletonList(param("invalid", "ar_finarbill", bill, 1L, "300")));
        assertAmounts(bill, "0", "1000");
        // Nothing is locked any more, so releasing even 1 must be refused.
        List<Map<String, Object>> overRelease = Collections.singletonList(param("delete", "ar_finarbill", bill, 1L, "1"));
        assertThrows(KDBizException.class, () -> service.disposeLockAmt(overRelease));
    }

    @Test
    void writeBackBeyondUnlockedUndoesTheWholeCall() {
        DynamicObject first = arBill("100");
        DynamicObject second = arBill("100");
        // The first row fits (50 of 100), but the second asks for 150 of 100, so the whole call
        // must fail.
        List<Map<String, Object>> params = Arrays.asList(param("save", "ar_finarbill", first, 1L, "50"),
                param("save", "ar_finarbill", second, 2L, "150"));
        assertThrows(KDBizException.class, () -> service.disposeLockAmt(params));
        // The first bill is still unchanged, which shows the lock from the row that fitted was
        // undone.
        assertAmounts(first, "0", "100");
        assertAmounts(second, "0", "100");
    }
}
