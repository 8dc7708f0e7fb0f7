/*
 * Tests queryConfirmedPriceTax, which sums the e_cfmpricetax of revenue confirmation bill entries
 * per WBS, or per project when no WBS ids are given, up to a cutoff date. setUp clears the
 * DataStore and seeds one org, one project, two WBS records and five bills. Only bills with status
 * C and the project revenue confirmation bill type are expected to count. Each test builds its
 * parameter map with param and checks the totals by key or checks that a bad map is refused.
 */
package kd.fi.ar.mservice;

import static kd.fi.ar.mservice.ArNextPeriodServiceImplTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.consts.BillTypeConsts;

class ProjectSaleCostTransferServiceImplTest {

    private DynamicObject org;
    private DynamicObject project;
    private DynamicObject wbs1;
    private DynamicObject wbs2;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        org = save("bos_org", "number", "ORG1");
        project = save("bd_project", "number", "P1");
        wbs1 = save("bd_wbs", "number", "W1");
        wbs2 = save("bd_wbs", "number", "W2");
        // Only bills of this bill type, looked up by its id constant, are meant to be summed; the
        // bill on the last line of setUp uses a different type.
        DynamicObject billType = save("bos_billtype", "id", BillTypeConsts.AR_REVCFM_PROJECT_ID);
        // The first two bills sit either side of midnight, so the cutoff test shows whether a bill
        // dated late on the cutoff day counts and one at the next midnight does not.
        revCfm(billType, "C", "2026-03-10 23:59:59", wbs1, "100");
        revCfm(billType, "C", "2026-03-11 00:00:00", wbs1, "1000");
        // One bill with two entries, 30 and 12.5, both on wbs2, which are expected to add to 42.5.
        revCfm(billType, "C", "2026-03-01 08:00:00", wbs2, "30", "12.5");
        // Status B is not expected to count, so these 7 are left out of every total.
        revCfm(billType, "B", "2026-03-01 08:00:00", wbs2, "7");
        revCfm(save("bos_billtype", "number", "OTHER"), "C", "2026-03-01 08:00:00", wbs2, "5");
    }

    /**
     * Each amount becomes one entry on the same bill, and every entry carries the shared project
     * and the given WBS.
     */
    private void revCfm(DynamicObject billType, String status, String bookdate, DynamicObject wbs, String... amounts) {
        DynamicObject bill = new DynamicObject("ar_revcfmbill");
        bill.set("org", org);
        bill.set("billtype", billType);
        bill.set("billstatus", status);
        bill.set("bookdate", java.sql.Timestamp.valueOf(bookdate));
        for (String amount : amounts) {
            DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
            entry.set("project", project);
            entry.set("wbs", wbs);
            entry.set("e_cfmpricetax", new BigDecimal(amount));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * orgIds is always the single seeded org, so tests differ only in the project ids, the WBS ids
     * and the date.
     */
    private Map<String, Object> param(Set<Long> projectIds, Set<Long> wbsIds, Date date) {
        Map<String, Object> param = new HashMap<>();
        param.put("orgIds", Collections.singleton(org.getLong("id")));
        param.put("projectIds", projectIds);
        param.put("wbsIds", wbsIds);
        param.put("date", date);
        return param;
    }

    @Test
    void confirmedPriceTaxPerWbsUpToTheDate() {
        // 42L has no bills, so it checks that a requested id with nothing confirmed still gets a
        // key.
        Set<Long> wbsIds = new HashSet<>(Arrays.asList(wbs1.getLong("id"), wbs2.getLong("id"), 42L));
        Map<Long, BigDecimal> result = new ProjectSaleCostTransferServiceImpl().queryConfirmedPriceTax(
                param(Collections.singleton(project.getLong("id")), wbsIds, java.sql.Timestamp.valueOf("2026-03-10 09:30:00")));

        // With a cutoff of 2026-03-10 09:30, wbs1 gets 100 because the 23:59:59 bill on that day
        // counts but the next-midnight bill does not; wbs2 gets 30 + 12.5 = 42.5; 42L gets zero.
        assertEquals(3, result.size());
        assertEquals(0, new BigDecimal("100").compareTo(result.get(wbs1.getLong("id"))));
        assertEquals(0, new BigDecimal("42.5").compareTo(result.get(wbs2.getLong("id"))));
        assertEquals(BigDecimal.ZERO, result.get(42L));
    }

    @Test
    void projectIdsAreUsedWithoutWbsIds() {
        Map<Long, BigDecimal> result = new ProjectSaleCostTransferServiceImpl().queryConfirmedPriceTax(
                param(Collections.singleton(project.getLong("id")), null, java.sql.Timestamp.valueOf("2026-03-11 00:00:00")));
        // With wbsIds null the total is keyed by project id: 100 + 1000 + 30 + 12.5 = 1142.5,
        // since the cutoff is 2026-03-11 00:00:00 and the status-B and other-type amounts are left
        // out.
        assertEquals(0, new BigDecimal("1142.5").compareTo(result.get(project.getLong("id"))));
    }

    @Test
    void missingOrIncompleteParamIsRefused() {
        ProjectSaleCostTransferServiceImpl service = new ProjectSaleCostTransferServiceImpl();
        Date date = new Date();
        Set<Long> ids = Collections.singleton(1L);
        assertThrows(KDBizException.class, () -> service.queryConfirmedPriceTax(null));
        Map<String, Object> noOrg = param(ids, ids, date);
        noOrg.remove("orgIds");
        assertThrows(KDBizException.class, () -> service.queryConfirmedPriceTax(noOrg));
        assertThrows(KDBizException.class, () -> service.queryConfirmedPriceTax(param(ids, ids, null)));
        // A null project id set together with an empty WBS id set leaves no ids to query, and that
        // is refused as well.
        assertThrows(KDBizException.class, () -> service.queryConfirmedPriceTax(param(null, Collections.emptySet(), date)));
    }
}
