/*
 * Calls two settle templates directly, with no auto-matching: first ArReceiveSettleService settles
 * an AR bill against a receipt, then ArSelfSettleService nets that same AR bill against a negative
 * AR bill. Both settle records are asserted in the order they were saved.
 */
package kd.fi.ar.mservice;

import static kd.fi.ar.mservice.SettleFixture.assertUnsettled;
import static kd.fi.ar.mservice.SettleFixture.cas;
import static kd.fi.ar.mservice.SettleFixture.fin;
import static kd.fi.ar.mservice.SettleFixture.records;
import static kd.fi.ar.mservice.SettleFixture.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.fi.arapcommon.vo.SettleSchemeVO;

class ArReceiveSettleServiceTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    @Test
    void receiveAndSelfTemplatesSettleBillsAndSaveRecords() {
        DynamicObject ar = fin("ar_finarbill", "100");
        DynamicObject rec = cas("cas_recbill", "40");
        // 100 against a receipt of 40 leaves 60 on the AR bill and 0 on the receipt.
        new ArReceiveSettleService().settle(new DynamicObject[]{ar}, new DynamicObject[]{rec}, new SettleSchemeVO(), "auto");
        assertUnsettled(ar, "60");
        assertUnsettled(rec, "0");

        DynamicObject arNeg = fin("ar_finarbill", "-20");
        // stored(ar) supplies the copy carrying the 60 left by the first settle; the same two
        // bills are passed as both main and assistant, and the -20 bill brings 60 down to 40.
        new ArSelfSettleService().settle(new DynamicObject[]{stored(ar), arNeg}, new DynamicObject[]{stored(ar), arNeg},
                new SettleSchemeVO(), "manual");
        assertUnsettled(ar, "40");
        assertUnsettled(arNeg, "0");
        DynamicObject[] records = records("ar_settlerecord");
        assertEquals("recsettle", records[0].getString("settlerelation"));
        assertEquals("arself", records[1].getString("settlerelation"));
    }
}
