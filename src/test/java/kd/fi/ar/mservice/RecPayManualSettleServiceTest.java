/*
 * Tests RecPayManualSettleService, which settles selected receipt rows against assistant payment
 * rows, using bills and rows built by SettleFixture. Each test checks the stored unsettled amounts
 * and the settlerelation of the record it writes. With singleSettle set, the assistant rows are
 * instead netted among themselves and the main receipt is left alone.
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
import kd.fi.arapcommon.vo.ManualSettleParam;

class RecPayManualSettleServiceTest {

    private final RecPayManualSettleService service = new RecPayManualSettleService();

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    @Test
    void settlesReceiptsAgainstPayments() {
        DynamicObject rec = cas("cas_recbill", "100");
        DynamicObject paid = cas("ap_paidbill", "60");
        // A receipt of 100 against a payment of 60 settles 60, leaving 100 - 60 = 40 on the
        // receipt and 0 on the payment.
        service.manualSettle(rows(row(rec, "100")), rows(asstRow(paid, "60")), param());

        assertUnsettled(rec, "40");
        assertUnsettled(paid, "0");
        // A normal settle is written to ar_settlerecord with the relation recpaysettle.
        assertEquals("recpaysettle", records("ar_settlerecord")[0].getString("settlerelation"));
    }

    @Test
    void singleSettleNetsPaymentsThroughTheApAppsPayselfService() {
        DynamicObject rec = cas("cas_recbill", "100");
        DynamicObject payPos = cas("cas_paybill", "80");
        DynamicObject payNeg = cas("ap_paidbill", "-30");
        ManualSettleParam param = param();
        // singleSettle makes the service net the assistant payments against each other rather than
        // against the main receipt.
        param.setSingleSettle(true);
        // The positive 80 absorbs the negative -30, leaving 80 - 30 = 50; the receipt stays at
        // 100, and the record goes to ap_settlerecord as payself.
        service.manualSettle(rows(row(rec, "100")), rows(asstRow(payPos, "80"), asstRow(payNeg, "-30")), param);

        assertUnsettled(rec, "100");
        assertUnsettled(payPos, "50");
        assertUnsettled(payNeg, "0");
        assertEquals("payself", records("ap_settlerecord")[0].getString("settlerelation"));
    }
}
