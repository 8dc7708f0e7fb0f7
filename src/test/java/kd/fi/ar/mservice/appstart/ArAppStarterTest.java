/*
 * Tests that ArAppStarter.start fills the static hooks of ArInitializer, and that the settle and
 * push hooks work on stored bills. Bills are built and reloaded with the bill, load and assertAmt
 * helpers from ArSettleServiceImplTest. setUp clears the DataStore and starts the app before every
 * test, so each test sees fresh data and set hooks. The tests cover settling with and without
 * assigned amounts, a hook whose service is absent, and pushing whole bills or single entries into
 * AR bills.
 */
package kd.fi.ar.mservice.appstart;

import static kd.fi.ar.mservice.ArSettleServiceImplTest.assertAmt;
import static kd.fi.ar.mservice.ArSettleServiceImplTest.bill;
import static kd.fi.ar.mservice.ArSettleServiceImplTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.sdk.fi.ar.ArInitializer;

class ArAppStarterTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        // start runs before every test, so each hook field is set when a test reads it.
        new ArAppStarter().start();
    }

    /**
     * Wraps the object's id in a single-element list, the form the settle and push hooks take.
     */
    private static List<Long> ids(DynamicObject obj) {
        return Collections.singletonList(obj.getLong("id"));
    }

    /**
     * Reads the arguments as name, value pairs; an odd count would index past the end of the
     * array.
     */
    private static DynamicObject row(Object... fieldValues) {
        DynamicObject row = new DynamicObject("row");
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    @Test
    void startSetsEveryHookAndTheRecSettleHookSettlesThroughTheSettleService() throws Exception {
        // Reads every public field of ArInitializer by reflection and requires each one to be
        // non-null.
        for (Field hook : ArInitializer.class.getFields()) {
            assertNotNull(hook.get(null), hook.getName());
        }
        DynamicObject arBill = bill("ar_finarbill", "1000");
        DynamicObject receipt = bill("cas_recbill", "600");

        // Without assigned amounts the whole receipt of 600 settles against the AR bill of 1000,
        // leaving 1000 - 600 = 400 on the bill and 0 on the receipt, with one record.
        List<Long> recordIds = ArInitializer.arRecNoAssignSettle.settle(ids(arBill), ids(receipt));

        assertEquals(1, recordIds.size());
        DynamicObject record = load("ar_settlerecord", recordIds.get(0));
        assertEquals("recsettle", record.getString("settlerelation"));
        assertEquals(receipt.getLong("id"), record.getDynamicObjectCollection("entry").get(0).getLong("asstbillid"));
        assertAmt("600", record.getBigDecimal("settleamt"));
        assertAmt("400", load("ar_finarbill", arBill.getPkValue()).getBigDecimal("unsettleamount"));
        assertAmt("0", load("cas_recbill", receipt.getPkValue()).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt"));
        // The write-off relation's service is not held by this module.
        KDBizException e = assertThrows(KDBizException.class, () -> ArInitializer.finArBillWriteOff.settle(ids(arBill), ids(arBill)));
        assertTrue(e.getMessage().contains("service not found"));
    }

    @Test
    void assignSettleHookSettlesTheAssignedEntryAmounts() {
        DynamicObject arBill = bill("ar_finarbill", "1000");
        DynamicObject receipt = bill("cas_recbill", "600");
        long arEntryId = arBill.getDynamicObjectCollection("entry").get(0).getLong("id");
        long recEntryId = receipt.getDynamicObjectCollection("entry").get(0).getLong("id");
        ManualSettleParam param = new ManualSettleParam();
        param.setOrgPk(1L);
        param.setSettleEntryParam(1);

        // The main row uses the key curSettleAmt while the assistant row uses asst_cursettleamt;
        // both assign 200.
        ArInitializer.arRecAssignSettle.settle(
                new DynamicObject[]{row("id", arBill.getLong("id"), "entryid", arEntryId, "curSettleAmt", new BigDecimal("200"), "exchangerate", BigDecimal.ONE)},
                new DynamicObject[]{row("asst_billtype", "cas_recbill", "asst_id", receipt.getLong("id"), "asst_entryid", recEntryId,
                        "asst_cursettleamt", new BigDecimal("200"), "asst_exchangerate", BigDecimal.ONE)},
                param);

        // Only the assigned 200 settles: 1000 - 200 = 800 on the AR bill and 600 - 200 = 400 on
        // the receipt.
        assertAmt("800", load("ar_finarbill", arBill.getPkValue()).getBigDecimal("unsettleamount"));
        assertAmt("400", load("cas_recbill", receipt.getPkValue()).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt"));
    }

    @Test
    void pushHooksSaveTargetBillsWithTheChosenEntries() {
        // An audited business bill with two entries, 10 and 20, used as the push source.
        DynamicObject busBill = new DynamicObject("ar_busbill");
        busBill.set("billstatus", "C");
        DynamicObjectCollection entries = busBill.getDynamicObjectCollection("entry");
        entries.addNew().set("e_unwoffamt", new BigDecimal("10"));
        entries.addNew().set("e_unwoffamt", new BigDecimal("20"));
        SaveServiceHelper.save(new DynamicObject[]{busBill});

        // The whole-bill hook takes the bill id, while the entry hook takes entry ids; here it
        // gets only the second entry.
        List<Long> whole = ArInitializer.assignBillPushFinAr.push("ar_busbill", "ar_finarbill", ids(busBill));
        List<Long> oneEntry = ArInitializer.assignBillEntryPushFinAr.push("ar_busbill", "ar_finarbill", ids(entries.get(1)));

        // The whole-bill push copies both entries, while the single-entry push copies only the
        // entry worth 20.
        assertEquals(2, load("ar_finarbill", whole.get(0)).getDynamicObjectCollection("entry").size());
        DynamicObjectCollection pushed = load("ar_finarbill", oneEntry.get(0)).getDynamicObjectCollection("entry");
        assertEquals(1, pushed.size());
        assertAmt("20", pushed.get(0).getBigDecimal("e_unwoffamt"));
        // After the source is saved back at status A, pushing it with assignBillPushBusAr must
        // throw.
        busBill.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{busBill});
        assertThrows(KDBizException.class, () -> ArInitializer.assignBillPushBusAr.push("ar_busbill", "ar_busbill", ids(busBill)));
    }
}
