/*
 * Tests getInventoryCost, which takes a map whose "id" value is a list of revenue-confirmation
 * bill ids. It returns the ids it could cost under "id", and a map from each id to the sum of that
 * bill's e_cost entries under "cost". Bills are built and saved in the emptied DataStore by
 * revCfm.
 */
package kd.fi.ar.mservice;

import static kd.fi.ar.mservice.ArNextPeriodServiceImplTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ArRevCfmCostServiceImplTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    /**
     * Builds a bill with the given status and one entry per cost string, then saves it; new
     * BigDecimal throws on a non-numeric string.
     */
    private DynamicObject revCfm(String status, String... costs) {
        DynamicObject bill = new DynamicObject("ar_revcfmbill");
        bill.set("billstatus", status);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
        for (String cost : costs) {
            entries.addNew().set("e_cost", new BigDecimal(cost));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private Map<String, Object> request(Object ids) {
        Map<String, Object> request = new HashMap<>();
        request.put("id", ids);
        return request;
    }

    @Test
    void inventoryCostOfAuditedBillsOnly() {
        // The audited bill has costs 30 + 20.5 = 50.5; the status "A" bill must be left out of the
        // result.
        DynamicObject audited = revCfm("C", "30", "20.5");
        DynamicObject saved = revCfm("A", "99");

        Map<String, Object> result = new ArRevCfmCostServiceImpl().getInventoryCost(
                request(Arrays.asList(audited.getPkValue(), String.valueOf(saved.getPkValue()))));

        assertEquals(Collections.singletonList(audited.getPkValue()), result.get("id"));
        Map<?, ?> cost = (Map<?, ?>) result.get("cost");
        assertEquals(1, cost.size());
        // compareTo ignores scale, so a stored 50.50 still equals 50.5.
        assertEquals(0, new BigDecimal("50.5").compareTo((BigDecimal) cost.get(audited.getPkValue())));
    }

    @Test
    void noSucceededBillThrowsAndBadParamsAreRefused() {
        DynamicObject saved = revCfm("B", "10");
        ArRevCfmCostServiceImpl service = new ArRevCfmCostServiceImpl();
        // The only id belongs to a status "B" bill, so nothing qualifies and the call throws
        // KDBizException.
        assertThrows(KDBizException.class, () -> service.getInventoryCost(request(Arrays.asList(saved.getPkValue()))));
        // A null id value, a plain String instead of a list, and an empty list are each rejected
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.getInventoryCost(request(null)));
        assertThrows(IllegalArgumentException.class, () -> service.getInventoryCost(request("1")));
        assertThrows(IllegalArgumentException.class, () -> service.getInventoryCost(request(Collections.emptyList())));
    }
}
