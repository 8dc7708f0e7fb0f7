/*
 * Tests the upgrade step that fills fsectionlang on each t_ar_accrualagingentry row from its
 * header's fgroupbasis. Rows are written straight through DB on route ar and read back by fentryid
 * with sections(). With basis '0', an entry reads "start-end" from its day columns, or "≥start"
 * when fisdaymore is true. With basis '1', each entry starts at the previous entry's fendyear,
 * beginning at 0. The third test feeds 2001 headers so that work spans two batches, and checks
 * that a failure in the second batch leaves every row unfilled and puts the stack trace in the
 * log.
 */
package kd.fi.ar.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.service.upgrade.UpgradeResult;

class ArAccrualAgingUpgradePluginTest {

    private static final DBRoute AR = new DBRoute("ar");

    @BeforeEach
    void setUp() {
        DataStore.clear();
        // The SQL tables are separate from DataStore, so they are emptied here as well.
        DB.execute(AR, "delete from t_ar_accrualagingentry");
        DB.execute(AR, "delete from t_ar_accrualaging");
    }

    /**
     * Null arguments are stored as SQL NULL. For example, fendday is null for an open-ended entry.
     */
    private static void entry(long fid, long entryId, int seq, Boolean more, Integer start, Integer end, Integer endYear) {
        DB.execute(AR, "insert into t_ar_accrualagingentry(fid, fentryid, fseq, fisdaymore, fstartday, fendday, fendyear)"
                + " values (?, ?, ?, ?, ?, ?, ?)", fid, entryId, seq, more, start, end, endYear);
    }

    private static UpgradeResult run() {
        return new ArAccrualAgingUpgradePlugin().afterExecuteSqlWithResult("ar", "ar", null, null);
    }

    private static Map<Long, String> sections() {
        Map<Long, String> sections = new HashMap<>();
        // Every entry row is mapped, so an entry left without a section maps to null rather than
        // being absent.
        for (Row row : DB.queryDataSet("test", AR, "select fentryid, fsectionlang from t_ar_accrualagingentry")) {
            sections.put(row.getLong("fentryid"), row.getString("fsectionlang"));
        }
        return sections;
    }

    @Test
    void dayBasisGivesRangesAndOpenEnd() {
        DB.execute(AR, "insert into t_ar_accrualaging(fid, fgroupbasis) values (1, '0')");
        // Header 1 has a closed range 0 to 30 and an open entry from 90. Header 2 checks that each
        // header is handled independently.
        entry(1, 11, 1, false, 0, 30, null);
        entry(1, 12, 2, true, 90, null, null);
        DB.execute(AR, "insert into t_ar_accrualaging(fid, fgroupbasis) values (2, '0')");
        entry(2, 21, 1, false, 0, 60, null);

        UpgradeResult result = run();

        assertTrue(result.isSuccess());
        // A successful run leaves the log empty.
        assertEquals("", result.getLog());
        Map<Long, String> sections = sections();
        assertEquals("0-30", sections.get(11L));
        assertEquals("≥90", sections.get(12L));
        assertEquals("0-60", sections.get(21L));
    }

    @Test
    void yearBasisStartsEachEntryAtThePreviousEndYear() {
        DB.execute(AR, "insert into t_ar_accrualaging(fid, fgroupbasis) values (5, '1')");
        // End years 1 and 2 are followed by an open entry. The expected sections are 0-1 and 1-2,
        // then ≥2, where 2 is the last fendyear and not the entry's own value.
        entry(5, 51, 1, false, null, null, 1);
        entry(5, 52, 2, false, null, null, 2);
        entry(5, 53, 3, true, null, null, null);

        run();

        Map<Long, String> sections = sections();
        assertEquals("0-1", sections.get(51L));
        assertEquals("1-2", sections.get(52L));
        assertEquals("≥2", sections.get(53L));
    }

    @Test
    void failureRollsBackEarlierBatchesAndLogsTheStackTrace() {
        // 2001 headers: the first batch of 2000 is written, the second fails on a missing fisdaymore.
        List<Object[]> heads = new ArrayList<>();
        List<Object[]> entries = new ArrayList<>();
        for (long id = 1; id <= 2001; id++) {
            heads.add(new Object[]{id, "0"});
            // Entry ids are id*10, so there is one entry per header.
            entries.add(new Object[]{id, id * 10, 1, id == 2001 ? null : Boolean.FALSE, 0, 30});
        }
        DB.executeBatch(AR, "insert into t_ar_accrualaging(fid, fgroupbasis) values (?, ?)", heads);
        DB.executeBatch(AR, "insert into t_ar_accrualagingentry(fid, fentryid, fseq, fisdaymore, fstartday, fendday)"
                + " values (?, ?, ?, ?, ?, ?)", entries);

        UpgradeResult result = run();

        assertFalse(result.isSuccess());
        assertTrue(result.getLog().contains("NullPointerException"), result.getLog());
        Map<Long, String> sections = sections();
        // All 2001 rows are still there, and none has a section. The 2000 written by the first
        // batch were rolled back with the failed one.
        assertEquals(2001, sections.size());
        assertTrue(sections.values().stream().allMatch(s -> s == null));
    }
}
