/*
 * Tests manual AR self-settlement, where rows(...) wraps the main and assistant rows built by
 * SettleFixture and param() supplies the settle parameters. A positive AR bill is settled against
 * a negative one, and the test checks both remaining amounts and the saved arself record.
 */
package kd.fi.ar.mservice;

import static kd.fi.ar.mservice.SettleFixture.asstRow;
import static kd.fi.ar.mservice.SettleFixture.assertAmt;
import static kd.fi.ar.mservice.SettleFixture.assertUnsettled;
import static kd.fi.ar.mservice.SettleFixture.fin;
import static kd.fi.ar.mservice.SettleFixture.param;
import static kd.fi.ar.mservice.SettleFixture.records;
import static kd.fi.ar.mservice.SettleFixture.row;
import static kd.fi.ar.mservice.SettleFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

class ArSelfManualSettleServiceTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    @Test
    void settlesPositiveArBillsAgainstNegativeOnes() {
        DynamicObject arPos = fin("ar_finarbill", "100");
        DynamicObject arNeg = fin("ar_finarbill", "-40");
        // The main row offers 100 and the assistant row -40, so the settled amount is the 40 the
        // negative bill can cover: 100 becomes 60 and -40 becomes 0.
        new ArSelfManualSettleService().manualSettle(rows(row(arPos, "100")), rows(asstRow(arNeg, "-40")), param());

        assertUnsettled(arPos, "60");
        assertUnsettled(arNeg, "0");
        DynamicObject record = records("ar_settlerecord")[0];
        assertEquals("arself", record.getString("settlerelation"));
        assertAmt("40", record.getBigDecimal("settleamt"));
    }
}
