/*
 * Tests the upgrade that copies a permission. For each perm_roleperm row that grants the SOURCE
 * item on ar_finarbill or ar_busbill, it adds a row granting 5LRJPR7C5WW4 for the same role and
 * entity. Roles holding another item, or holding SOURCE on an AP entity, get nothing new. The test
 * also checks the fixed success log.
 */
package kd.fi.ar.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ArCalcTaxPermissionUpgradeServiceTest {

    private static final String SOURCE = "47156aff000000ac";

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    private static void grant(String role, String entity, String permItem) {
        DynamicObject perm = new DynamicObject("perm_roleperm");
        perm.set("role", role);
        perm.set("entity", entity);
        perm.set("permitem", permItem);
        SaveServiceHelper.save(new DynamicObject[]{perm});
    }

    @Test
    void grantsCalcTaxOnlyWhereTheSourceItemIsHeld() {
        grant("r1", "ar_finarbill", SOURCE);
        grant("r2", "ar_busbill", SOURCE);
        // r3 holds a different item on an AR entity, and r4 holds SOURCE on ap_finapbill. Both are
        // controls that must not be granted.
        grant("r3", "ar_finarbill", "otheritem");
        grant("r4", "ap_finapbill", SOURCE);

        UpgradeResult result = new ArCalcTaxPermissionUpgradeService().afterExecuteSqlWithResult("ar", "ar", null, null);

        assertTrue(result.isSuccess());
        assertEquals("ArCalcTaxPermissionUpgradeService Upgrade SUCCESS.", result.getLog());
        // A TreeSet sorts the role:entity pairs, so the string comparison does not depend on query
        // order.
        Set<String> granted = new TreeSet<>();
        for (DynamicObject perm : QueryServiceHelper.query("perm_roleperm", "role, entity, permitem", null)) {
            if ("5LRJPR7C5WW4".equals(perm.getString("permitem"))) {
                granted.add(perm.getString("role") + ":" + perm.getString("entity"));
            }
        }
        assertEquals("[r1:ar_finarbill, r2:ar_busbill]", granted.toString());
        // Six rows: the four seeded grants plus the two added ones.
        assertEquals(6, QueryServiceHelper.query("perm_roleperm", "role", null).size());
    }
}
