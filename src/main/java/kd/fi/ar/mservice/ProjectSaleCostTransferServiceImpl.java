/*
 * Sums the tax-inclusive confirmed revenue of audited project revenue-confirmation bills
 * (ar_revcfmbill) per WBS or per project, for a set of organizations, up to and including a given
 * date. queryConfirmedPriceTax checks the map parameter, turns the date into an exclusive upper
 * bound and builds the shared base filters. queryAndSumByDimension then adds the dimension filter,
 * groups and sums in the query engine, and fills in zero for ids that had no bills. Every
 * requested id therefore appears in the returned map.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.util.DateUtils;
import kd.fi.arapcommon.consts.BillTypeConsts;

/**
 * @desc 项目销售成本结转实现类.
 */
public class ProjectSaleCostTransferServiceImpl implements ProjectSaleCostTransferService {

    /**
     * 入参组织id
     */
    private static final String PARAM_ORG_IDS = "orgIds";
    /**
     * 入参项目维度id
     */
    private static final String PARAM_PROJECT_IDS = "projectIds";
    /**
     * 入参wbs维度id
     */
    private static final String PARAM_WBS_IDS = "wbsIds";
    /**
     * 入参日期
     */
    private static final String PARAM_DATE = "date";
    /**
     * 单据状态--已审核
     */
    private static final String BILL_STATUS_AUDITED = "C";
    /**
     * 项目维度查询字段
     */
    private static final String ENTRY_PROJECT = "entry.project";
    /**
     * wbs维度查询字段
     */
    private static final String ENTRY_WBS = "entry.wbs";
    /**
     * 确认收入含税amt
     */
    private static final String ENTRY_CFMPRICETAX = "entry.e_cfmpricetax";
    private static final Log log = LogFactory.getLog(ProjectSaleCostTransferServiceImpl.class);


    @Override
    public Map<Long, BigDecimal> queryConfirmedPriceTax(Map<String, Object> param) {
        log.info("传入的参数为 {}", param);
        if (param == null) {
            throw new KDBizException(ResManager.loadKDString("入参不能为空。", "ProjectSaleCostTransferServiceImpl_0", "fi-ar-mservice"));
        }
        // Values are cast straight from the map, so orgIds, projectIds and wbsIds must be Sets of
        // Long and date must be a java.util.Date, or a ClassCastException is raised before any
        // check runs. A non-empty orgIds and a date are both required, and at least one of wbsIds
        // and projectIds must be non-empty.
        Set<Long> orgIds = (Set) param.get(PARAM_ORG_IDS);
        Set<Long> projectIds = (Set) param.get(PARAM_PROJECT_IDS);
        Set<Long> wbsIds = (Set) param.get(PARAM_WBS_IDS);
        Date date = (Date) param.get(PARAM_DATE);
        if (orgIds == null || orgIds.isEmpty() || date == null) {
            throw new KDBizException(ResManager.loadKDString("参数orgIds和date不能同时为空。", "ProjectSaleCostTransferServiceImpl_1", "fi-ar-mservice"));
        }
        boolean wbsEmpty = wbsIds == null || wbsIds.isEmpty();
        boolean projectEmpty = projectIds == null || projectIds.isEmpty();
        if (wbsEmpty && projectEmpty) {
            throw new KDBizException(ResManager.loadKDString("参数wbsIds和projectIds不能同时为空。", "ProjectSaleCostTransferServiceImpl_2", "fi-ar-mservice"));
        }
        // 将业务日期取第二天的零点
        Date dateCeiling = DateUtils.getDataFormat(DateUtils.getNextDay(date, 1), true);

        // The bookdate filter is a strict "<", so a bound at the start of the following day keeps
        // bills booked at any time on the given day; e.g. day D at 15:30 gives a bound of day D+1
        // at 00:00.
        List<QFilter> filters = buildBaseFilters(orgIds, dateCeiling);
        // 优先按wbs维度查询
        if (!wbsEmpty) {
            // When both wbsIds and projectIds are given, only wbsIds is used and projectIds is
            // ignored.
            return queryAndSumByDimension(filters, ENTRY_WBS, wbsIds);
        } else {
            return queryAndSumByDimension(filters, ENTRY_PROJECT, projectIds);
        }
    }

    /**
     * Returns a mutable list with the org, bill type, audited status ("C") and bookdate
     * conditions; queryAndSumByDimension appends its dimension filter to this same list.
     */
    private List<QFilter> buildBaseFilters(Set<Long> orgIds, Date dateCeiling) {
        // 基础过滤条件构建
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("billtype", "=", BillTypeConsts.AR_REVCFM_PROJECT_ID));
        filters.add(new QFilter("billstatus", "=", BILL_STATUS_AUDITED));
        filters.add(new QFilter("bookdate", "<", dateCeiling));
        return filters;
    }

    private Map<Long, BigDecimal> queryAndSumByDimension(List<QFilter> filters, String dimensionField, Set<Long> dimIds) {
        // This changes the caller's list, so a list from buildBaseFilters serves a single query
        // only.
        filters.add(new QFilter(dimensionField, "in", dimIds));
        log.info("查询过滤条件为：{}", filters.toString());
        String selector = dimensionField + " as dim," + ENTRY_CFMPRICETAX + " as cfmpricetax";
        Map<Long, BigDecimal> resultMap = new HashMap<>(dimIds.size());
        // Grouping by "dim" with a sum on "cfmpricetax" yields one row per dimension id, holding
        // the total over all matching entries. The try-with-resources closes the DataSet even if
        // reading fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "ProjectSaleCostTransferServiceImpl.queryConfirmedPriceTax",
                "ar_revcfmbill", selector, filters.toArray(new QFilter[0]), null, -1)
                .groupBy(new String[]{"dim"})
                .sum("cfmpricetax").finish()
        ) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long dimId = row.getLong("dim");
                // Rows grouped under a null or zero dimension id are dropped and never reach the
                // map.
                if (dimId == null || dimId == 0) {
                    continue;
                }
                BigDecimal amt = row.getBigDecimal("cfmpricetax");
                // 实现将amt中的null替换成0
                resultMap.put(dimId, amt == null ? BigDecimal.ZERO : amt);
            }
        }
        StringBuilder info = new StringBuilder();
        info.append(dimensionField).append("：");
        for (Long id : dimIds) {
            // 未查询到的维度id补0并记录
            BigDecimal bigDecimal = resultMap.putIfAbsent(id, BigDecimal.ZERO);
            if (bigDecimal == null) {
                info.append(id).append(",");
            }
        }
        log.info("没有查询到的维度id为：{}", info.toString());
        return resultMap;
    }

}
