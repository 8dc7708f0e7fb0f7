/*
 * Tests manual settlement of AR finance bills against receipt bills. SettleFixture builds, saves
 * and reloads bills and settle records on a store cleared before each test. The cases cover
 * entry-mode capping, whole-bill spreading, self settlement before cross settlement, single-side
 * netting, cross-currency settling and the two dimension modes. Each case checks the entries'
 * unsettled amounts and, where relevant, the records written.
 */
package kd.fi.ar.mservice;

import static kd.fi.ar.mservice.SettleFixture.asstRow;
import static kd.fi.ar.mservice.SettleFixture.assertAmt;
import static kd.fi.ar.mservice.SettleFixture.assertUnsettled;
import static kd.fi.ar.mservice.SettleFixture.cas;
import static kd.fi.ar.mservice.SettleFixture.entry;
import static kd.fi.ar.mservice.SettleFixture.fin;
import static kd.fi.ar.mservice.SettleFixture.param;
import static kd.fi.ar.mservice.SettleFixture.records;
import static kd.fi.ar.mservice.SettleFixture.ref;
import static kd.fi.ar.mservice.SettleFixture.row;
import static kd.fi.ar.mservice.SettleFixture.rows;
import static kd.fi.ar.mservice.SettleFixture.save;
import static kd.fi.ar.mservice.SettleFixture.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.fi.arapcommon.vo.ManualSettleParam;

class ArRecManualSettleServiceTest {

    private final ArRecManualSettleService service = new ArRecManualSettleService();

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    @Test
    void entryModeSettlesSelectedEntriesCappedAtTheirUnsettledAmount() {
        DynamicObject ar = fin("ar_finarbill", "100", "50");
        DynamicObject rec = cas("cas_recbill", "300");
        // The AR row asks for 120, but its first entry has only 100 unsettled, so 100 is settled.
        // That entry goes to 0, the second stays at 50, the header unsettleamount becomes 50, and
        // the receipt drops from 300 to 200.
        service.manualSettle(rows(row(ar, "120")), rows(asstRow(rec, "300")), param());

        assertUnsettled(ar, "0", "50");
        assertAmt("50", stored(ar).getBigDecimal("unsettleamount"));
        assertUnsettled(rec, "200");
        // One record is written on the AR side, with relation recsettle, type manual, a total of
        // 100 and a receipt entry of 100.
        DynamicObject record = records("ar_settlerecord")[0];
        assertEquals("recsettle", record.getString("settlerelation"));
        assertEquals("manual", record.getString("settletype"));
        assertAmt("100", record.getBigDecimal("settleamt"));
        assertEquals("cas_recbill", entry(record, "entry", 0).getString("asstbillentity"));
        assertAmt("100", entry(record, "entry", 0).getBigDecimal("settleamt"));
    }

    @Test
    void wholeBillSpreadsInEntryOrderAndLeavesOutForeignOrNonPartReceiptEntries() {
        DynamicObject ar = fin("ar_finarbill", "100", "80");
        DynamicObject rec = cas("cas_recbill", "50", "30", "200");
        // Receipt entry 0 moves to another settle organization and entry 1 loses its receiving
        // type, which leaves only entry 2 (200) able to settle.
        entry(rec, "entry", 0).set("e_settleorg", ref("bos_org", 2L));
        entry(rec, "entry", 1).set("e_receivingtype", null);
        save(rec);
        ManualSettleParam param = param();
        param.setTotal(true);
        // In whole-bill mode the 150 spreads over the AR entries in order: 100 from the first,
        // then 50 of the second's 80, leaving 0 and 30. The receipt's entry 2 falls from 200 to
        // 50, and entries 0 and 1 are untouched. The test expects two records.
        service.manualSettle(rows(row(ar, "150")), rows(asstRow(rec, "150")), param);

        assertUnsettled(ar, "0", "30");
        assertUnsettled(rec, "50", "30", "50");
        assertEquals(2, records("ar_settlerecord").length);
    }

    @Test
    void settleSelfFirstNetsEachSideThenSettlesTheRest() {
        DynamicObject arPos = fin("ar_finarbill", "100");
        DynamicObject arNeg = fin("ar_finarbill", "-30");
        DynamicObject rec = cas("cas_recbill", "50");
        ManualSettleParam param = param();
        param.setSettleSelfFirst(true);
        // Self settlement first nets AR 100 against -30, leaving 70 and 0. The 50 receipt then
        // settles against the remaining 70, leaving 20. Each step writes its own record, two in
        // all.
        service.manualSettle(rows(row(arPos, "100"), row(arNeg, "-30")), rows(asstRow(rec, "50")), param);

        assertUnsettled(arPos, "20");
        assertUnsettled(arNeg, "0");
        assertUnsettled(rec, "0");
        assertEquals(2, records("ar_settlerecord").length);
    }

    @Test
    void singleSettleOnlyNetsWithinEachSide() {
        DynamicObject arPos = fin("ar_finarbill", "100");
        DynamicObject arNeg = fin("ar_finarbill", "-30");
        DynamicObject recPos = cas("cas_recbill", "50");
        DynamicObject recNeg = cas("ar_receivedbill", "-20");
        ManualSettleParam param = param();
        param.setSingleSettle(true);
        // With single settle nothing is settled across sides. AR 100 nets -30 down to 70, and the
        // receipts 50 and -20 net to 30. The records carry the relations arself and then recself.
        service.manualSettle(rows(row(arPos, "100"), row(arNeg, "-30")),
                rows(asstRow(recPos, "50"), asstRow(recNeg, "-20")), param);

        assertUnsettled(arPos, "70");
        assertUnsettled(arNeg, "0");
        assertUnsettled(recPos, "30");
        assertUnsettled(recNeg, "0");
        DynamicObject[] records = records("ar_settlerecord");
        assertEquals("arself", records[0].getString("settlerelation"));
        assertEquals("recself", records[1].getString("settlerelation"));
    }

    @Test
    void differentCurrenciesCompareInLocalAmountsAndBookInOwnCurrency() {
        // The AR bill is in another currency at rate 7, so its 10 is worth 70 locally.
        DynamicObject ar = fin("ar_finarbill", "10");
        ar.set("currency", ref("bd_currency", 2L));
        ar.set("exchangerate", new BigDecimal("7"));
        save(ar);
        DynamicObject rec = cas("cas_recbill", "100");
        ManualSettleParam param = param();
        param.setDiffCurrencySettle(true);
        // In local amounts the AR bill's 10 (70 local) is smaller than the receipt's 100. The AR
        // bill therefore settles 10, and the receipt settles 70 in its own currency, leaving 30.
        // The record shows 10 and its entry shows 70.
        service.manualSettle(rows(row(ar, "10")), rows(asstRow(rec, "100")), param);

        assertUnsettled(ar, "0");
        assertUnsettled(rec, "30");
        DynamicObject record = records("ar_settlerecord")[0];
        assertAmt("10", record.getBigDecimal("settleamt"));
        assertAmt("70", entry(record, "entry", 0).getBigDecimal("settleamt"));

        // self settle across currencies goes through SettleServiceHelper.diffCurrencySettle
        DynamicObject arNeg = fin("ar_finarbill", "-100");
        // ar is reset to 10 unsettled at rate 7 before the second settlement, because the first
        // one used it up.
        ar.set("exchangerate", new BigDecimal("7"));
        entry(ar, "entry", 0).set("e_unsettleamt", new BigDecimal("10"));
        save(ar);
        // This goes through the self helper's cross-currency branch. ar's 10 at rate 7 is 70
        // locally, less than arNeg's 100, so arNeg settles the converted share and is expected to
        // end at -30.
        new ArSelfManualSettleService().manualSettle(rows(row(ar, "10")), rows(asstRow(arNeg, "-100")), param);
        assertUnsettled(arNeg, "-30");
    }

    /** An AR bill whose dimension is the entry field e_project, valued P1. */
    private static DynamicObject arWithProjectDim(String amt) {
        // The dimension is a separate ar_recdimension object whose only entry names e_project. It
        // is attached to the bill before project() sets P1 and saves.
        DynamicObject dim = new DynamicObject("ar_recdimension");
        dim.getDynamicObjectCollection("entry").addNew().set("fieldkey", "e_project");
        save(dim);
        DynamicObject ar = fin("ar_finarbill", amt);
        ar.set("recdimension", dim);
        return project(ar, "P1");
    }

    private static DynamicObject project(DynamicObject bill, String project) {
        // Sets e_project on the first entry and returns the bill as returned by save.
        entry(bill, "entry", 0).set("e_project", project);
        return save(bill);
    }

    @Test
    void onlyByDimensionLeavesOutBillsWithoutDimensionAndPairsEqualValues() {
        DynamicObject arDim = arWithProjectDim("100");
        DynamicObject arPlain = fin("ar_finarbill", "100");
        DynamicObject recOther = project(cas("cas_recbill", "100"), "P2");
        DynamicObject recSame = project(cas("cas_recbill", "100"), "P1");
        ManualSettleParam param = param();
        param.setOnlyByRecDim(true);
        // With only-by-dimension set, the AR bill that has a dimension pairs only with the P1
        // receipt. The bill without a dimension settles with nothing, and the P2 receipt is left
        // untouched.
        service.manualSettle(rows(row(arDim, "100"), row(arPlain, "100")),
                rows(asstRow(recOther, "100"), asstRow(recSame, "100")), param);

        assertUnsettled(arDim, "0");
        assertUnsettled(arPlain, "100");
        assertUnsettled(recOther, "100");
        assertUnsettled(recSame, "0");
    }

    @Test
    void priorityByDimensionSettlesEqualValuesFirstThenTheRest() {
        DynamicObject ar = arWithProjectDim("100");
        DynamicObject recOther = project(cas("cas_recbill", "60"), "P2");
        DynamicObject recSame = project(cas("cas_recbill", "60"), "P1");
        ManualSettleParam param = param();
        param.setPriorityByRecDim(true);
        // With priority by dimension, the P1 receipt's 60 is settled first, even though the P2
        // receipt is listed first. The remaining 40 then comes from the P2 receipt, leaving it at
        // 20.
        service.manualSettle(rows(row(ar, "100")), rows(asstRow(recOther, "60"), asstRow(recSame, "60")), param);

        assertUnsettled(ar, "0");
        assertUnsettled(recSame, "0");
        assertUnsettled(recOther, "20");
    }
}
