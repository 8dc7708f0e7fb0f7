/*
 * Tests the transfer of part of an AR bill to another customer through
 * ArInitializer.finArTransfer. The bill and reload helpers come from ArSettleServiceImplTest. The
 * transfer returns the id of a new bill and reduces the source bill, both per entry and per plan
 * row. The refusal cases check that a failed transfer leaves the source bill unchanged.
 */
package kd.fi.ar.mservice;

import static kd.fi.ar.mservice.ArSettleServiceImplTest.assertAmt;
import static kd.fi.ar.mservice.ArSettleServiceImplTest.bill;
import static kd.fi.ar.mservice.ArSettleServiceImplTest.load;
import static kd.fi.ar.mservice.ArSettleServiceImplTest.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.mservice.appstart.ArAppStarter;
import kd.sdk.fi.ar.ArInitializer;

class ArTransferPayServiceImplTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        // The app starter runs after each clear, so whatever it sets up is in place before
        // finArTransfer is called.
        new ArAppStarter().start();
    }

    /**
     * Checks that an entry's receivable and unsettled amounts both equal amount, and that its tax
     * rate is taxRate.
     */
    private static void assertEntry(DynamicObject entry, String amount, String taxRate) {
        assertAmt(amount, entry.getBigDecimal("e_recamount"));
        assertAmt(amount, entry.getBigDecimal("e_unsettleamt"));
        assertAmt(taxRate, entry.getBigDecimal("e_taxrate"));
    }

    @Test
    void movesAmountEntriesAndPlanSharesToANewBillOfAnotherCustomer() {
        DynamicObject customer = ref("bd_customer", 0L);
        SaveServiceHelper.save(new DynamicObject[]{customer});
        // Two entries, 100 at 13% and 50 at 6%, with plan rates 60 and 40; the bill is saved again
        // so the rates and plan rows are stored.
        DynamicObject bill = bill("ar_finarbill", "100", "50");
        bill.getDynamicObjectCollection("entry").get(0).set("e_taxrate", new BigDecimal("0.13"));
        bill.getDynamicObjectCollection("entry").get(1).set("e_taxrate", new BigDecimal("0.06"));
        bill.getDynamicObjectCollection("planentity").addNew().set("p_recrate", new BigDecimal("60"));
        bill.getDynamicObjectCollection("planentity").addNew().set("p_recrate", new BigDecimal("40"));
        SaveServiceHelper.save(new DynamicObject[]{bill});

        // Moving 120 takes all 100 from entry 0 and then 20 from entry 1, so entries are used up
        // in order.
        Long newId = ArInitializer.finArTransfer.transfer(bill.getLong("id"), customer.getLong("id"), new BigDecimal("120"));

        DynamicObject rest = load("ar_finarbill", bill.getPkValue());
        // What stays is 0 + 30 = 30, split over the plan rates as 30 × 60% = 18 and 30 × 40% = 12.
        assertAmt("30", rest.getBigDecimal("unsettleamount"));
        assertEntry(rest.getDynamicObjectCollection("entry").get(0), "0", "0.13");
        assertEntry(rest.getDynamicObjectCollection("entry").get(1), "30", "0.06");
        assertAmt("18", rest.getDynamicObjectCollection("planentity").get(0).getBigDecimal("unplansettleamt"));
        assertAmt("12", rest.getDynamicObjectCollection("planentity").get(1).getBigDecimal("unplansettleamt"));
        DynamicObject moved = load("ar_finarbill", newId);
        assertEquals(customer.getLong("id"), moved.getLong("asstact"));
        // The new bill holds 100 + 20 = 120, keeps each entry's tax rate, and splits its plans as
        // 120 × 60% = 72 and 120 × 40% = 48.
        assertAmt("120", moved.getBigDecimal("unsettleamount"));
        DynamicObjectCollection entries = moved.getDynamicObjectCollection("entry");
        assertEquals(2, entries.size());
        assertEntry(entries.get(0), "100", "0.13");
        assertEntry(entries.get(1), "20", "0.06");
        assertAmt("72", moved.getDynamicObjectCollection("planentity").get(0).getBigDecimal("unplansettleamt"));
        assertAmt("48", moved.getDynamicObjectCollection("planentity").get(1).getBigDecimal("unplanlockamt"));
    }

    @Test
    void refusesAnUnknownCustomerAndMoreThanTheUnlockedAmount() {
        DynamicObject customer = ref("bd_customer", 0L);
        SaveServiceHelper.save(new DynamicObject[]{customer});
        DynamicObject bill = bill("ar_finarbill", "100");

        // Customer id -1 does not exist, and 101 exceeds the 100 unlocked amount; each call throws
        // KDBizException, and the bill still shows 100 afterwards.
        assertThrows(KDBizException.class, () -> ArInitializer.finArTransfer.transfer(bill.getLong("id"), -1L, BigDecimal.TEN));
        assertThrows(KDBizException.class, () -> ArInitializer.finArTransfer.transfer(bill.getLong("id"), customer.getLong("id"), new BigDecimal("101")));
        assertAmt("100", load("ar_finarbill", bill.getPkValue()).getBigDecimal("unsettleamount"));
    }
}
