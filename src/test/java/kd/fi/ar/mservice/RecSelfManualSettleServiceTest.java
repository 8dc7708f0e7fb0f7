/*
 * Tests RecSelfManualSettleService, which settles a positive receipt against a negative one of the
 * same kind. The stored unsettled amounts and the settlerelation of the written record are checked
 * with SettleFixture helpers.
 */
package kd.fi.ar.mservice;

import static kd.fi.ar.mservice.SettleFixture.asstRow;
import static kd.fi.ar.mservice.SettleFixture.assertUnsettled;
import static kd.fi.ar.mservice.SettleFixture.cas;
import static kd.fi.ar.mservice.SettleFixture.param;
import static kd.fi.ar.mservice.SettleFixture.records;
import static kd.fi.ar.mservice.SettleFixture.row;
import static kd.fi.ar.mservice.SettleFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

class RecSelfManualSettleServiceTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    @Test
    void settlesPositiveReceiptsAgainstNegativeOnes() {
        DynamicObject recPos = cas("cas_recbill", "100");
        DynamicObject recNeg = cas("ar_receivedbill", "-30");
        // The -30 offsets 30 of the 100, leaving 100 - 30 = 70 on the positive receipt and 0 on
        // the negative one, recorded in ar_settlerecord as recself.
        new RecSelfManualSettleService().manualSettle(rows(row(recPos, "100")), rows(asstRow(recNeg, "-30")), param());

        assertUnsettled(recPos, "70");
        assertUnsettled(recNeg, "0");
        assertEquals("recself", records("ar_settlerecord")[0].getString("settlerelation"));
    }
}
