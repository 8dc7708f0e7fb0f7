/*
 * Tests three upgrade steps that each write one switch row (fid, value true, key, description)
 * into t_ap_stdconfig on route ap. The step is called twice to show that the second call adds no
 * row. All three are run through run(), which calls beforeExecuteSqlWithResult, and rows() reads
 * the table back as sorted text. init() saves a finished-initialisation row for an entity. With
 * ap_init, only the manual-settle step is skipped. With ar_init, all three steps are skipped, and
 * a skipped step reports success with the info text "is not need Upgrade".
 */
package kd.fi.ar.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MenuHiddenParamUpgradePluginTest {

    private static final DBRoute AP = new DBRoute("ap");

    @BeforeEach
    void setUp() {
        DataStore.clear();
        // The SQL table is not covered by DataStore.clear(), so it is emptied here.
        DB.execute(AP, "delete from t_ap_stdconfig");
    }

    private static UpgradeResult run(IUpgradeService step) {
        // Each step gets "ap" and "ar" as its first two arguments and null for the rest.
        return step.beforeExecuteSqlWithResult("ap", "ar", null, null);
    }

    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Sorted by fid so that the list has a fixed order for the string assertions.
        for (Row row : DB.queryDataSet("test", AP, "select fid, fvalue, fkey, fdesc from t_ap_stdconfig order by fid")) {
            rows.add(row.getLong("fid") + "," + row.getString("fvalue") + "," + row.getString("fkey") + "," + row.getString("fdesc"));
        }
        return rows;
    }

    private static void init(String entity) {
        DynamicObject init = new DynamicObject(entity);
        // org 1 with isfinishinit true is the state that makes a step skip its insert.
        init.set("org", 1L);
        init.set("isfinishinit", true);
        SaveServiceHelper.save(new DynamicObject[]{init});
    }

    @Test
    void invoiceStepInsertsItsSwitchOnce() {
        UpgradeResult first = run(new ArInvoiceMenuHiddenParamUpgradePlugin());
        UpgradeResult second = run(new ArInvoiceMenuHiddenParamUpgradePlugin());

        assertTrue(first.isSuccess());
        assertEquals("arInvoiceMenuHiddenParam Upgrade Success!", first.getLog());
        // On the second run, the invoice step reports its success text through getInfo. The
        // manual-settle and bad-debt tests read theirs through getLog.
        assertEquals("arInvoiceMenuHiddenParam Upgrade Success!", second.getInfo());
        // Exactly one row after two runs, so the second run inserted nothing.
        assertEquals("[1934201963293968384,true,isHiddenArInvoice,true隐藏，false显示]", rows().toString());
    }

    @Test
    void manualSettleStepInsertsItsSwitchOnce() {
        run(new ArManualSettleMenuHiddenParamUpgradePlugin());
        UpgradeResult second = run(new ArManualSettleMenuHiddenParamUpgradePlugin());

        assertEquals("newManualSettleEnableParam Upgrade SUCCESS!", second.getLog());
        assertEquals("[1890551997686400000,true,isHiddenManualSettle,true隐藏手工结算，false打开手工结算]", rows().toString());
    }

    @Test
    void newBaddebtStepInsertsItsSwitchOnce() {
        run(new ArNewBaddebtMenuHiddenParamUpgradePlugin());
        UpgradeResult second = run(new ArNewBaddebtMenuHiddenParamUpgradePlugin());

        assertEquals("newBaddebtEnableParam Upgrade SUCCESS!", second.getLog());
        assertEquals("[1832680471356507136,true,isHiddenOldBadDebt,true隐藏旧的坏账，false打开旧的坏账]", rows().toString());
    }

    @Test
    void initialisedLedgersSkipTheInsert() {
        init("ap_init");
        // AP initialised: only the manual-settle step (AR or AP) is skipped.
        assertSkipped(run(new ArManualSettleMenuHiddenParamUpgradePlugin()));
        // With only AP initialised, the bad-debt step still inserts its row.
        run(new ArNewBaddebtMenuHiddenParamUpgradePlugin());
        assertEquals(1, rows().size());

        // Both the SQL table and DataStore are reset, so the ap_init row and the earlier switch
        // row are gone before ar_init is saved.
        DB.execute(AP, "delete from t_ap_stdconfig");
        DataStore.clear();
        init("ar_init");
        assertSkipped(run(new ArInvoiceMenuHiddenParamUpgradePlugin()));
        assertSkipped(run(new ArManualSettleMenuHiddenParamUpgradePlugin()));
        assertSkipped(run(new ArNewBaddebtMenuHiddenParamUpgradePlugin()));
        // With AR initialised, no step wrote a row.
        assertEquals(0, rows().size());
    }

    private static void assertSkipped(UpgradeResult result) {
        assertTrue(result.isSuccess());
        assertEquals("is not need Upgrade", result.getInfo());
    }
}
