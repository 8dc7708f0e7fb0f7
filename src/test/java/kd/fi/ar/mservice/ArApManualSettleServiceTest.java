/*
 * Tests manual settlement of AR finance bills against AP finance bills. Bills are built with the
 * SettleFixture helpers on a data store that is cleared before each test. One case checks a plain
 * AR-against-AP settlement and the record it writes. The other checks that single-settle mode nets
 * AP bills only among themselves and leaves the AR bill untouched.
 */
package kd.fi.ar.mservice;

import static kd.fi.ar.mservice.SettleFixture.asstRow;
import static kd.fi.ar.mservice.SettleFixture.assertUnsettled;
import static kd.fi.ar.mservice.SettleFixture.entry;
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
import kd.fi.arapcommon.vo.ManualSettleParam;

class ArApManualSettleServiceTest {

    private final ArApManualSettleService service = new ArApManualSettleService();

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    @Test
    void settlesArBillsAgainstApBills() {
        DynamicObject ar = fin("ar_finarbill", "100");
        DynamicObject ap = fin("ap_finapbill", "70", "40");
        // The AP row targets entry 0 with 70, so only that entry settles. AR 100 falls to 30, and
        // the AP entries 70 and 40 become 0 and 40.
        service.manualSettle(rows(row(ar, "100")), rows(asstRow(ap, 0, "70")), param());

        assertUnsettled(ar, "30");
        assertUnsettled(ap, "0", "40");
        // The record is written on the AR side with relation arapsettle, and its entry names the
        // AP entity.
        DynamicObject record = records("ar_settlerecord")[0];
        assertEquals("arapsettle", record.getString("settlerelation"));
        assertEquals("ap_finapbill", entry(record, "entry", 0).getString("asstbillentity"));
    }

    @Test
    void singleSettleNetsApBillsThroughTheApAppsApselfService() {
        DynamicObject ar = fin("ar_finarbill", "100");
        DynamicObject apPos = fin("ap_finapbill", "80");
        DynamicObject apNeg = fin("ap_finapbill", "-30");
        ManualSettleParam param = param();
        param.setSingleSettle(true);
        // In single-settle mode the AP rows net each other, 80 against -30, leaving 50 and 0. The
        // AR bill keeps its full 100, and the record lands in ap_settlerecord with relation
        // apself.
        service.manualSettle(rows(row(ar, "100")), rows(asstRow(apPos, "80"), asstRow(apNeg, "-30")), param);

        assertUnsettled(ar, "100");
        assertUnsettled(apPos, "50");
        assertUnsettled(apNeg, "0");
        assertEquals("apself", records("ap_settlerecord")[0].getString("settlerelation"));
    }
}
