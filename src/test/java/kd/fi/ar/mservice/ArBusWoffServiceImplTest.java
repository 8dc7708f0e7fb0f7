/*
 * Tests write-off of AR estimate bills through the bill-level and entry-level hooks on
 * ArInitializer. Before each test the data store is cleared and the app starter is started. Bills
 * are saved audited, with an unwritten-off amount on each entry. After write-off they are reloaded
 * to check that the amounts moved from e_unwoffamt to e_woffamt. An unknown bill id must raise a
 * business exception.
 */
package kd.fi.ar.mservice;

import static kd.fi.ar.mservice.ArSettleServiceImplTest.assertAmt;
import static kd.fi.ar.mservice.ArSettleServiceImplTest.load;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.mservice.appstart.ArAppStarter;
import kd.sdk.fi.ar.ArInitializer;

class ArBusWoffServiceImplTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        // Runs after the store is cleared and before any ArInitializer hook is used, so every test
        // starts from the same state.
        new ArAppStarter().start();
    }

    /**
     * Builds and saves an audited (status C) estimate bill with one entry per amount; each entry
     * starts with nothing written off.
     */
    private static DynamicObject busBill(String... unwoffAmts) {
        DynamicObject bill = new DynamicObject("ar_busbill");
        bill.set("billstatus", "C");
        for (String amt : unwoffAmts) {
            DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
            entry.set("e_woffamt", BigDecimal.ZERO);
            entry.set("e_unwoffamt", new BigDecimal(amt));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static void assertEntry(DynamicObject entry, String woff, String unwoff) {
        assertAmt(woff, entry.getBigDecimal("e_woffamt"));
        assertAmt(unwoff, entry.getBigDecimal("e_unwoffamt"));
    }

    @Test
    void writesOffWholeBillsOrOnlyTheGivenEntries() {
        DynamicObject whole = busBill("10", "20");
        DynamicObject partly = busBill("30", "40");

        // The bill-level hook takes bill ids and clears every entry of that bill. The entry-level
        // hook takes entry ids and touches only the second entry of the other bill.
        ArInitializer.busArBillWoff.woff(Collections.singletonList(whole.getLong("id")));
        ArInitializer.busArEntryWoff.woff(Collections.singletonList(partly.getDynamicObjectCollection("entry").get(1).getLong("id")));

        // Reloading from the store checks what was saved, not the objects already in hand.
        DynamicObjectCollection wholeEntries = load("ar_busbill", whole.getPkValue()).getDynamicObjectCollection("entry");
        assertEntry(wholeEntries.get(0), "10", "0");
        assertEntry(wholeEntries.get(1), "20", "0");
        DynamicObjectCollection partEntries = load("ar_busbill", partly.getPkValue()).getDynamicObjectCollection("entry");
        assertEntry(partEntries.get(0), "0", "30");
        assertEntry(partEntries.get(1), "40", "0");
        // Id -1 matches no saved bill, so the bill-level hook must refuse it.
        assertThrows(KDBizException.class, () -> ArInitializer.busArBillWoff.woff(Collections.singletonList(-1L)));
    }
}
