/*
 * Answers a receivables/payables summary query per counterparty from a plain request map, and
 * returns a map with column names, detail rows, a summary and timing fields. The request is
 * validated, turned into a FilterInfo-based ReportQueryParam, and then into an ARAPSumParam after
 * org, partner and currency records are looked up. The AR and AP helpers each query a DataSet. The
 * two are aligned to one column list, unioned, converted from counterparty to business partner and
 * grouped by the statistical dimensions, with the four shared amount fields computed as AP minus
 * AR. Filters and a sorted total row follow; detail rows are then copied into maps and totalled
 * again in Java, and every exception becomes a success=false result instead of propagating.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BizPartnerHelper;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.report.DefaultCustomSettingParser;
import kd.fi.arapcommon.report.RptCustomSettingParser;
import kd.fi.arapcommon.report.SumParam;
import kd.fi.arapcommon.report.bizpartner.ApSumDataHelper;
import kd.fi.arapcommon.report.bizpartner.ArSumDataHelper;
import kd.fi.arapcommon.util.DataSetUtils;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.ARAPSumParam;

/**
 * 往来户应收应付汇总查询服务实现
 */
public class ArapAsstactSummarizeQueryServiceImpl implements ArapAsstactSummarizeQueryService {

    /**
     * Shared by all instances; used for the start, success and error log lines.
     */
    private static final Log logger = LogFactory.getLog(ArapAsstactSummarizeQueryServiceImpl.class);

    /** 日期时间格式 */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Parse pattern for startDate and stopDate in the request; the returned timestamps use
     * DATE_FORMAT instead.
     */
    private static final String DATE_PARSE_FORMAT = "yyyy-MM-dd";

    /** 返回结果key常量 */
    private static final String RESULT_SUCCESS = "success";
    /**
     * Keys of the returned map; buildSuccessResult and buildErrorResult both write all eight, so
     * callers always see the same key set.
     */
    private static final String RESULT_MESSAGE = "message";
    private static final String RESULT_QUERY_START_TIME = "query_start_time";
    private static final String RESULT_QUERY_END_TIME = "query_end_time";
    private static final String RESULT_COLUMNS = "columns";
    private static final String RESULT_ROWS = "rows";
    private static final String RESULT_SUMMARY = "summary";
    private static final String RESULT_ROW_COUNT = "rowCount";

    /** 入参key常量 */
    private static final String PARAM_ORG_IDS = "orgIds";
    /**
     * Together with orgIds these keys are required by validateParams; the other request keys are
     * optional and fall back to defaults through getBoolean or the statisticalDimension default.
     */
    private static final String PARAM_START_DATE = "startDate";
    private static final String PARAM_STOP_DATE = "stopDate";
    private static final String PARAM_DATA_RANGE = "dataRange";
    //（可选）客商
    private static final String PARAM_BIZ_PARTNER_IDS = "bizPartnerIds";
    //（可选）币别
    private static final String PARAM_CURRENCY_IDS = "currencyIds";

    /** 统计方式，默认asstact */
    private static final String PARAM_STATISTICAL_DIMENSION = "statisticalDimension";

    /** 不显示零值 */
    private static final String PARAM_NOT_SHOW_ZERO = "notShowZero";
    /** 不显示空值 */
    private static final String PARAM_NOT_SHOW_NULL = "notShowNull";
    /** 显示本位币金额 */
    private static final String PARAM_SHOW_LOCAL_AMT = "showLocalAmt";
    /** 包含预收预付 */
    private static final String PARAM_CONTAINS_PRE = "containsPre";
    /** 只显示应收或应付都有金额的往来户 */
    private static final String PARAM_NOT_SHOW_BILATERAL_NULL = "notShowBilateralNull";

    /** 通用金额字段，始终参与合并计算 */
    private static final Set<String> COMMON_AMT_FIELDS = new HashSet<>(Arrays.asList(
            "localbalanceamt", "balanceamt", "localperiodamt", "periodamt"
    ));

    // ==================== 公开接口方法 ====================

    @Override
    public Map<String, Object> queryAsstactSummarizeData(Map<String, Object> requestBody) {
        // Captured before validation so that error results also report a start time.
        String queryStartTime = formatNow();
        
        logger.info("ArapAsstactSummarizeQueryServiceImpl.queryAsstactSummarizeData start, requestBody keys: " 
                + (requestBody != null ? requestBody.keySet() : "null"));

        // The steps must run in this order. validateParams comes first because
        // buildReportQueryParam casts orgIds, the dates and dataRange without checks. Each DataSet
        // step consumes the previous DataSet. Filtering runs before sumlevel and the total row are
        // added, so the total covers only rows that passed the filters.
        try {
            // 1. 参数校验
            validateParams(requestBody);

            // 2. 构建ReportQueryParam
            ReportQueryParam reportQueryParam = buildReportQueryParam(requestBody);

            // 3. 调用 getSumParam 将报表参数转换为 ARAPSumParam
            ARAPSumParam param = getSumParam(reportQueryParam);

            // 4. 获取报表过滤参数
            FilterInfo filterInfo = reportQueryParam.getFilter();

            // 5. 解析入参
            boolean containsPre = getBoolean(requestBody, PARAM_CONTAINS_PRE, true);
            // These defaults (containsPre true, showLocalAmt false) match the ones written into
            // FilterInfo by buildReportQueryParam, so the output columns agree with what the
            // helpers were told.
            boolean showLocalAmt = getBoolean(requestBody, PARAM_SHOW_LOCAL_AMT, false);

            // 6. 创建自定义设置解析器
            RptCustomSettingParser parser = createCustomSettingParser(reportQueryParam);

            // 7. 维度分析参数
            String[] dimensionAlias = organizeDimensionJournalAlias(parser);

            // 8. 通用金额字段（确保 balanceamt/localbalanceamt 始终参与合并计算）
            Set<String> commonAmtField = COMMON_AMT_FIELDS;

            // 9. 创建应收、应付汇总数据Helper
            ArSumDataHelper arHelper = createArSumDataHelper(param, parser, filterInfo, dimensionAlias, commonAmtField);
            // Both helpers get the same param, parser, filter, dimension aliases and common field
            // set, so their DataSets are built consistently before merging.
            ApSumDataHelper apHelper = createApSumDataHelper(param, parser, filterInfo, dimensionAlias, commonAmtField);

            // 10. 查询数据
            DataSet arDataSet = arHelper.query(reportQueryParam);
            // Both queries run on the same ReportQueryParam; each returned DataSet is consumed by
            // mergeArApData.
            DataSet apDataSet = apHelper.query(reportQueryParam);

            // 11. 合并应收应付数据
            DataSet dataSet = mergeArApData(arDataSet, apDataSet, arHelper, apHelper, param, parser, commonAmtField);

            // 12. 过滤零值/空值
            dataSet = applyFilters(dataSet, param, filterInfo, containsPre, showLocalAmt);

            // 13. 处理双边客商过滤
            dataSet = handleNotShowBilateralNull(dataSet, filterInfo, containsPre);

            // 14. 增加求和等级标识字段
            dataSet = dataSet.addField("0", "sumlevel");

            // 15. 获取所有金额字段
            Collection<String> amtFields = mergeCollections(
                    mergeCollections(arHelper.getAmtFields(), apHelper.getAmtFields()), commonAmtField);

            // 16. 计算合计行
            dataSet = calDataSetSum(dataSet, amtFields, parser);

            // 17. 转换为行数据
            List<Map<String, Object>> rows = convertDataSetToRows(dataSet, showLocalAmt, containsPre);

            // 18. 构建列头信息
            List<String> columns = buildColumns(showLocalAmt, containsPre);

            // 19. 计算汇总行
            Map<String, Object> summary = buildSummary(rows, showLocalAmt, containsPre);

            // Taken after all DataSet work, including the row conversion that closes the DataSet.
            String queryEndTime = formatNow();
            return buildSuccessResult(queryStartTime, queryEndTime, columns, rows, summary);

        } catch (IllegalArgumentException e) {
            // Covers validation failures, bad dates from parseDate and NumberFormatException from
            // toLong, which is a subclass. For example, an id "abc" returns the parser's own
            // message without the "query failed" prefix.
            logger.warn("ArapAsstactSummarizeQueryServiceImpl param error: " + e.getMessage());
            String queryEndTime = formatNow();
            return buildErrorResult(queryStartTime, queryEndTime, e.getMessage());
        } catch (Exception e) {
            // Anything else, such as a ClassCastException when startDate is not a String or a
            // failed query, is logged with its stack trace and reported with a "query failed: "
            // prefix.
            logger.error("ArapAsstactSummarizeQueryServiceImpl error", e);
            String queryEndTime = formatNow();
            return buildErrorResult(queryStartTime, queryEndTime, "query failed: " + e.getMessage());
        }
    }

    // ==================== 参数校验 ====================

    /**
     * 校验入参
     */
    private void validateParams(Map<String, Object> requestBody) {
        // Without this check the later map lookups would throw NullPointerException and be
        // reported as a generic failure instead of a parameter error.
        if (requestBody == null) {
            throw new IllegalArgumentException("requestBody is required");
        }

        // orgIds 必填
        validateRequired(requestBody, PARAM_ORG_IDS, "orgIds (List<Long>)");

        // startDate 必填
        validateRequired(requestBody, PARAM_START_DATE, "startDate (String, yyyy-MM-dd)");

        // stopDate 必填
        validateRequired(requestBody, PARAM_STOP_DATE, "stopDate (String, yyyy-MM-dd)");

        // dataRange 必填
        validateRequired(requestBody, PARAM_DATA_RANGE, "dataRange (String)");

        // orgIds 必须为非空列表
        Object orgIdsObj = requestBody.get(PARAM_ORG_IDS);
        // An empty list passes validateRequired, which rejects only null and empty strings, so
        // orgIds needs this extra check; a non-List value such as a single number is rejected here
        // too.
        if (!(orgIdsObj instanceof List) || ((List<?>) orgIdsObj).isEmpty()) {
            throw new IllegalArgumentException("parameter 'orgIds' must be a non-empty List");
        }

        // dataRange 校验
        String dataRange = (String) requestBody.get(PARAM_DATA_RANGE);
        // The match is exact and case-sensitive: "finbill", "busbill" and "ALL" pass, while "all"
        // fails. A non-String dataRange throws ClassCastException in the cast above and ends in
        // the generic error branch.
        Set<String> validRanges = new HashSet<>(Arrays.asList("finbill", "busbill", "ALL"));
        // The message prints the set in HashSet iteration order, which need not match the order
        // written above.
        if (!validRanges.contains(dataRange)) {
            throw new IllegalArgumentException("parameter 'dataRange' must be one of: " + validRanges);
        }
    }

    /**
     * 校验必填参数
     */
    private void validateRequired(Map<String, Object> map, String key, String desc) {
        // A string of only spaces is not empty and passes; any non-String value passes as long as
        // it is not null.
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException("parameter '" + key + "' is required (" + desc + ")");
        }
        if (value instanceof String && ((String) value).isEmpty()) {
            throw new IllegalArgumentException("parameter '" + key + "' must not be empty");
        }
    }

    // ==================== 构建入参 ====================

    /**
     * 构建 ReportQueryParam
     */
    private ReportQueryParam buildReportQueryParam(Map<String, Object> requestBody) {
        // Translates request keys to the filter item names that getSumParam and the helpers read,
        // e.g. orgIds to "orgs", currencyIds to "currencys" and dataRange to "billscope".
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filterInfo = new FilterInfo();

        // 必填：组织
        List<Long> orgIds = toLongList((List<?>) requestBody.get(PARAM_ORG_IDS));
        // Elements go through toLong, so numbers and numeric strings are both accepted; a null
        // element throws NullPointerException.
        filterInfo.addFilterItem("orgs", orgIds);

        // 可选：客商
        if (requestBody.get(PARAM_BIZ_PARTNER_IDS) != null) {
            List<Long> bizPartnerIds = toLongList((List<?>) requestBody.get(PARAM_BIZ_PARTNER_IDS));
            filterInfo.addFilterItem("bizpartners", bizPartnerIds);
        }

        // 可选：币别
        if (requestBody.get(PARAM_CURRENCY_IDS) != null) {
            List<Long> currencyIds = toLongList((List<?>) requestBody.get(PARAM_CURRENCY_IDS));
            filterInfo.addFilterItem("currencys", currencyIds);
        }

        // 日期参数
        Date startDate = parseDate((String) requestBody.get(PARAM_START_DATE));
        Date stopDate = parseDate((String) requestBody.get(PARAM_STOP_DATE));
        // The true and false flags select start-of-range and end-of-range formatting in DateUtils;
        // getSumParam applies the same flags again when it reads the values back.
        filterInfo.addFilterItem("startdate", DateUtils.getDataFormat(startDate, true));
        filterInfo.addFilterItem("stopdate", DateUtils.getDataFormat(stopDate, false));

        // 单据范围
        filterInfo.addFilterItem("billscope", requestBody.get(PARAM_DATA_RANGE));

        // 不显示零值
        filterInfo.addFilterItem("notshowzero", getBoolean(requestBody, PARAM_NOT_SHOW_ZERO, false));

        // 不显示空值
        filterInfo.addFilterItem("notshownull", getBoolean(requestBody, PARAM_NOT_SHOW_NULL, false));

        // 不显示零值与空值（固定为false）
        filterInfo.addFilterItem("notshownullandzero", false);

        // 显示本位币金额
        filterInfo.addFilterItem("showmaincurrency", getBoolean(requestBody, PARAM_SHOW_LOCAL_AMT, false));

        // 列显示 - 包含预收预付
        filterInfo.addFilterItem("containspre", getBoolean(requestBody, PARAM_CONTAINS_PRE, true));

        // 只显示应收或应付都有金额的往来户
        filterInfo.addFilterItem("notshowbilateralnull", getBoolean(requestBody, PARAM_NOT_SHOW_BILATERAL_NULL, false));

        // 统计方式：statisticalDimension，默认asstact
        String statisticalDimension = (String) requestBody.get(PARAM_STATISTICAL_DIMENSION);
        // A null or empty statisticalDimension becomes "asstact"; any other string is passed on
        // unchecked, and a non-String value throws ClassCastException on the cast above.
        if (statisticalDimension == null || statisticalDimension.isEmpty()) {
            statisticalDimension = "asstact";
        }
        filterInfo.addFilterItem("statisticaldimension", statisticalDimension);

        queryParam.setFilter(filterInfo);
        return queryParam;
    }

    // ==================== 转换 ARAPSumParam ====================

    /**
     * 将报表参数转换为 ARAPSumParam
     */
    private ARAPSumParam getSumParam(ReportQueryParam queryParam) {
        // Reads back the FilterInfo built in buildReportQueryParam, so every key name here must
        // match the name written there.
        FilterInfo filterInfo = queryParam.getFilter();
        ARAPSumParam param = new ARAPSumParam();

        // 组织
        List<Long> orgIds = getFilterValueAsLongList(filterInfo, "orgs");
        // Each non-empty id list is resolved through QueryServiceHelper to records that hold only
        // id; ids with no matching record drop out of the collection.
        if (orgIds != null && !orgIds.isEmpty()) {
            DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id",
                    new QFilter[]{new QFilter("id", "in", orgIds)});
            param.setOrgs(orgs);
        }

        // 客商 -> 转换为客户+供应商主键
        List<Long> bizPartnerIds = getFilterValueAsLongList(filterInfo, "bizpartners");
        // Stays null when partner ids are absent or empty, and that null is passed to
        // BizPartnerHelper as is.
        DynamicObjectCollection bizpartnerFilters = null;
        if (bizPartnerIds != null && !bizPartnerIds.isEmpty()) {
            bizpartnerFilters = QueryServiceHelper.query("bd_bizpartner", "id",
                    new QFilter[]{new QFilter("id", "in", bizPartnerIds)});
        }
        param.setCusAndPusPks(BizPartnerHelper.getCusAndSupPksByPartners(bizpartnerFilters));

        // 币别
        List<Long> currencyIds = getFilterValueAsLongList(filterInfo, "currencys");
        // When currencyIds are absent or empty, setCurrencys is not called at all.
        if (currencyIds != null && !currencyIds.isEmpty()) {
            DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency", "id",
                    new QFilter[]{new QFilter("id", "in", currencyIds)});
            param.setCurrencys(currencys);
        }

        // 日期参数
        param.setStartDate(DateUtils.getDataFormat(filterInfo.getDate("startdate"), true));
        param.setStopDate(DateUtils.getDataFormat(filterInfo.getDate("stopdate"), false));

        // 其他参数
        param.setBillScope(filterInfo.getString("billscope"));
        param.setIncludUnAudit(filterInfo.getBoolean("includunaudit"));
        param.setNotShowZero(filterInfo.getBoolean("notshowzero"));
        param.setNotShowNull(filterInfo.getBoolean("notshownull"));
        param.setNotShowNullAndZero(filterInfo.getBoolean("notshownullandzero"));
        param.setShowMainCurrency(filterInfo.getBoolean("showmaincurrency"));

        return param;
    }

    /**
     * 从 FilterInfo 中获取Long值列表
     */
    private List<Long> getFilterValueAsLongList(FilterInfo filterInfo, String key) {
        // Absent keys and non-List values both return null, which callers treat the same as an
        // empty list.
        Object value = filterInfo.getValue(key);
        if (value == null) {
            return null;
        }
        if (value instanceof List) {
            return toLongList((List<?>) value);
        }
        return null;
    }

    // ==================== 维度分析 ====================

    /**
     * 整理维度分析日记账别名数组
     */
    private String[] organizeDimensionJournalAlias(RptCustomSettingParser parser) {
        // Each dimension name gets the character "2" appended by string concatenation, e.g.
        // ["asstact","currency"] becomes ["asstact2","currency2"]; the parser's order is kept.
        List<String> dimensions = parser.getStatisticalDimensions();
        String[] dimensionAlias = new String[dimensions.size()];
        for (int i = 0; i < dimensionAlias.length; i++) {
            dimensionAlias[i] = dimensions.get(i) + 2;
        }
        return dimensionAlias;
    }

    // ==================== 工厂方法 ====================

    /**
     * 创建自定义设置解析器
     */
    protected RptCustomSettingParser createCustomSettingParser(ReportQueryParam reportQueryParam) {
        // Protected so a subclass can supply another parser. The same parser instance feeds the
        // dimension aliases, both helpers, the grouping in mergeArApData and the sort in
        // calDataSetSum.
        return new DefaultCustomSettingParser(reportQueryParam);
    }

    /**
     * 创建 ArSumDataHelper
     */
    protected ArSumDataHelper createArSumDataHelper(ARAPSumParam param, RptCustomSettingParser parser,
                                                     FilterInfo filterInfo, String[] dimensionAlias,
                                                     Set<String> commonAmtField) {
        // Protected factory, so a subclass can return a different helper built from the same
        // arguments.
        return new ArSumDataHelper(param, parser, filterInfo, dimensionAlias, commonAmtField);
    }

    /**
     * 创建 ApSumDataHelper
     */
    protected ApSumDataHelper createApSumDataHelper(ARAPSumParam param, RptCustomSettingParser parser,
                                                     FilterInfo filterInfo, String[] dimensionAlias,
                                                     Set<String> commonAmtField) {
        return new ApSumDataHelper(param, parser, filterInfo, dimensionAlias, commonAmtField);
    }

    /**
     * 合并应收和应付数据
     */
    protected DataSet mergeArApData(DataSet arDataSet, DataSet apDataSet,
                                     ArSumDataHelper arHelper, ApSumDataHelper apHelper,
                                     ARAPSumParam param, RptCustomSettingParser parser,
                                     Set<String> commonAmtField) {

        // 获取应收和应付数据集中各自的字段
        List<String> apFields = Stream.of(apDataSet.getRowMeta().getFields()).map(Field::getName).collect(Collectors.toList());
        // Field names come from each DataSet's RowMeta in column order.
        List<String> arFields = Stream.of(arDataSet.getRowMeta().getFields()).map(Field::getName).collect(Collectors.toList());

        // 使用应收和应付数据集中的所有字段(去重、求合集)
        String[] selects = Stream.concat(apFields.stream(), arFields.stream()).distinct().toArray(String[]::new);
        // union needs identical column lists, so each side selects the full union of names and
        // uses a constant 0 aliased to any column it lacks. Example: AP [asstact, payableamt] and
        // AR [asstact, receivableamt] give selects [asstact, payableamt, receivableamt]; AP
        // selects "asstact,payableamt,0 receivableamt" and AR selects "asstact,0
        // payableamt,receivableamt". AP fields come first, so the column order follows AP.
        String apSelect = Stream.of(selects).map(field -> apFields.contains(field) ? field : "0 " + field).collect(Collectors.joining(","));
        String arSelect = Stream.of(selects).map(field -> arFields.contains(field) ? field : "0 " + field).collect(Collectors.joining(","));

        // 为每个数据集单独设置选择的字段
        apDataSet = apDataSet.select(apSelect);
        // select returns the projected DataSet, so its result must be reassigned before the union.
        arDataSet = arDataSet.select(arSelect);

        // 合并
        DataSet dataSet = apDataSet.union(arDataSet);

        // 往来户转换为客商
        dataSet = BizPartnerHelper.convertAsstactToBizPartner(dataSet, selects, DynamicObjectHelper.getLongIds(param.getOrgs()));

        // Groups by the parser's statistical dimensions as they are, without the "2" suffix built
        // for the helpers.
        GroupbyDataSet groupBy = dataSet.groupBy(parser.getStatisticalDimensions().stream().toArray(String[]::new));

        List<String> arAmtFields = arHelper.getAmtFields();
        List<String> apAmtFields = apHelper.getAmtFields();
        // 合并金额字段
        Collection<String> amtFields = mergeCollections(mergeCollections(arAmtFields, apAmtFields), commonAmtField);
        // The amount fields are the ordered, de-duplicated union of AR fields, AP fields and
        // COMMON_AMT_FIELDS, so a field listed by both helpers is summed only once.
        for (String amtField : amtFields) {
            String sumExp = amtField;
            // 公用字段：应付相应字段减去应收相应字段
            if (commonAmtField.contains(amtField)) {
                String apAmtField = "ap".concat(amtField);
                String arAmtField = "ar".concat(amtField);
                String caseWhen = "(case when %s is null then 0 else %s end)";
                sumExp = String.format(caseWhen, apAmtField, apAmtField).concat(" - ").concat(String.format(caseWhen, arAmtField, arAmtField));
            }
            // Other fields are summed under their own name, so the 0 filled in on one side of the
            // union adds nothing.
            groupBy.sum(sumExp, amtField);
        }
        // finish() produces the grouped DataSet that is returned.
        dataSet = groupBy.finish();

        return dataSet;
    }

    // ==================== 过滤 ====================

    /**
     * 应用零值/空值过滤
     */
    private DataSet applyFilters(DataSet dataSet, ARAPSumParam param, FilterInfo filterInfo,
                                  boolean containsPre, boolean showLocalAmt) {

        // 本位币过滤
        if (param.isShowMainCurrency()) {
            // One filter is chosen from the flag combination. Both notShowZero and notShowNull
            // require a non-zero balance plus some AR or AP movement. notShowNull alone requires
            // any movement, and notShowZero alone requires a non-zero balance. With neither flag,
            // rows whose period and movement amounts are all zero are removed.
            if (param.isNotShowZero() && param.isNotShowNull()) {
                // containsPre adds the prepayment columns (recamt, recsettleamt, prepaidamt,
                // paysettleamt and their local versions) to the conditions; without it those
                // columns are ignored.
                if (containsPre) {
                    // In local-currency mode each test passes when either the original or the
                    // local amount is non-zero, e.g. balanceamt 0 with localbalanceamt 5 still
                    // satisfies the balance part.
                    dataSet = dataSet.filter("(balanceamt <> 0 or localbalanceamt <> 0) and ((receivableamt <> 0 or recamt<> 0 or arsettleamt <> 0 or recsettleamt <> 0 or localreceivableamt <> 0 or localrecamt <> 0 or arlocalsettleamt <> 0 or localrecsettleamt <> 0) or (payableamt <> 0 or prepaidamt<> 0 or apsettleamt <> 0 or paysettleamt <> 0 or localpayableamt <> 0 or localprepaidamt <> 0 or aplocalsettleamt <> 0 or localpaysettleamt <> 0))");
                } else {
                    dataSet = dataSet.filter("(balanceamt <> 0 or localbalanceamt <> 0) and ((receivableamt <> 0 or arsettleamt <> 0 or localreceivableamt <> 0 or arlocalsettleamt <> 0) or (payableamt <> 0 or apsettleamt <> 0 or localpayableamt <> 0 or aplocalsettleamt <> 0))");
                }
            } else if (param.isNotShowNull()) {
                if (containsPre) {
                    dataSet = dataSet.filter("receivableamt <> 0 or recamt<> 0 or arsettleamt <> 0 or recsettleamt <> 0 or payableamt <> 0 or prepaidamt<> 0 or apsettleamt <> 0 or paysettleamt <> 0 or localreceivableamt <> 0 or localrecamt <> 0 or arlocalsettleamt <> 0 or localrecsettleamt <> 0 or localpayableamt <> 0 or localprepaidamt <> 0 or aplocalsettleamt <> 0 or localpaysettleamt <> 0");
                } else {
                    dataSet = dataSet.filter("receivableamt <> 0 or arsettleamt <> 0 or payableamt <> 0 or apsettleamt <> 0 or localreceivableamt <> 0 or arlocalsettleamt <> 0 or localpayableamt <> 0 or aplocalsettleamt <> 0");
                }
            } else if (param.isNotShowZero()) {
                dataSet = dataSet.filter("balanceamt <> 0 or localbalanceamt <> 0");
            } else {
                // balanceamt is ignored in this case, so a row whose only non-zero value is its
                // balance is removed because periodamt and every movement amount are zero.
                if (containsPre) {
                    dataSet = dataSet.filter("periodamt <> 0 or receivableamt <> 0 or recamt<> 0 or arsettleamt <> 0 or recsettleamt <> 0 or payableamt <> 0 or prepaidamt<> 0 or apsettleamt <> 0 or paysettleamt <> 0 or localperiodamt <> 0 or localreceivableamt <> 0 or localrecamt <> 0 or arlocalsettleamt <> 0 or localrecsettleamt <> 0 or localpayableamt <> 0 or localprepaidamt <> 0 or aplocalsettleamt <> 0 or localpaysettleamt <> 0");
                } else {
                    dataSet = dataSet.filter("periodamt <> 0 or receivableamt <> 0 or arsettleamt <> 0 or payableamt <> 0 or apsettleamt <> 0 or localperiodamt <> 0 or localreceivableamt <> 0 or arlocalsettleamt <> 0 or localpayableamt <> 0 or aplocalsettleamt <> 0");
                }
            }
        } else {
            // 原币过滤
            if (param.isNotShowZero() && param.isNotShowNull()) {
                // Original-currency mode uses the same four cases but tests only the
                // original-currency columns.
                if (containsPre) {
                    dataSet = dataSet.filter("balanceamt <> 0 and ((receivableamt <> 0 or recamt<> 0 or arsettleamt <> 0 or recsettleamt <> 0) or (payableamt <> 0 or prepaidamt<> 0 or apsettleamt <> 0 or paysettleamt <> 0))");
                } else {
                    dataSet = dataSet.filter("balanceamt <> 0 and ((receivableamt <> 0 or arsettleamt <> 0) or (payableamt <> 0 or apsettleamt <> 0))");
                }
            } else if (param.isNotShowNull()) {
                if (containsPre) {
                    dataSet = dataSet.filter("receivableamt <> 0 or recamt<> 0 or arsettleamt <> 0 or recsettleamt <> 0 or payableamt <> 0 or prepaidamt<> 0 or apsettleamt <> 0 or paysettleamt <> 0");
                } else {
                    dataSet = dataSet.filter("receivableamt <> 0 or arsettleamt <> 0 or payableamt <> 0 or apsettleamt <> 0");
                }
            } else if (param.isNotShowZero()) {
                dataSet = dataSet.filter("balanceamt <> 0");
            } else {
                if (containsPre) {
                    dataSet = dataSet.filter("periodamt <> 0 or receivableamt <> 0 or recamt<> 0 or arsettleamt <> 0 or recsettleamt <> 0 or payableamt <> 0 or prepaidamt<> 0 or apsettleamt <> 0 or paysettleamt <> 0");
                } else {
                    dataSet = dataSet.filter("periodamt <> 0 or receivableamt <> 0 or arsettleamt <> 0 or payableamt <> 0 or apsettleamt <> 0");
                }
            }
        }

        return dataSet;
    }

    /**
     * 处理双边客商过滤
     */
    private DataSet handleNotShowBilateralNull(DataSet dataSet, FilterInfo filterInfo, boolean containsPre) {
        // Runs after applyFilters and tests only original-currency columns, even when showLocalAmt
        // is on.
        if (filterInfo.getBoolean("notshowbilateralnull")) {
            if (containsPre) {
                // A row passes only with at least one non-zero AR column and at least one non-zero
                // AP column; e.g. receivableamt 50 with every AP column 0 is removed.
                dataSet = dataSet.filter("(receivableamt <> 0 or recamt<> 0 or arsettleamt <> 0 or recsettleamt <> 0) and (payableamt <> 0 or prepaidamt<> 0 or apsettleamt <> 0 or paysettleamt <> 0)");
            } else {
                dataSet = dataSet.filter("(receivableamt <> 0 or arsettleamt <> 0) and (payableamt <> 0 or apsettleamt <> 0)");
            }
        }
        return dataSet;
    }

    // ==================== 计算合计 ====================

    /**
     * 计算 DataSet 合计
     */
    protected DataSet calDataSetSum(DataSet dataSet, Collection<String> summaryFields, RptCustomSettingParser parser) {
        // TOTAL mode; the summary fields are the same merged amount fields used in the grouping.
        SumParam sumParam = new SumParam(SumParam.SumType.TOTAL);
        sumParam.setSummaryFields(new ArrayList<>(summaryFields));
        // 计算总计
        DataSet sumDataSet = DataSetUtils.sum(dataSet, sumParam);
        // The total rows from DataSetUtils.sum are appended to the detail rows. Their sumlevel
        // comes from DataSetUtils, while detail rows carry the "0" added before this call.
        dataSet = dataSet.union(sumDataSet);

        // The sort keys are ordered and de-duplicated: group fields from sumParam, then sumlevel,
        // then the parser's sort fields. A field in more than one list sorts only at its first
        // position.
        LinkedHashSet<String> orderByFields = new LinkedHashSet<>();
        orderByFields.addAll(sumParam.getGroupByFields());
        orderByFields.add("sumlevel");
        orderByFields.addAll(parser.getSortFields());
        dataSet = dataSet.orderBy(orderByFields.toArray(new String[0]));

        return dataSet;
    }

    // ==================== DataSet 转换 ====================

    /**
     * 将 DataSet 转换为行数据
     * <p>
     * 先用 availableFields 检查字段是否存在，不存在的金额字段取 0，其他字段取 null。
     */
    private List<Map<String, Object>> convertDataSetToRows(DataSet resultDs, boolean showLocalAmt, boolean containsPre) {
        RowMeta rowMeta = resultDs.getRowMeta();
        // 提取可用字段名集合，避免访问 RowMeta 中不存在的字段
        Set<String> availableFields = new HashSet<>(Arrays.asList(rowMeta.getFieldNames()));

        List<Map<String, Object>> rows = new ArrayList<>(64);
        // The DataSet is read once and closed in finally even if a read throws, so resultDs must
        // not be used after this method.
        try {
            while (resultDs.hasNext()) {
                Row dataRow = resultDs.next();
                // 只输出明细行（sumlevel=0）
                Object sumlevelObj = safeGetObject(dataRow, "sumlevel", availableFields);
                // Rows whose sumlevel is non-null and not "0" are skipped, so total rows with
                // another sumlevel never reach the output; a row whose sumlevel is null is kept.
                if (sumlevelObj != null && !"0".equals(sumlevelObj.toString())) {
                    continue;
                }
                // The key order here must match buildColumns, and keys must match those
                // initialized in buildSummary. A key summed there without being initialized throws
                // NullPointerException in addBigDecimal.
                Map<String, Object> outputRow = new LinkedHashMap<>(24);
                outputRow.put("asstact", safeGetObject(dataRow, "asstact", availableFields));
                outputRow.put("currency", safeGetObject(dataRow, "currency", availableFields));
                outputRow.put("org", safeGetObject(dataRow, "org", availableFields));

                // 原币金额
                // safeGetBigDecimal 负责处理：字段不存在 → ZERO，值为null → ZERO
                outputRow.put("periodamt", safeGetBigDecimal(dataRow, "periodamt", availableFields));
                outputRow.put("receivableamt", safeGetBigDecimal(dataRow, "receivableamt", availableFields));
                outputRow.put("arsettleamt", safeGetBigDecimal(dataRow, "arsettleamt", availableFields));
                outputRow.put("payableamt", safeGetBigDecimal(dataRow, "payableamt", availableFields));
                outputRow.put("apsettleamt", safeGetBigDecimal(dataRow, "apsettleamt", availableFields));
                outputRow.put("balanceamt", safeGetBigDecimal(dataRow, "balanceamt", availableFields));

                // 预收预付金额
                if (containsPre) {
                    outputRow.put("recamt", safeGetBigDecimal(dataRow, "recamt", availableFields));
                    outputRow.put("recsettleamt", safeGetBigDecimal(dataRow, "recsettleamt", availableFields));
                    outputRow.put("prepaidamt", safeGetBigDecimal(dataRow, "prepaidamt", availableFields));
                    outputRow.put("paysettleamt", safeGetBigDecimal(dataRow, "paysettleamt", availableFields));
                }

                // 本位币金额
                if (showLocalAmt) {
                    // basecurrency is read with safeGetObject, so unlike the amounts it can be
                    // null.
                    outputRow.put("basecurrency", safeGetObject(dataRow, "basecurrency", availableFields));
                    outputRow.put("localperiodamt", safeGetBigDecimal(dataRow, "localperiodamt", availableFields));
                    outputRow.put("localreceivableamt", safeGetBigDecimal(dataRow, "localreceivableamt", availableFields));
                    outputRow.put("arlocalsettleamt", safeGetBigDecimal(dataRow, "arlocalsettleamt", availableFields));
                    outputRow.put("localpayableamt", safeGetBigDecimal(dataRow, "localpayableamt", availableFields));
                    outputRow.put("aplocalsettleamt", safeGetBigDecimal(dataRow, "aplocalsettleamt", availableFields));
                    outputRow.put("localbalanceamt", safeGetBigDecimal(dataRow, "localbalanceamt", availableFields));

                    if (containsPre) {
                        outputRow.put("localrecamt", safeGetBigDecimal(dataRow, "localrecamt", availableFields));
                        outputRow.put("localrecsettleamt", safeGetBigDecimal(dataRow, "localrecsettleamt", availableFields));
                        outputRow.put("localprepaidamt", safeGetBigDecimal(dataRow, "localprepaidamt", availableFields));
                        outputRow.put("localpaysettleamt", safeGetBigDecimal(dataRow, "localpaysettleamt", availableFields));
                    }
                }

                // Copied through unchanged; after the check above it is either null or a value
                // whose string form is "0".
                outputRow.put("sumlevel", safeGetObject(dataRow, "sumlevel", availableFields));
                rows.add(outputRow);
            }
        } finally {
            resultDs.close();
        }
        return rows;
    }

    /**
     * 构建列头信息
     */
    private List<String> buildColumns(boolean showLocalAmt, boolean containsPre) {
        List<String> columns = new ArrayList<>(32);
        columns.add("asstact");
        columns.add("currency");
        columns.add("org");

        // 原币列
        columns.add("periodamt");
        columns.add("receivableamt");
        columns.add("arsettleamt");
        columns.add("payableamt");
        columns.add("apsettleamt");
        columns.add("balanceamt");

        if (containsPre) {
            columns.add("recamt");
            columns.add("recsettleamt");
            columns.add("prepaidamt");
            columns.add("paysettleamt");
        }

        // 本位币列
        if (showLocalAmt) {
            columns.add("basecurrency");
            columns.add("localperiodamt");
            columns.add("localreceivableamt");
            columns.add("arlocalsettleamt");
            columns.add("localpayableamt");
            columns.add("aplocalsettleamt");
            columns.add("localbalanceamt");

            if (containsPre) {
                columns.add("localrecamt");
                columns.add("localrecsettleamt");
                columns.add("localprepaidamt");
                columns.add("localpaysettleamt");
            }
        }

        // Listed last to match its position in each row map.
        columns.add("sumlevel");

        return columns;
    }

    /**
     * 计算汇总行
     */
    private Map<String, Object> buildSummary(List<Map<String, Object>> rows, boolean showLocalAmt, boolean containsPre) {
        // Keys start at ZERO under the same containsPre and showLocalAmt conditions as the row
        // maps, because addBigDecimal expects every summed key to exist here.
        Map<String, Object> summary = new LinkedHashMap<>(24);

        // 初始化汇总值
        summary.put("periodamt", BigDecimal.ZERO);
        summary.put("receivableamt", BigDecimal.ZERO);
        summary.put("arsettleamt", BigDecimal.ZERO);
        summary.put("payableamt", BigDecimal.ZERO);
        summary.put("apsettleamt", BigDecimal.ZERO);
        summary.put("balanceamt", BigDecimal.ZERO);

        if (containsPre) {
            summary.put("recamt", BigDecimal.ZERO);
            summary.put("recsettleamt", BigDecimal.ZERO);
            summary.put("prepaidamt", BigDecimal.ZERO);
            summary.put("paysettleamt", BigDecimal.ZERO);
        }

        if (showLocalAmt) {
            summary.put("localperiodamt", BigDecimal.ZERO);
            summary.put("localreceivableamt", BigDecimal.ZERO);
            summary.put("arlocalsettleamt", BigDecimal.ZERO);
            summary.put("localpayableamt", BigDecimal.ZERO);
            summary.put("aplocalsettleamt", BigDecimal.ZERO);
            summary.put("localbalanceamt", BigDecimal.ZERO);

            if (containsPre) {
                summary.put("localrecamt", BigDecimal.ZERO);
                summary.put("localrecsettleamt", BigDecimal.ZERO);
                summary.put("localprepaidamt", BigDecimal.ZERO);
                summary.put("localpaysettleamt", BigDecimal.ZERO);
            }
        }

        // 逐行累加
        for (Map<String, Object> row : rows) {
            // Sums the output rows in Java, e.g. balanceamt 100 and -30 give 70. Only detail rows
            // count, because the total row from calDataSetSum was skipped during conversion.
            addBigDecimal(summary, "periodamt", row);
            addBigDecimal(summary, "receivableamt", row);
            addBigDecimal(summary, "arsettleamt", row);
            addBigDecimal(summary, "payableamt", row);
            addBigDecimal(summary, "apsettleamt", row);
            addBigDecimal(summary, "balanceamt", row);

            if (containsPre) {
                addBigDecimal(summary, "recamt", row);
                addBigDecimal(summary, "recsettleamt", row);
                addBigDecimal(summary, "prepaidamt", row);
                addBigDecimal(summary, "paysettleamt", row);
            }

            if (showLocalAmt) {
                addBigDecimal(summary, "localperiodamt", row);
                addBigDecimal(summary, "localreceivableamt", row);
                addBigDecimal(summary, "arlocalsettleamt", row);
                addBigDecimal(summary, "localpayableamt", row);
                addBigDecimal(summary, "aplocalsettleamt", row);
                addBigDecimal(summary, "localbalanceamt", row);

                if (containsPre) {
                    addBigDecimal(summary, "localrecamt", row);
                    addBigDecimal(summary, "localrecsettleamt", row);
                    addBigDecimal(summary, "localprepaidamt", row);
                    addBigDecimal(summary, "localpaysettleamt", row);
                }
            }
        }

        return summary;
    }

    // ==================== 结果构建 ====================

    /**
     * 构建成功结果
     */
    private Map<String, Object> buildSuccessResult(String queryStartTime, String queryEndTime,
                                                    List<String> columns, List<Map<String, Object>> rows,
                                                    Map<String, Object> summary) {
        Map<String, Object> result = new LinkedHashMap<>(8);
        // A success result has a null message, and rowCount counts detail rows only.
        result.put(RESULT_SUCCESS, true);
        result.put(RESULT_MESSAGE, null);
        result.put(RESULT_QUERY_START_TIME, queryStartTime);
        result.put(RESULT_QUERY_END_TIME, queryEndTime);
        result.put(RESULT_COLUMNS, columns);
        result.put(RESULT_ROWS, rows);
        result.put(RESULT_SUMMARY, summary);
        result.put(RESULT_ROW_COUNT, rows.size());
        logger.info("ArapAsstactSummarizeQueryServiceImpl.queryAsstactSummarizeData success, rowCount=" + rows.size());
        return result;
    }

    /**
     * 构建错误结果
     */
    private Map<String, Object> buildErrorResult(String queryStartTime, String queryEndTime, String message) {
        Map<String, Object> result = new LinkedHashMap<>(8);
        // Error results keep the same eight keys with empty immutable collections and rowCount 0,
        // so callers can read them without null checks.
        result.put(RESULT_SUCCESS, false);
        result.put(RESULT_MESSAGE, message);
        result.put(RESULT_QUERY_START_TIME, queryStartTime);
        result.put(RESULT_QUERY_END_TIME, queryEndTime);
        result.put(RESULT_COLUMNS, Collections.emptyList());
        result.put(RESULT_ROWS, Collections.emptyList());
        result.put(RESULT_SUMMARY, Collections.emptyMap());
        result.put(RESULT_ROW_COUNT, 0);
        return result;
    }

    // ==================== 工具方法 ====================

    private BigDecimal safeGetBigDecimal(Row row, String fieldName, Set<String> availableFields) {
        // An absent field returns ZERO without touching the row.
        if (!availableFields.contains(fieldName)) {
            return BigDecimal.ZERO;
        }
        try {
            // Any exception from reading or converting the value also becomes ZERO.
            BigDecimal val = row.getBigDecimal(fieldName);
            return val != null ? val : BigDecimal.ZERO;
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    private Object safeGetObject(Row row, String fieldName, Set<String> availableFields) {
        // Same pattern as safeGetBigDecimal, but returns null for an absent or unreadable field.
        if (!availableFields.contains(fieldName)) {
            return null;
        }
        try {
            return row.get(fieldName);
        } catch (Exception e) {
            return null;
        }
    }

    private void addBigDecimal(Map<String, Object> summary, String key, Map<String, Object> row) {
        // current comes from summary and must already be there. A null row value is skipped and
        // leaves the total unchanged; because convertDataSetToRows stores ZERO instead of null,
        // that happens only for keys absent from the row.
        BigDecimal current = (BigDecimal) summary.get(key);
        BigDecimal add = (BigDecimal) row.get(key);
        if (add != null) {
            summary.put(key, current.add(add));
        }
    }

    private String formatNow() {
        // A new SimpleDateFormat per call, since instances hold mutable state and are not meant to
        // be shared across threads.
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    private Date parseDate(String dateStr) {
        try {
            // parse reads from the start of the string and ignores trailing text. The default
            // formatter is lenient, so out-of-range month or day values roll over instead of
            // failing. Only unparseable text or null reaches the catch.
            return new SimpleDateFormat(DATE_PARSE_FORMAT).parse(dateStr);
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid date format, expected yyyy-MM-dd: " + dateStr);
        }
    }

    private List<Long> toLongList(List<?> list) {
        // A null list yields an immutable empty list; the callers pass lists that were already
        // checked as non-null.
        if (list == null) {
            return Collections.emptyList();
        }
        List<Long> result = new ArrayList<>(list.size());
        for (Object item : list) {
            // Elements are converted one by one, and a single bad element fails the whole request.
            result.add(toLong(item));
        }
        return result;
    }

    private Long toLong(Object obj) {
        // A Long is returned as is, and other Number types are narrowed with longValue, so 3.9
        // becomes 3. Anything else goes through its string form: "12" becomes 12, "abc" throws
        // NumberFormatException and a null element throws NullPointerException.
        if (obj instanceof Long) {
            return (Long) obj;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        return Long.parseLong(obj.toString());
    }

    private boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        // A missing or null key returns the default, and Boolean values are used directly. Any
        // other value goes through Boolean.parseBoolean on its string form, so "TRUE" is true and
        // "yes" or 1 are false.
        Object val = map.get(key);
        if (val == null) {
            return defaultValue;
        }
        if (val instanceof Boolean) {
            return (Boolean) val;
        }
        return Boolean.parseBoolean(val.toString());
    }

    /**
     * 合并两个 collection，保持顺序并去重
     */
    private static Collection<String> mergeCollections(Collection<String> c1, Collection<String> c2) {
        // Keeps first-seen order and drops duplicates, e.g. [a, b] and [b, c] give [a, b, c]; the
        // result is a new set and neither input is modified.
        Set<String> result = new LinkedHashSet<>(c1);
        result.addAll(c2);
        return result;
    }
}
