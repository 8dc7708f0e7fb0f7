/*
 * Upgrade step that fills the section text (fsectionlang) of every aging-analysis entry from its
 * stored day or year bounds. upgrade reads all headers and records whether each one groups by year
 * (fgroupbasis "1"). It then passes the ids to updateEntryField in batches of at most 2000. Day
 * ranges are built directly, but a year range needs the end year of the entry before it, so later
 * year entries are resolved in a second pass. All work runs in one transaction that is rolled back
 * if any step throws, and the stack trace becomes the upgrade log.
 */
package kd.fi.ar.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.db.DbMocker;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.tx.TXMocker;

/**
 * @description 账龄分析表升级处理
 */
public class ArAccrualAgingUpgradePlugin implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String dbRoute, String appId, String section, String script) {
        String log = "";
        boolean success = true;
        // Joins or opens a transaction; markRollback below undoes every update written before the
        // failure.
        try (TXHandle txHandle = TXMocker.required()) {
            try {
                upgrade();
            } catch (Exception e) {
                txHandle.markRollback();
                success = false;
                log = ArApHelper.getStackTraceMessage(e);
            }
        }
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(success);
        upgradeResult.setLog(log);
        return upgradeResult;
    }

    /**
     * 账龄分析表升级处理
     */
    private void upgrade() {
        String headSql = "select fid, fgroupbasis from t_ar_accrualaging";
        DataSet agings = DbMocker.queryDataSet("ArAccrualAgingUpgradePlugin", new DBRoute("ar"), headSql);
        Map<Long, Boolean> idAndYearMap = new HashMap<>(8);
        List<Long> agingIds = new ArrayList<>(8);
        for (Row aging : agings) {
            Long id = aging.getLong("fid");
            agingIds.add(id);
            String basis = aging.getString("fgroupbasis");
            // Only the value "1" means year basis; any other value, null included, is treated as
            // day basis.
            idAndYearMap.put(id, "1".equals(basis));
        }
        agings.close();
        if (agingIds.isEmpty()) {
            return;
        }
        List<Long> tempIdList = new ArrayList<>(8);
        for (int i = 0; i < agingIds.size(); i++) {
            tempIdList.add(agingIds.get(i));
            // 2000条为上限，批量查询
            if (tempIdList.size() >= 2000 || i == agingIds.size() - 1) {
                updateEntryField(tempIdList, idAndYearMap);
                tempIdList.clear();
            }
        }
    }

    /**
     * 账龄分析表账龄区间信息转换，id相关的数据全部采用Long接收
     *
     * @param agingIds  账龄分析表主键信息
     * @param idAndYearMap 账龄分析表的依据按账龄/依据按年  isYear true/false
     */
    private void updateEntryField(List<Long> agingIds, Map<Long, Boolean> idAndYearMap) {
        // Ids are Long values joined straight into the IN list.
        String entrySql = "select fid, fentryid, fseq, fisdaymore, fstartday, fendday, fendyear from t_ar_accrualagingentry where fid in ("
                + StringUtils.join(agingIds.toArray(), ",") + ");";
        DataSet agingEntries = DbMocker.queryDataSet("ArAccrualAgingUpgradePlugin", new DBRoute("ar"), entrySql);
        List<Object[]> updateParam = new ArrayList<>(8);
        // fid+序号 -> 该序号的截止年
        Map<String, Integer> fidSeqAndEndyearMap = new HashMap<>(8);
        // fid+前一序号 -> 当前序号的entryId
        Map<String, Long> fidLastSeqAndEntryIdMap = new HashMap<>(8);
        // 按年分录的截止年以及isMore信息
        Map<Long, Integer> entryIdAndEndYear = new HashMap<>(8);
        Map<Long, Boolean> entryIdAndMore = new HashMap<>(8);
        for (Row agingEntry : agingEntries) {
            Long id = agingEntry.getLong("fid");
            Long entryId = agingEntry.getLong("fentryid");
            Integer seq = agingEntry.getInteger("fseq");
            Boolean isMore = agingEntry.getBoolean("fisdaymore");
            Integer startDay = agingEntry.getInteger("fstartday");
            Integer endDay = agingEntry.getInteger("fendday");
            Integer endYear = agingEntry.getInteger("fendyear");
            Boolean basisYear = idAndYearMap.get(id);
            String section;
            // Year basis: the first entry starts at year 0, while later entries wait for the
            // second pass because each one starts at the previous entry's end year.
            if (basisYear) {
                entryIdAndEndYear.put(entryId, endYear);
                entryIdAndMore.put(entryId, isMore);
                String idString = String.valueOf(id);
                fidSeqAndEndyearMap.put(idString + seq, endYear);
                // Keys are the header id as text followed by the seq. This map is keyed by the
                // previous seq, so the second pass can find that entry's end year under the same
                // key.
                if (seq != 1) {
                    fidLastSeqAndEntryIdMap.put(idString + (seq - 1), entryId);
                    continue;
                }
                section = "0-" + endYear;
            } else if (isMore) {
                section = "≥" + startDay;
            } else {
                // Day basis: startDay 0 and endDay 30 give "0-30", and an open-ended entry with
                // startDay 90 gives "≥90".
                section = startDay + "-" + endDay;
            }
            Object[] param = new Object[]{section, entryId};
            updateParam.add(param);
        }
        agingEntries.close();
        if (!fidLastSeqAndEntryIdMap.isEmpty()) {
            for (Map.Entry<String, Long> mapEntry : fidLastSeqAndEntryIdMap.entrySet()) {
                String key = mapEntry.getKey();
                Long value = mapEntry.getValue();
                Integer lastYear = fidSeqAndEndyearMap.get(key);
                Boolean isMore = entryIdAndMore.get(value);
                Integer endYear = entryIdAndEndYear.get(value);
                String section = "";
                // Trace for end years 1 and 2 followed by an open-ended entry. Seq 1 gets "0-1"
                // above. Seq 2 finds last year 1 and gets "1-2". Seq 3 finds last year 2 and gets
                // "≥2".
                if (lastYear == null || lastYear == 0) {
                    // 前一序号无截止年时区间置空
                } else if (isMore != null && isMore) {
                    section = "≥" + lastYear;
                } else if (endYear != null && endYear != 0) {
                    section = lastYear + "-" + endYear;
                }
                // An entry that is not open-ended and has a null or 0 end year also keeps the
                // empty section.
                Object[] param = new Object[]{section, value};
                updateParam.add(param);
            }
        }
        if (!updateParam.isEmpty()) {
            String updateSql = "update t_ar_accrualagingentry set fsectionlang = ? where fentryid = ?";
            // All section texts are written in one batch update keyed by entry id.
            DB.executeBatch(DBRouteConst.AR, updateSql, updateParam);
        }
    }
}
