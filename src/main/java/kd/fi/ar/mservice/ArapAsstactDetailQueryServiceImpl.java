/*
 * Answers a request map with a receivable and payable report per organisation and statistical
 * dimension: opening balances, detail rows and subtotals, returned as columns, rows, a summary and
 * timing fields. The public entry validates the map and turns it into a FilterInfo. It then stores
 * per-request state in instance fields that every later query step reads. Detail rows come from
 * ap_journal and ar_journal and opening balances from BalanceQuerier. Both are unioned, given one
 * subtotal row per dimension group, optionally filtered, given grand-total rows and sorted. Rows
 * carry sumlevel/rowtype markers (-2/-1 opening balance, 0/0 detail, 1/1 subtotal, 2/2 grand
 * total) that the filters, sort and summary rely on.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.balance.BalJouMapper;
import kd.fi.arapcommon.balance.BalanceQuerier;
import kd.fi.arapcommon.balance.BalanceType;
import kd.fi.arapcommon.helper.BizPartnerHelper;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.report.DefaultCustomSettingParser;
import kd.fi.arapcommon.report.RptCustomSettingParser;
import kd.fi.arapcommon.report.SumParam;
import kd.fi.arapcommon.util.DataSetUtils;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.ARAPSumParam;

/**
 * 应收应付往来核对表-业务伙伴维度明细报表数据查询服务实现。
 */
public class ArapAsstactDetailQueryServiceImpl implements ArapAsstactDetailQueryService {

    private static final Log logger = LogFactory.getLog(ArapAsstactDetailQueryServiceImpl.class);

    /**
     * Timestamp pattern for query_start_time and query_end_time in the result; request dates are
     * parsed with the date-only pattern below.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PARSE_FORMAT = "yyyy-MM-dd";

    // 返回值键名常量
    private static final String RESULT_SUCCESS = "success";
    private static final String RESULT_MESSAGE = "message";
    private static final String RESULT_QUERY_START_TIME = "query_start_time";
    private static final String RESULT_QUERY_END_TIME = "query_end_time";
    private static final String RESULT_COLUMNS = "columns";
    private static final String RESULT_ROWS = "rows";
    private static final String RESULT_SUMMARY = "summary";
    private static final String RESULT_ROW_COUNT = "rowCount";

    // 入参键名常量
    private static final String PARAM_ORG_IDS = "orgIds";
    /**
     * startDate and stopDate must be strings in yyyy-MM-dd; parseDate turns any other text into a
     * parameter error.
     */
    private static final String PARAM_START_DATE = "startDate";
    private static final String PARAM_STOP_DATE = "stopDate";
    private static final String PARAM_DATA_RANGE = "dataRange";
    private static final String PARAM_BIZ_PARTNER_IDS = "bizPartnerIds";
    private static final String PARAM_CURRENCY_IDS = "currencyIds";
    private static final String PARAM_STATISTICAL_DIMENSION = "statisticalDimension";
    private static final String PARAM_NOT_SHOW_ZERO = "notShowZero";
    private static final String PARAM_NOT_SHOW_NULL = "notShowNull";
    private static final String PARAM_SHOW_LOCAL_AMT = "showLocalAmt";
    private static final String PARAM_CONTAINS_PRE = "containsPre";
    private static final String PARAM_NOT_SHOW_BILATERAL_NULL = "notShowBilateralNull";

    /**
     * Amount columns that only the AR side carries; queryDetailData adds them as null fields to
     * the AP dataset, and AP_OTHER plays the same role for the AR dataset, so both sides carry the
     * full set of amount column names.
     */
    private static final String[] AR_OTHER = {
            "receivableamt", "localreceivableamt", "receivedamt",
            "localreceivedamt", "receivedoffset", "localreceivedoffset"};
    private static final String[] AP_OTHER = {
            "payableamt", "localpayableamt", "prepaidamt",
            "localprepaidamt", "payoffset", "localpayoffset"};

    /**
     * Per-request state set by prepareQueryParam and read by every query helper; each call to
     * queryAsstactDetailData overwrites it, so the helpers give meaningful results only after that
     * preparation step has run.
     */
    private RptCustomSettingParser customSettingParser;
    private FilterInfo filterInfo;
    private BalJouMapper mapper;
    private ARAPSumParam param;
    /**
     * balanceDimensions holds balance field names and journalDimensions the journal field that
     * mapper gives for each; both lists must stay index-aligned, because replenishBalance joins
     * the i-th entry of one with the i-th entry of the other.
     */
    private List<String> balanceDimensions;
    private List<String> journalDimensions;

    /**
     * Runs the whole report for one request and never throws. An IllegalArgumentException, which
     * includes NumberFormatException from id parsing and bad dates from parseDate, yields its own
     * message. Any other exception yields its message prefixed with query failed. The steps must
     * run in this order, because prepareQueryParam fills the fields that queryDetailData and the
     * later helpers read.
     */
    @Override
    public Map<String, Object> queryAsstactDetailData(Map<String, Object> requestBody) {
        // Captured before validation so that error results also report when the call began.
        String queryStartTime = formatNow();

        // Only the key set is logged, never the request values; a null body logs the text null and
        // then fails validation.
        logger.info("ArapAsstactDetailQueryServiceImpl.queryAsstactDetailData start, requestBody keys: "
                + (requestBody != null ? requestBody.keySet() : "null"));

        try {
            // 1. 参数校验
            validateParams(requestBody);

            // 2. 构建 ReportQueryParam
            ReportQueryParam reportQueryParam = buildReportQueryParam(requestBody);

            // 3. 初始化查询参数
            prepareQueryParam(reportQueryParam);

            // 提取展示选项
            boolean containsPre = getBoolean(requestBody, PARAM_CONTAINS_PRE, true);
            // These two flags are read again from the raw request with the same defaults as
            // buildReportQueryParam; here they only shape the output columns and summary, while
            // the copy of containspre in filterInfo drives the queries.
            boolean showLocalAmt = getBoolean(requestBody, PARAM_SHOW_LOCAL_AMT, false);

            // 4. 查询明细数据
            DataSet detailData = queryDetailData();

            // 5. 查询期初余额
            DataSet balanceData = queryPeriodBalance(detailData.copy());

            // 6. 合并明细与期初
            DataSet journalBalanceRawData = detailData.union(balanceData);

            // 7. 汇总计算
            DataSet sumData = sum(journalBalanceRawData);
            // Subtotal rows are appended to the raw data, so from here every dimension group holds
            // its opening-balance row, its detail rows and one subtotal row with sumlevel 1.
            journalBalanceRawData = journalBalanceRawData.union(sumData);

            // 8. 过滤零余额
            if (param.isNotShowZero()) {
                // Passing sumData lets the filter judge each group by its subtotal; a group with
                // movements but a closing balance of 0 in both currencies is removed entirely,
                // subtotal included.
                journalBalanceRawData = filterZeroBalanceData(journalBalanceRawData, sumData);
            }

            // 9. 过滤无业务数据
            if (param.isNotShowNull()) {
                // Runs after the zero filter, so its per-group row count only sees groups that
                // survived that step.
                journalBalanceRawData = filterNoBizData(journalBalanceRawData);
            }

            // 10. 层级累计汇总
            DataSet totalSumData = totalSum(journalBalanceRawData);

            // 11. 排序
            List<String> orderByFields = new LinkedList<>();
            // Rows are sorted first by every dimension, descending, so each group's rows stay
            // together; within a group they are ordered by sumlevel and then by ascending bizdate.
            for (String journalDimension : journalDimensions) {
                orderByFields.add(journalDimension + " desc");
            }
            orderByFields.add("sumlevel");
            orderByFields.add("bizdate asc");

            // Grand-total rows join only now, after both filters, so they are never filtered
            // themselves and are computed from the subtotals that survived.
            DataSet finalData = journalBalanceRawData.union(totalSumData)
                    .orderBy(orderByFields.toArray(new String[0]));

            // 12. 转换结果
            List<Map<String, Object>> rows = convertDataSetToRows(finalData, showLocalAmt, containsPre);
            // Columns and summary use the same two flags as the rows, so their keys match the keys
            // written into each row.
            List<String> columns = buildColumns(showLocalAmt, containsPre);
            Map<String, Object> summary = buildSummary(rows, showLocalAmt, containsPre);

            String queryEndTime = formatNow();
            return buildSuccessResult(queryStartTime, queryEndTime, columns, rows, summary);

        } catch (IllegalArgumentException e) {
            // Parameter errors are logged as warnings without a stack trace; any other failure
            // below is logged as an error together with its stack.
            logger.warn("ArapAsstactDetailQueryServiceImpl param error: " + e.getMessage());
            String queryEndTime = formatNow();
            return buildErrorResult(queryStartTime, queryEndTime, e.getMessage());
        } catch (Exception e) {
            logger.error("ArapAsstactDetailQueryServiceImpl error", e);
            String queryEndTime = formatNow();
            return buildErrorResult(queryStartTime, queryEndTime, "query failed: " + e.getMessage());
        }
    }

    // ========== 参数校验与构建 ==========

    private void validateParams(Map<String, Object> requestBody) {
        // Rejects a missing body, a missing or empty required key, an orgIds value that is not a
        // non-empty List, and a dataRange outside the three accepted values; optional keys are not
        // checked here.
        if (requestBody == null) {
            throw new IllegalArgumentException("requestBody is required");
        }
        validateRequired(requestBody, PARAM_ORG_IDS, "orgIds (List<Long>)");
        validateRequired(requestBody, PARAM_START_DATE, "startDate (String, yyyy-MM-dd)");
        validateRequired(requestBody, PARAM_STOP_DATE, "stopDate (String, yyyy-MM-dd)");
        validateRequired(requestBody, PARAM_DATA_RANGE, "dataRange (String)");

        Object orgIdsObj = requestBody.get(PARAM_ORG_IDS);
        // Element types are not checked here; a non-numeric org id fails later in toLong with
        // NumberFormatException, which still lands in the parameter-error branch.
        if (!(orgIdsObj instanceof List) || ((List<?>) orgIdsObj).isEmpty()) {
            throw new IllegalArgumentException("parameter '" + PARAM_ORG_IDS + "' must be a non-empty List");
        }

        // The cast assumes a string; any other type throws ClassCastException, which the caller
        // reports as query failed rather than as a parameter error.
        String dataRange = (String) requestBody.get(PARAM_DATA_RANGE);
        Set<String> validRanges = new HashSet<>(Arrays.asList(
                "finbill",
                "busbill",
                "ALL"));
        // Matching is exact and case-sensitive, so all or Finbill is rejected.
        if (!validRanges.contains(dataRange)) {
            throw new IllegalArgumentException("parameter '" + PARAM_DATA_RANGE
                    + "' must be one of: " + validRanges);
        }
    }

    /**
     * Treats null and the empty string as missing; an empty list or a string of spaces passes,
     * which is why orgIds gets its own list check.
     */
    private void validateRequired(Map<String, Object> map, String key, String desc) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException("parameter '" + key + "' is required (" + desc + ")");
        }
        if (value instanceof String && ((String) value).isEmpty()) {
            throw new IllegalArgumentException("parameter '" + key + "' must not be empty");
        }
    }

    /**
     * Translates request keys into the filter item keys that getSumParam, getJournalFilters,
     * getBalanceType, isContainsPrepaid and the custom setting parser read back, filling defaults
     * for optional flags. Optional id lists become filter items only when present; when absent,
     * getFilterValueAsLongList later returns null and no id lookup is made for that field.
     */
    @SuppressWarnings("unchecked")
    private ReportQueryParam buildReportQueryParam(Map<String, Object> requestBody) {
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filterInfo = new FilterInfo();

        // 必填参数: 组织ID列表
        List<Long> orgIds = toLongList((List<?>) requestBody.get(PARAM_ORG_IDS));
        filterInfo.addFilterItem("orgs", orgIds);

        // 可选: 业务伙伴ID列表
        if (requestBody.get(PARAM_BIZ_PARTNER_IDS) != null) {
            List<Long> bizPartnerIds = toLongList((List<?>) requestBody.get(PARAM_BIZ_PARTNER_IDS));
            filterInfo.addFilterItem("bizpartners", bizPartnerIds);
        }

        // 可选: 币别ID列表
        if (requestBody.get(PARAM_CURRENCY_IDS) != null) {
            List<Long> currencyIds = toLongList((List<?>) requestBody.get(PARAM_CURRENCY_IDS));
            filterInfo.addFilterItem("currencys", currencyIds);
        }

        // 必填参数: 开始日期和结束日期
        Date startDate = parseDate((String) requestBody.get(PARAM_START_DATE));
        Date stopDate = parseDate((String) requestBody.get(PARAM_STOP_DATE));
        // Dates go through DateUtils.getDataFormat with true for the start and false for the stop;
        // getSumParam applies the same call again when it reads them back.
        filterInfo.addFilterItem("startdate",
                DateUtils.getDataFormat(startDate, true));
        filterInfo.addFilterItem("stopdate",
                DateUtils.getDataFormat(stopDate, false));

        // 必填参数: 数据范围 billScope
        filterInfo.addFilterItem("billscope",
                requestBody.get(PARAM_DATA_RANGE));

        // 选填参数: 布尔选项
        filterInfo.addFilterItem("notshowzero",
                getBoolean(requestBody, PARAM_NOT_SHOW_ZERO, false));
        filterInfo.addFilterItem("notshownull",
                getBoolean(requestBody, PARAM_NOT_SHOW_NULL, false));
        // Always false; only the separate notShowZero and notShowNull options come from the
        // request.
        filterInfo.addFilterItem("notshownullandzero", false);
        filterInfo.addFilterItem("showmaincurrency",
                getBoolean(requestBody, PARAM_SHOW_LOCAL_AMT, false));
        // containspre defaults to true, unlike the other flags; isContainsPrepaid reads this item
        // to choose source bill types, selectors, filters and balance types.
        filterInfo.addFilterItem("containspre",
                getBoolean(requestBody, PARAM_CONTAINS_PRE, true));
        filterInfo.addFilterItem("notshowbilateralnull",
                getBoolean(requestBody, PARAM_NOT_SHOW_BILATERAL_NULL, false));

        // 统计维度
        String statisticalDimension = (String) requestBody.get(PARAM_STATISTICAL_DIMENSION);
        // A missing or empty dimension falls back to asstact.
        if (statisticalDimension == null || statisticalDimension.isEmpty()) {
            statisticalDimension = "asstact";
        }
        filterInfo.addFilterItem("statisticaldimension", statisticalDimension);

        queryParam.setFilter(filterInfo);
        return queryParam;
    }

    // ========== 查询逻辑 ==========

    private void prepareQueryParam(ReportQueryParam queryParam) {
        // filterInfo is stored first because later helpers read billscope and containspre from it;
        // the parser, the resolved parameters and the mapper are then built from the same request.
        this.filterInfo = queryParam.getFilter();
        this.customSettingParser = createCustomSettingParser(queryParam);
        this.param = getSumParam(queryParam);
        this.mapper = BalJouMapper.getMapper(true);

        this.balanceDimensions = customSettingParser.getStatisticalDimensions();
        // Each balance dimension maps to exactly one journal field, so position i in both lists
        // names the same dimension.
        this.journalDimensions = balanceDimensions.stream()
                .map(bd -> mapper.getJournalField(bd))
                .collect(Collectors.toList());

        // org is put at the front of both lists so that every grouping, join and sort is per
        // organisation; alignment relies on both lists gaining org together.
        if (!balanceDimensions.contains("org")) {
            balanceDimensions.add(0, "org");
        }
        if (!journalDimensions.contains("org")) {
            journalDimensions.add(0, "org");
        }
    }

    /**
     * Builds the ARAPSumParam by resolving ids into records: orgs from bos_org, partners from
     * bd_bizpartner and currencies from bd_currency, each queried with id in the given list, so
     * ids with no matching record drop out. Partners are turned into customer and supplier keys by
     * BizPartnerHelper, which is called even when no partner ids were given.
     */
    private ARAPSumParam getSumParam(ReportQueryParam queryParam) {
        FilterInfo fInfo = queryParam.getFilter();
        ARAPSumParam sumParam = new ARAPSumParam();
        List<Long> orgIds = getFilterValueAsLongList(fInfo, "orgs");
        DynamicObjectCollection orgs = null;
        if (orgIds != null && !orgIds.isEmpty()) {
            orgs = QueryServiceHelper.query("bos_org", "id",
                    new QFilter[]{new QFilter("id", "in", orgIds)});
            sumParam.setOrgs(orgs);
        }

        List<Long> bizPartnerIds = getFilterValueAsLongList(fInfo, "bizpartners");
        DynamicObjectCollection bizpartnerFilters = null;
        if (bizPartnerIds != null && !bizPartnerIds.isEmpty()) {
            bizpartnerFilters = QueryServiceHelper.query("bd_bizpartner", "id",
                    new QFilter[]{new QFilter("id", "in", bizPartnerIds)});
        }
        sumParam.setCusAndPusPks(BizPartnerHelper.getCusAndSupPksByPartners(bizpartnerFilters));

        List<Long> currencyIds = getFilterValueAsLongList(fInfo, "currencys");
        if (currencyIds != null && !currencyIds.isEmpty()) {
            DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency", "id",
                    new QFilter[]{new QFilter("id", "in", currencyIds)});
            sumParam.setCurrencys(currencys);
        }

        sumParam.setStartDate(DateUtils.getDataFormat(fInfo.getDate("startdate"), true));
        sumParam.setStopDate(DateUtils.getDataFormat(fInfo.getDate("stopdate"), false));
        sumParam.setBillScope(fInfo.getString("billscope"));
        sumParam.setIncludUnAudit(fInfo.getBoolean("includunaudit"));
        sumParam.setNotShowZero(fInfo.getBoolean("notshowzero"));
        sumParam.setNotShowNull(fInfo.getBoolean("notshownull"));
        sumParam.setNotShowNullAndZero(fInfo.getBoolean("notshownullandzero"));
        sumParam.setShowMainCurrency(fInfo.getBoolean("showmaincurrency"));
        return sumParam;
    }

    /**
     * Returns null for an absent or non-list value and otherwise converts each element with
     * toLong, so callers check for null as well as for emptiness.
     */
    private List<Long> getFilterValueAsLongList(FilterInfo filterInfo, String key) {
        Object value = filterInfo.getValue(key);
        if (value == null) {
            return null;
        }
        if (value instanceof List) {
            return toLongList((List<?>) value);
        }
        return null;
    }

    /**
     * Reads AP and AR journal rows with the same filters and side-specific case-expression
     * selectors. It keeps only rows with some nonzero amount, collapses each bill to one row per
     * dimension combination, and unions both sides ordered by billno. The result has the
     * getSelectors layout: zeros in the other side's amounts, and sumlevel and rowtype 0.
     */
    private DataSet queryDetailData() {
        List<QFilter> journalFilters = getJournalFilters();
        DataSet journalsAP = QueryServiceHelper.queryDataSet("commonquery", "ap_journal",
                String.join(",", getJournalSelectors(true)), journalFilters.toArray(new QFilter[0]), null);
        DataSet journalsAR = QueryServiceHelper.queryDataSet("commonquery", "ar_journal",
                String.join(",", getJournalSelectors(false)), journalFilters.toArray(new QFilter[0]), null);
        // Each side gains the other side's amount columns as null fields, giving both datasets the
        // same amount column names before grouping.
        journalsAP = journalsAP.addNullField(AR_OTHER);
        journalsAR = journalsAR.addNullField(AP_OTHER);

        // With local amounts shown, a row is kept when any original or local amount is nonzero, so
        // a row that moved only in local currency still appears. Without prepaid data, rows with
        // biztype recpaysettle or payrecsettle are dropped, and the offset columns are not tested
        // because getJournalSelectors then sets them to 0.
        if (param.isShowMainCurrency()) {
            if (isContainsPrepaid()) {
                journalsAP = journalsAP.filter("payableamt<>0 or payoffset<>0 or offset <> 0 "
                        + "or prepaidamt<>0 or localpayableamt <> 0 or localpayoffset <> 0 "
                        + "or localoffset <> 0 or localprepaidamt <> 0");
            } else {
                journalsAP = journalsAP
                        .filter("(biztype <> 'recpaysettle' and biztype <> 'payrecsettle') and ("
                                + "payableamt<>0 or payoffset<>0 "
                                + "or prepaidamt<>0 or localpayableamt <> 0 "
                                + "or localpayoffset <> 0 or localprepaidamt <> 0)");
            }
            if (isContainsPrepaid()) {
                journalsAR = journalsAR.filter("receivableamt<>0 or receivedoffset<>0 "
                        + "or recoffset <> 0 or receivedamt<>0 "
                        + "or localreceivableamt <> 0 or localreceivedoffset <> 0 "
                        + "or localrecoffset <> 0 or localreceivedamt <> 0");
            } else {
                journalsAR = journalsAR
                        .filter("(biztype <> 'recpaysettle' and biztype <> 'payrecsettle') and ("
                                + "receivableamt<>0 or receivedoffset<>0 "
                                + "or receivedamt<>0 or localreceivableamt <> 0 "
                                + "or localreceivedoffset <> 0 or localreceivedamt <> 0)");
            }
        } else {
            if (isContainsPrepaid()) {
                journalsAP = journalsAP.filter(
                        "payableamt<>0 or payoffset<>0 or offset <> 0 or prepaidamt<>0");
            } else {
                journalsAP = journalsAP
                        .filter("(biztype <> 'recpaysettle' and biztype <> 'payrecsettle') and ("
                                + "payableamt<>0 or payoffset<>0 "
                                + "or prepaidamt<>0)");
            }

            if (isContainsPrepaid()) {
                journalsAR = journalsAR.filter(
                        "receivableamt<>0 or receivedoffset<>0 "
                                + "or recoffset <> 0 or receivedamt<>0");
            } else {
                journalsAR = journalsAR
                        .filter("(biztype <> 'recpaysettle' and biztype <> 'payrecsettle') and ("
                                + "receivableamt<>0 "
                                + "or receivedoffset<>0 or receivedamt<>0)");
            }
        }

        // Grouping by the dimensions plus bill number, status, biztype, date, source type and
        // source id merges several journal lines of one bill into a single row. Example: two lines
        // of one payable bill with payableamt 100 and 50 become one row with 150.
        List<String> groupbyField = new LinkedList<>();
        groupbyField.addAll(journalDimensions);
        groupbyField.add("billno");
        groupbyField.add("billstatus");
        groupbyField.add("biztype");
        groupbyField.add("bizdate");
        groupbyField.add("sourcebilltype");
        groupbyField.add("sourcebillid");
        journalsAP = journalsAP.groupBy(groupbyField.toArray(new String[0]))
                .sum("payoffset").sum("localpayoffset")
                .sum("offset").sum("localoffset")
                .sum("payableamt").sum("localpayableamt")
                .sum("prepaidamt").sum("localprepaidamt").finish();
        // select puts the columns into the getSelectors layout, which is identical for AP and AR
        // so that the union below lines up column by column.
        journalsAP = journalsAP.select(String.join(",", getSelectors(true)));
        journalsAR = journalsAR.groupBy(groupbyField.toArray(new String[0]))
                .sum("receivableamt").sum("localreceivableamt")
                .sum("receivedoffset").sum("localreceivedoffset")
                .sum("recoffset").sum("localrecoffset")
                .sum("receivedamt").sum("localreceivedamt").finish();
        journalsAR = journalsAR.select(String.join(",", getSelectors(false)));
        // Both sides pass through BizPartnerHelper.convertAsstactToBizPartner with the same
        // selector list and the resolved org ids before they are combined.
        journalsAP = BizPartnerHelper.convertAsstactToBizPartner(journalsAP,
                getSelectors(true).toArray(new String[0]),
                DynamicObjectHelper.getLongIds(param.getOrgs()));
        journalsAR = BizPartnerHelper.convertAsstactToBizPartner(journalsAR,
                getSelectors(false).toArray(new String[0]),
                DynamicObjectHelper.getLongIds(param.getOrgs()));
        // Ordered by billno only; the report's final order is applied later in
        // queryAsstactDetailData.
        return journalsAR.union(journalsAP).orderBy(new String[]{"billno"});
    }

    /**
     * Lists the detail-row columns in one fixed order for both sides. The dimensions come first,
     * then the sixteen amount fields with a literal 0 for the other side's amounts, then balance,
     * the bill fields and the markers. Detail rows carry balance 0, sumlevel 0 and rowtype 0, so
     * their effect on the balance appears only in the subtotal computed by sum.
     */
    private List<String> getSelectors(boolean isAP) {
        List<String> selectors = new ArrayList<>(32);
        selectors.addAll(journalDimensions);
        if (isAP) {
            selectors.add("0 receivableamt");
            selectors.add("0 localreceivableamt");
            selectors.add("payoffset");
            selectors.add("localpayoffset");
            selectors.add("offset");
            selectors.add("localoffset");
            selectors.add("0 receivedoffset");
            selectors.add("0 localreceivedoffset");
            selectors.add("0 recoffset");
            selectors.add("0 localrecoffset");
            selectors.add("0 receivedamt");
            selectors.add("0 localreceivedamt");
            selectors.add("payableamt");
            selectors.add("localpayableamt");
            selectors.add("prepaidamt");
            selectors.add("localprepaidamt");
        } else {
            selectors.add("receivableamt");
            selectors.add("localreceivableamt");
            selectors.add("0 payoffset");
            selectors.add("0 localpayoffset");
            selectors.add("0 offset");
            selectors.add("0 localoffset");
            selectors.add("receivedoffset");
            selectors.add("localreceivedoffset");
            selectors.add("recoffset");
            selectors.add("localrecoffset");
            selectors.add("receivedamt");
            selectors.add("localreceivedamt");
            selectors.add("0 payableamt");
            selectors.add("0 localpayableamt");
            selectors.add("0 prepaidamt");
            selectors.add("0 localprepaidamt");
        }
        selectors.add("0 balance");
        selectors.add("0 localbalance");
        selectors.add("billno");
        selectors.add("billstatus");
        selectors.add("biztype");
        selectors.add("bizdate");
        selectors.add("0 sumlevel");
        selectors.add("0 rowtype");
        selectors.add("sourcebilltype");
        selectors.add("sourcebillid");
        return selectors;
    }

    /**
     * Column layout for opening-balance rows. All movement amounts are 0, and balance comes from
     * periodamt, kept as is for AP and negated for AR, so summing both sides gives payable minus
     * receivable. Example: AP periodamt 500 and AR periodamt 200 for one partner give 500 and
     * -200, netting to 300. The markers are sumlevel -2, rowtype -1 and sourcebilltype
     * periodbalance.
     */
    private List<String> getSelectorsBalance(boolean isAp) {
        List<String> selectors = new ArrayList<>(30);
        selectors.addAll(journalDimensions);
        selectors.add("0 receivableamt");
        selectors.add("0 localreceivableamt");
        selectors.add("0 payoffset");
        selectors.add("0 localpayoffset");
        selectors.add("0 offset");
        selectors.add("0 localoffset");
        selectors.add("0 receivedoffset");
        selectors.add("0 localreceivedoffset");
        selectors.add("0 recoffset");
        selectors.add("0 localrecoffset");
        selectors.add("0 receivedamt");
        selectors.add("0 localreceivedamt");
        selectors.add("0 payableamt");
        selectors.add("0 localpayableamt");
        selectors.add("0 prepaidamt");
        selectors.add("0 localprepaidamt");
        if (isAp) {
            selectors.add("periodamt balance");
            selectors.add("localperiodamt localbalance");
        } else {
            selectors.add("-periodamt balance");
            selectors.add("-localperiodamt localbalance");
        }
        selectors.add("'' billno");
        selectors.add("'' billstatus");
        selectors.add("'' biztype");
        selectors.add("null bizdate");
        selectors.add("-2 sumlevel");
        selectors.add("-1 rowtype");
        selectors.add("'periodbalance' sourcebilltype");
        selectors.add("0 billid");

        return selectors;
    }

    /**
     * Builds the select list for ap_journal or ar_journal. It holds the dimension fields, then one
     * case expression per amount that takes a value only for the matching SOURCEBILLTYPE and
     * BIZTYPE and yields 0 otherwise, then the bill fields. The column names it produces are the
     * ones the filters and groupBy in queryDetailData refer to.
     */
    private List<String> getJournalSelectors(boolean isAp) {
        List<String> jDimensions = balanceDimensions.stream()
                .map(bd -> mapper.getJournalField(bd)).collect(Collectors.toList());
        List<String> journalSelectors = new ArrayList<>(10);
        journalSelectors.addAll(jDimensions);
        if (isAp) {
            // A payable comes from payableamt on ap_finapbill rows and from estimatedamt on
            // ap_busbill rows; every other source type contributes 0.
            journalSelectors.add(
                    "case when SOURCEBILLTYPE ='ap_finapbill' then payableamt  " +
                            "when SOURCEBILLTYPE='ap_busbill' then " + "estimatedamt " +
                            "else 0 end as payableamt");
            journalSelectors.add(
                    "case when SOURCEBILLTYPE ='ap_finapbill' then localpayableamt "
                            + "when SOURCEBILLTYPE='ap_busbill' then " + "localestimatedamt " +
                    "else 0 end as localpayableamt");

            if (isContainsPrepaid()) {
                String notCasSettleRelationExp = "BIZTYPE<>'recpaysettle' and BIZTYPE<> 'payrecsettle' and BIZTYPE<>'payself'";
                // Settlement rows whose biztype is outside the excluded ones count as payment
                // offset with the sign flipped: a settlement line with payableamt -300 gives
                // payoffset 300.
                journalSelectors.add("case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and "
                        + notCasSettleRelationExp + " then 0-payableamt else 0 end as payoffset");
                journalSelectors.add("case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and "
                        + notCasSettleRelationExp + " then 0-localpayableamt else 0 end as localpayoffset");

                // Prepaid amounts come only from cas_paybill and ap_paidbill rows, which
                // getJournalFilters admits only when prepaid data is included.
                journalSelectors.add("case when SOURCEBILLTYPE in ('cas_paybill','ap_paidbill') then prepaidamt "
                        + "else 0 end as prepaidamt");
                journalSelectors.add("case when SOURCEBILLTYPE in ('cas_paybill','ap_paidbill') then "
                        + "localprepaidamt else 0 end as localprepaidamt");

                String casSettleRelationExp = "BIZTYPE in('payrecsettle','payself','recpaysettle','arpaysettle','appaysettle','payclearing')";
                // Settlement rows whose biztype is in this list yield offset as the negated
                // prepaidamt; this rule is evaluated independently of the payoffset rule above,
                // which reads payableamt.
                journalSelectors.add("case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') " +
                        "and " + casSettleRelationExp + " then 0-prepaidamt else " + "0 end as offset");
                journalSelectors.add("case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') " +
                        "and " + casSettleRelationExp + " then 0-localprepaidamt " + "else 0 end as localoffset");
            } else {
                // Without prepaid data the payment offset rule stays, while the prepaid and offset
                // columns become the constant 0.
                String notCasSettleRelationExp = "BIZTYPE<>'recpaysettle' and BIZTYPE<> 'payrecsettle' and BIZTYPE<>'payself'";
                journalSelectors.add("case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and (" + notCasSettleRelationExp + ") then 0-payableamt else " + "0 end as payoffset");
                journalSelectors.add("case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and (" + notCasSettleRelationExp + ") then " + "0-localpayableamt "
                        + "else 0 end as localpayoffset");

                journalSelectors.add("0 prepaidamt");
                journalSelectors.add("0 localprepaidamt");
                journalSelectors.add("0 offset");
                journalSelectors.add("0 localoffset");
            }
        } else {
            // The AR side mirrors the AP side. Receivables come from ar_finarbill receivableamt or
            // ar_busbill estimatedamt. Received offsets are the negated receivableamt of
            // settlement rows. recoffset is the negated receivedamt of settlement rows with the
            // listed biztypes.
            journalSelectors.add("case when SOURCEBILLTYPE='ar_finarbill' " + "then receivableamt "
                    + "when SOURCEBILLTYPE='ar_busbill' then " + "estimatedamt else "
                    + "0 end as receivableamt");
            journalSelectors.add("case when SOURCEBILLTYPE='ar_finarbill' "
                    + "then localreceivableamt when SOURCEBILLTYPE='ar_busbill' then "
                    + "localestimatedamt else 0 end as localreceivableamt");
            if (isContainsPrepaid()) {
                // The AR exclusions also drop recself, on top of the biztypes the AP side
                // excludes.
                String notCasSettleRelationExp = "BIZTYPE<>'recpaysettle' and BIZTYPE<> "
                        + "'payrecsettle' and BIZTYPE<>'payself' and BIZTYPE<>'recself'";
                journalSelectors.add("case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') " +
                        "and " + notCasSettleRelationExp + " then 0-receivableamt else 0 end as receivedoffset");
                journalSelectors.add("case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and " + notCasSettleRelationExp + " then 0-localreceivableamt "
                        + "else 0 end as localreceivedoffset");

                String casSettleRelationExp = "BIZTYPE IN ('recsettle','recpaysettle','payrecsettle','recself','baddebtrecovery','aprecsettle','recclearing')";
                journalSelectors.add("case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and "
                        + casSettleRelationExp + " then 0-receivedamt " + "else 0 end as recoffset");
                journalSelectors.add("case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and "
                        + casSettleRelationExp + " then 0-localreceivedamt"
                        + " else 0 end as localrecoffset");
                // Received amounts come only from cas_recbill and ar_receivedbill rows.
                journalSelectors.add("case when SOURCEBILLTYPE in ('cas_recbill','ar_receivedbill') "
                        + "then receivedamt " + "else 0 end as receivedamt");
                journalSelectors.add("case when SOURCEBILLTYPE in ('cas_recbill','ar_receivedbill') " +
                        "then localreceivedamt " + "else 0 end as localreceivedamt");
            } else {
                String notCasSettleRelationExp = "BIZTYPE<>'recpaysettle' and BIZTYPE<> 'payrecsettle' and BIZTYPE<>'recself'";
                journalSelectors
                        .add("case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') "
                                + "and ("+ notCasSettleRelationExp+") then 0-receivableamt "
                                + "else 0 end as receivedoffset");
                journalSelectors
                        .add("case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') " +
                                "and ("+ notCasSettleRelationExp+") then 0-localreceivableamt "
                                + "else 0 end as localreceivedoffset");
                journalSelectors.add("0 receivedamt");
                journalSelectors.add("0 localreceivedamt");
                journalSelectors.add("0 recoffset");
                journalSelectors.add("0 localrecoffset");
            }
        }
        // billstatus is D for cas_paybill rows and C for every other source type.
        journalSelectors.add("case when SOURCEBILLTYPE='cas_paybill' then 'D' else 'C' end as billstatus");
        journalSelectors.add("sourcebilltype");
        journalSelectors.add("sourcebillid");
        journalSelectors.add("biztype");
        journalSelectors.add("billno");
        journalSelectors.add("bizdate");
        return journalSelectors;
    }

    /**
     * Filters shared by both journal queries: org in the resolved ids and bizdate between start
     * and stop inclusive. The partner and currency filters are added only when their lists are
     * non-empty, so an empty list means no restriction rather than no rows.
     */
    private List<QFilter> getCommonFilters() {
        List<QFilter> filters = new ArrayList<>(5);
        QFilter orgFilter = new QFilter("org", "in", DynamicObjectHelper.getLongIds(param.getOrgs()));
        QFilter dateFilter = new QFilter("bizdate", ">=", param.getStartDate())
                .and(new QFilter("bizdate", "<=", param.getStopDate()));
        filters.add(orgFilter);
        filters.add(dateFilter);
        if (!EmptyUtils.isEmpty(param.getCusAndPusPks())) {
            filters.add(new QFilter("asstact", "in", param.getCusAndPusPks()));
        }
        if (!EmptyUtils.isEmpty(param.getCurrencys())) {
            filters.add(new QFilter("currency", "in", DynamicObjectHelper.getLongIds(param.getCurrencys())));
        }
        return filters;
    }

    /**
     * Adds a sourcebilltype filter chosen by billscope: financial bills plus settlement records
     * for finbill, business bills only for busbill, and both for ALL. Any other value throws
     * KDBizException. The custom setting parser's filters are appended last.
     */
    private List<QFilter> getJournalFilters() {
        List<QFilter> filters = getCommonFilters();
        String billScope = filterInfo.getString("billscope");
        List<String> sourceEntityKeys = new ArrayList<>(5);
        if ("finbill".equals(billScope)) {
            sourceEntityKeys.add("ap_finapbill");
            sourceEntityKeys.add("ap_settlerecord");
            sourceEntityKeys.add("ar_settlerecord");
            sourceEntityKeys.add("ar_finarbill");
            sourceEntityKeys.add("ap_settlerecord");
            sourceEntityKeys.add("ap_settlerecord");
        } else if ("busbill".equals(billScope)) {
            sourceEntityKeys.add("ap_busbill");
            sourceEntityKeys.add("ar_busbill");
        } else {
            if (!"ALL".equals(billScope)) {
                throw new KDBizException("Unsupported Report Data Source : " + billScope);
            }
            sourceEntityKeys.add("ap_finapbill");
            sourceEntityKeys.add("ap_settlerecord");
            sourceEntityKeys.add("ar_settlerecord");
            sourceEntityKeys.add("ap_busbill");
            sourceEntityKeys.add("ar_finarbill");
            sourceEntityKeys.add("ap_settlerecord");
            sourceEntityKeys.add("ap_settlerecord");
            sourceEntityKeys.add("ar_busbill");
        }

        // Payment and receipt bills are admitted in every scope when prepaid data is included,
        // which is what lets the prepaidamt, receivedamt and offset expressions pick up values.
        if (isContainsPrepaid()) {
            sourceEntityKeys.add("cas_paybill");
            sourceEntityKeys.add("ap_paidbill");
            sourceEntityKeys.add("cas_recbill");
            sourceEntityKeys.add("ar_receivedbill");
        }
        filters.add(new QFilter("sourcebilltype", "in", sourceEntityKeys));
        filters.addAll(customSettingParser.getCustomFilters());
        return filters;
    }

    /**
     * Reads opening balances from the AP and AR balance types and pads them so that every
     * dimension group with detail rows also has a balance row, even one with 0. Both sides are
     * reduced to the opening-balance layout and unioned. They are then summed per dimension group
     * and sourcebilltype, which merges the AP and AR rows of a group into one.
     */
    private DataSet queryPeriodBalance(DataSet detailData) {
        List<QFilter> balanceCustomFilters = getBalanceCustomFilters();
        BalanceQuerier balanceQuerierAP = createBalanceQuerier(getBalanceType(true));
        BalanceQuerier balanceQuerierAR = createBalanceQuerier(getBalanceType(false));
        List<Long> orgIds = DynamicObjectHelper.getLongIds(param.getOrgs());
        // Balances are requested at the start date, the same date from which the journal filter
        // takes detail rows.
        DataSet balanceDataAP = balanceQuerierAP.queryBalance(orgIds, param.getStartDate(), balanceDimensions, balanceCustomFilters);
        DataSet balanceDataAR = balanceQuerierAR.queryBalance(orgIds, param.getStartDate(), balanceDimensions, balanceCustomFilters);
        // Each side is padded separately against the same detail groups, so after the union a
        // detail group has both an AP and an AR balance row, which the summation below merges.
        balanceDataAP = replenishBalance(balanceDataAP, detailData);
        balanceDataAR = replenishBalance(balanceDataAR, detailData);
        balanceDataAP = BizPartnerHelper.convertAsstactToBizPartner(balanceDataAP, getSelectorsBalance(true).toArray(new String[0]), DynamicObjectHelper.getLongIds(param.getOrgs()));
        balanceDataAR = BizPartnerHelper.convertAsstactToBizPartner(balanceDataAR, getSelectorsBalance(false).toArray(new String[0]), DynamicObjectHelper.getLongIds(param.getOrgs()));
        DataSet unionDs = balanceDataAP.union(balanceDataAR);
        // INIT summation groups by the balance dimensions and sourcebilltype; since every balance
        // row carries sourcebilltype periodbalance, this leaves one opening row per dimension
        // combination.
        SumParam sumParam = new SumParam(SumParam.SumType.INIT);
        sumParam.addGroupByField(balanceDimensions.toArray(new String[0]));
        sumParam.addGroupByField(new String[]{"sourcebilltype"});
        sumParam.addSummaryField(new String[]{"balance", "localbalance",
                "receivableamt", "localreceivableamt",
                "receivedamt", "localreceivedamt",
                "receivedoffset", "localreceivedoffset",
                "recoffset", "localrecoffset",
                "payableamt", "localpayableamt",
                "prepaidamt", "localprepaidamt",
                "payoffset", "localpayoffset",
                "offset", "localoffset"});
        DataSet balanceResult = DataSetUtils.sum(unionDs, sumParam);
        // sumlevel and rowtype are rewritten as the constants -2 and -1, whatever the summation
        // put there, so the sort and the filters can recognise opening rows.
        List<String> balanceResultFields = DataSetUtils.getSelectedFields(balanceResult)
                .stream()
                .map(f -> {
                    if ("sumlevel".equalsIgnoreCase(f)) {
                        return "-2 sumlevel";
                    }
                    if ("rowtype".equalsIgnoreCase(f)) {
                        return "-1 rowtype";
                    }
                    return f;
                })
                .collect(Collectors.toList());
        return balanceResult.select(String.join(",", balanceResultFields));
    }

    /**
     * Picks the BalanceType from billscope and the prepaid flag. For example, AP with finbill and
     * prepaid included gives AP_FIN_PREPAID, and AR with ALL and prepaid excluded gives
     * AR_FIN_BUS. Any other scope throws KDBizException, although validateParams already limits
     * dataRange to the three values.
     */
    private BalanceType getBalanceType(boolean isAp) {
        String billScope = filterInfo.getString("billscope");
        if (isAp) {
            if ("finbill".equals(billScope)) {
                return isContainsPrepaid() ? BalanceType.AP_FIN_PREPAID : BalanceType.AP_FIN;
            } else if ("busbill".equals(billScope)) {
                return isContainsPrepaid() ? BalanceType.AP_BUS_PREPAID : BalanceType.AP_BUS;
            } else if ("ALL".equals(billScope)) {
                return isContainsPrepaid() ? BalanceType.AP_FIN_BUS_PREPAID : BalanceType.AP_FIN_BUS;
            } else {
                throw new KDBizException("Unsupported Report Data Source : " + billScope);
            }
        } else if ("finbill".equals(billScope)) {
            return isContainsPrepaid() ? BalanceType.AR_FIN_RECEIVED : BalanceType.AR_FIN;
        } else if ("busbill".equals(billScope)) {
            return isContainsPrepaid() ? BalanceType.AR_BUS_RECEIVED : BalanceType.AR_BUS;
        } else if ("ALL".equals(billScope)) {
            return isContainsPrepaid() ? BalanceType.AR_FIN_BUS_RECEIVED : BalanceType.AR_FIN_BUS;
        } else {
            throw new KDBizException("Unsupported Report Data Source : " + billScope);
        }
    }

    /**
     * Applies the same currency and partner restrictions and custom filters as the journal query,
     * without org or date conditions, which queryBalance receives as separate arguments.
     */
    private List<QFilter> getBalanceCustomFilters() {
        List<QFilter> filters = new ArrayList<>(10);
        if (!EmptyUtils.isEmpty(param.getCurrencys())) {
            filters.add(new QFilter("currency", "in", DynamicObjectHelper.getLongIds(param.getCurrencys())));
        }
        if (!EmptyUtils.isEmpty(param.getCusAndPusPks())) {
            filters.add(new QFilter("asstact", "in", param.getCusAndPusPks()));
        }

        filters.addAll(customSettingParser.getCustomFilters());
        return filters;
    }

    /**
     * Full-joins the balance rows with the distinct dimension combinations of the detail data, so
     * that every combination from either side yields a row. Balance columns are first renamed with
     * an _alias suffix so they cannot clash with the journal dimension names on the other side of
     * the join.
     */
    private DataSet replenishBalance(DataSet balanceData, DataSet detailData) {
        // Grouping by the journal dimensions with a count yields one row per distinct combination;
        // only the key columns are used afterwards.
        DataSet finish = detailData.groupBy(journalDimensions.toArray(new String[0])).count().finish();
        List<String> selectedFields = DataSetUtils.getSelectedFields(balanceData);
        Map<String, String> balanceFieldAliasMap = new HashMap<>(selectedFields.size());
        List<String> aliasExchangeExp = new ArrayList<>(selectedFields.size());
        for (String f : selectedFields) {
            String alias = f + "_alias";
            balanceFieldAliasMap.put(f, alias);
            aliasExchangeExp.add(f + " " + alias);
        }

        balanceData = balanceData.select(String.join(",", aliasExchangeExp));
        // Position i of balanceDimensions is joined with position i of journalDimensions, which is
        // why both lists must stay aligned.
        JoinDataSet join = balanceData.join(finish, JoinType.FULL);
        for (int i = 0; i < balanceDimensions.size(); i++) {
            join.on(balanceFieldAliasMap.get(balanceDimensions.get(i)), journalDimensions.get(i));
        }

        balanceData = join.select(balanceFieldAliasMap.values().toArray(new String[0]), journalDimensions.toArray(new String[0])).finish();
        List<String> noNullExp = new ArrayList<>(balanceDimensions.size());
        for (int i = 0; i < balanceDimensions.size(); i++) {
            String balanceField = balanceDimensions.get(i);
            // Removing each dimension entry leaves only the non-dimension columns in the map for
            // the null-to-zero step below.
            String balanceAlias = balanceFieldAliasMap.remove(balanceField);
            String journalField = journalDimensions.get(i);
            // A dimension column with a missing balance side takes the journal value and is
            // renamed back to the balance field name. Example: a partner with detail rows but no
            // opening balance gets its org and partner values from the journal side.
            noNullExp.add(String.format("case when %s=null then %s else %s end as %s", balanceAlias, journalField, balanceAlias, balanceField));
        }

        // Every remaining column that came out null, such as the amounts of a combination with no
        // balance, becomes 0.
        balanceFieldAliasMap.forEach((balanceField, balanceAlias) -> noNullExp.add(String.format("case when %s=null then 0 else %s end as %s", balanceAlias, balanceAlias, balanceField)));
        return balanceData.select(String.join(",", noNullExp));
    }

    /**
     * Builds one subtotal row per journal-dimension group by summing all amounts, then turns the
     * summed opening balance into a closing balance; only opening rows add to the summed balance,
     * since detail rows carry 0. Example: balance 100, payableamt 50, prepaidamt 20, payoffset 10,
     * offset 0, receivableamt 30, receivedamt 5 give 100+50-20-10+0-(30-5-0+0) = 95. Subtotals get
     * sumlevel 1, rowtype 1, sourcebilltype sum.
     */
    private DataSet sum(DataSet journalBalanceRawData) {
        SumParam sumParam = new SumParam(SumParam.SumType.SUM);
        sumParam.setGroupByFields(journalDimensions);
        sumParam.addSummaryField(new String[]{"payableamt", "localpayableamt", "prepaidamt", "localprepaidamt", "payoffset", "localpayoffset", "offset", "localoffset", "receivableamt", "receivedamt", "receivedoffset", "recoffset", "localreceivableamt", "localreceivedamt", "localreceivedoffset", "localrecoffset", "balance", "localbalance"});
        DataSet sumData = DataSetUtils.sum(journalBalanceRawData, sumParam);
        List<String> sumDataFields = DataSetUtils.getSelectedFields(sumData).stream().map(f -> {
            if ("sourcebilltype".equalsIgnoreCase(f)) {
                return "'sum' sourcebilltype";
            }
            if ("sumlevel".equalsIgnoreCase(f)) {
                return "1 sumlevel";
            }
            if ("balance".equalsIgnoreCase(f)) {
                return "balance + payableamt-prepaidamt-payoffset+offset-(receivableamt-receivedamt-receivedoffset+recoffset) balance";
            }
            if ("localbalance".equalsIgnoreCase(f)) {
                return "localbalance+localpayableamt-localprepaidamt-localpayoffset+localoffset -(localreceivableamt - localreceivedamt - localreceivedoffset + localrecoffset) localbalance";
            }
            if ("rowtype".equalsIgnoreCase(f)) {
                return "1 rowtype";
            }
            return f;
        }).collect(Collectors.toList());
        return sumData.select(String.join(",", sumDataFields));
    }

    /**
     * Counts rows per journal-dimension group, attaches the count to every row and keeps groups
     * with more than two rows. A group holding only its opening-balance row and its subtotal row
     * counts 2 and is removed whole, so only groups with at least one detail row remain. The added
     * count column is not emitted, since convertDataSetToRows reads named fields only.
     */
    private DataSet filterNoBizData(DataSet journalBalanceRawData) {
        List<String> selectedFields = DataSetUtils.getSelectedFields(journalBalanceRawData);
        DataSet finish = journalBalanceRawData.groupBy(journalDimensions.toArray(new String[0])).count().finish();
        JoinDataSet join = journalBalanceRawData.join(finish);

        for (String jd : journalDimensions) {
            join = join.on(jd, jd);
        }

        journalBalanceRawData = join.select(selectedFields.toArray(new String[0]), new String[]{"count"}).finish();
        return journalBalanceRawData.filter("count > 2 ");
    }

    /**
     * Left-joins every row with its group's subtotal and keeps the row when either closing balance
     * of that group is nonzero. The subtotal values arrive as balance2 and localbalance2 so they
     * do not overwrite each row's own balance; a group whose subtotal is 0 in both currencies
     * disappears entirely.
     */
    private DataSet filterZeroBalanceData(DataSet journalBalanceRawData, DataSet sumData) {
        List<String> selectedFields = DataSetUtils.getSelectedFields(journalBalanceRawData);
        JoinDataSet join = journalBalanceRawData.join(sumData, JoinType.LEFT);

        for (String jd : journalDimensions) {
            join = join.on(jd, jd);
        }

        journalBalanceRawData = join.select(selectedFields.toArray(new String[0]), new String[]{"balance balance2", "localbalance localbalance2"}).finish();
        return journalBalanceRawData.filter("balance2 <> 0 or localbalance2 <> 0");
    }

    /**
     * Sums the subtotal rows (rowtype 1) with TOTAL summation into grand-total rows marked
     * sumlevel 2, rowtype 2 and sourcebilltype totalsum. Only subtotals are used, since they
     * already hold each group's closing balance.
     */
    private DataSet totalSum(DataSet rawDataSet) {
        rawDataSet = rawDataSet.filter("rowtype=1");
        SumParam totalSumParam = new SumParam(SumParam.SumType.TOTAL);
        totalSumParam.addSummaryField(new String[]{"payableamt", "localpayableamt", "prepaidamt", "localprepaidamt", "payoffset", "localpayoffset", "offset", "localoffset", "receivableamt", "receivedamt", "receivedoffset", "recoffset", "localreceivableamt", "localreceivedamt", "localreceivedoffset", "localrecoffset", "balance", "localbalance"});
        DataSet totalSumData = DataSetUtils.sum(rawDataSet, totalSumParam);
        // The field list is taken from the filtered input rather than from the summation output,
        // so grand-total rows keep the same columns and order as the rows they are unioned with.
        List<String> totalSumDataSetFields = DataSetUtils.getSelectedFields(rawDataSet).stream().map(f -> {
            if ("sourcebilltype".equalsIgnoreCase(f)) {
                return "'totalsum' sourcebilltype";
            }
            if ("sumlevel".equalsIgnoreCase(f)) {
                return "2 sumlevel";
            }
            if ("rowtype".equalsIgnoreCase(f)) {
                return "2 rowtype";
            }
            return f;
        }).collect(Collectors.toList());
        return totalSumData.select(String.join(",", totalSumDataSetFields));
    }

    /**
     * Reads containspre from the stored filterInfo, so it can only be called after
     * prepareQueryParam.
     */
    private boolean isContainsPrepaid() {
        return filterInfo.getBoolean("containspre");
    }

    // ========== 结果转换 ==========

    private List<Map<String, Object>> convertDataSetToRows(DataSet resultDs, boolean showLocalAmt, boolean containsPre) {
        // Copies each row into an ordered map with a fixed key set, using defaults for fields the
        // dataset lacks: null for objects, 0 for amounts and markers, and an empty string for
        // text. Only org, asstact and currency are emitted as dimensions; other statistical
        // dimensions are not copied. The dataset is closed in finally, even if reading fails.
        RowMeta rowMeta = resultDs.getRowMeta();
        // Every read is checked against this field set, so a field missing from the dataset yields
        // a default instead of an exception.
        Set<String> availableFields = new HashSet<>(Arrays.asList(rowMeta.getFieldNames()));

        List<Map<String, Object>> rows = new ArrayList<>(128);

        try {
            while (resultDs.hasNext()) {
                Row dataRow = resultDs.next();
                Map<String, Object> outputRow = new LinkedHashMap<>(32);

                // 维度字段
                outputRow.put("org", safeGetObject(dataRow, "org", availableFields));
                outputRow.put("asstact", safeGetObject(dataRow, "asstact", availableFields));
                outputRow.put("currency", safeGetObject(dataRow, "currency", availableFields));

                // 原币字段
                outputRow.put("receivableamt", safeGetBigDecimal(dataRow, "receivableamt", availableFields));
                outputRow.put("receivedoffset", safeGetBigDecimal(dataRow, "receivedoffset", availableFields));
                outputRow.put("recoffset", safeGetBigDecimal(dataRow, "recoffset", availableFields));
                outputRow.put("receivedamt", safeGetBigDecimal(dataRow, "receivedamt", availableFields));
                outputRow.put("payableamt", safeGetBigDecimal(dataRow, "payableamt", availableFields));
                outputRow.put("payoffset", safeGetBigDecimal(dataRow, "payoffset", availableFields));
                outputRow.put("offset", safeGetBigDecimal(dataRow, "offset", availableFields));
                if (containsPre) {
                    outputRow.put("prepaidamt", safeGetBigDecimal(dataRow, "prepaidamt", availableFields));
                }
                outputRow.put("balance", safeGetBigDecimal(dataRow, "balance", availableFields));

                // 本位币字段
                if (showLocalAmt) {
                    // basecurrency is emitted only with local amounts, and the prepaid columns
                    // only when containsPre is set, matching buildColumns.
                    outputRow.put("basecurrency", safeGetObject(dataRow, "basecurrency", availableFields));
                    outputRow.put("localreceivableamt", safeGetBigDecimal(dataRow, "localreceivableamt", availableFields));
                    outputRow.put("localreceivedoffset", safeGetBigDecimal(dataRow, "localreceivedoffset", availableFields));
                    outputRow.put("localrecoffset", safeGetBigDecimal(dataRow, "localrecoffset", availableFields));
                    outputRow.put("localreceivedamt", safeGetBigDecimal(dataRow, "localreceivedamt", availableFields));
                    outputRow.put("localpayableamt", safeGetBigDecimal(dataRow, "localpayableamt", availableFields));
                    outputRow.put("localpayoffset", safeGetBigDecimal(dataRow, "localpayoffset", availableFields));
                    outputRow.put("localoffset", safeGetBigDecimal(dataRow, "localoffset", availableFields));
                    if (containsPre) {
                        outputRow.put("localprepaidamt", safeGetBigDecimal(dataRow, "localprepaidamt", availableFields));
                    }
                    outputRow.put("localbalance", safeGetBigDecimal(dataRow, "localbalance", availableFields));
                }

                // 系统字段
                outputRow.put("billno", safeGetString(dataRow, "billno", availableFields));
                outputRow.put("billstatus", safeGetString(dataRow, "billstatus", availableFields));
                outputRow.put("biztype", safeGetString(dataRow, "biztype", availableFields));
                // bizdate is emitted as the toString of the stored value, or as an empty string
                // for rows whose bizdate is null, such as opening-balance rows.
                outputRow.put("bizdate", safeGetString(dataRow, "bizdate", availableFields));
                outputRow.put("sourcebilltype", safeGetString(dataRow, "sourcebilltype", availableFields));
                outputRow.put("sourcebillid", safeGetObject(dataRow, "sourcebillid", availableFields));
                outputRow.put("sumlevel", safeGetInt(dataRow, "sumlevel", availableFields));
                outputRow.put("rowtype", safeGetInt(dataRow, "rowtype", availableFields));

                rows.add(outputRow);
            }
        } finally {
            resultDs.close();
        }

        return rows;
    }

    /**
     * Returns the column names in the same order and under the same flags as the keys that
     * convertDataSetToRows writes into each row.
     */
    private List<String> buildColumns(boolean showLocalAmt, boolean containsPre) {
        List<String> columns = new ArrayList<>(40);
        columns.add("org");
        columns.add("asstact");
        columns.add("currency");
        columns.add("receivableamt");
        columns.add("receivedoffset");
        columns.add("recoffset");
        columns.add("receivedamt");
        columns.add("payableamt");
        columns.add("payoffset");
        columns.add("offset");
        if (containsPre) {
            columns.add("prepaidamt");
        }
        columns.add("balance");

        if (showLocalAmt) {
            columns.add("basecurrency");
            columns.add("localreceivableamt");
            columns.add("localreceivedoffset");
            columns.add("localrecoffset");
            columns.add("localreceivedamt");
            columns.add("localpayableamt");
            columns.add("localpayoffset");
            columns.add("localoffset");
            if (containsPre) {
                columns.add("localprepaidamt");
            }
            columns.add("localbalance");
        }

        // 系统字段
        columns.add("billno");
        columns.add("billstatus");
        columns.add("biztype");
        columns.add("bizdate");
        columns.add("sourcebilltype");
        columns.add("sourcebillid");
        columns.add("sumlevel");
        columns.add("rowtype");

        return columns;
    }

    /**
     * Seeds a zero for every amount key the rows carry, then adds up only the subtotal rows
     * (sumlevel 1). Opening, detail and grand-total rows are skipped, so no group is counted
     * twice. Example: subtotals with balance 95 and -40 give a summary balance of 55.
     */
    private Map<String, Object> buildSummary(List<Map<String, Object>> rows, boolean showLocalAmt, boolean containsPre) {
        Map<String, Object> summary = new LinkedHashMap<>(24);

        BigDecimal zero = BigDecimal.ZERO;
        summary.put("receivableamt", zero);
        summary.put("receivedoffset", zero);
        summary.put("recoffset", zero);
        summary.put("receivedamt", zero);
        summary.put("payableamt", zero);
        summary.put("payoffset", zero);
        summary.put("offset", zero);
        if (containsPre) {
            summary.put("prepaidamt", zero);
        }
        summary.put("balance", zero);

        if (showLocalAmt) {
            summary.put("localreceivableamt", zero);
            summary.put("localreceivedoffset", zero);
            summary.put("localrecoffset", zero);
            summary.put("localreceivedamt", zero);
            summary.put("localpayableamt", zero);
            summary.put("localpayoffset", zero);
            summary.put("localoffset", zero);
            if (containsPre) {
                summary.put("localprepaidamt", zero);
            }
            summary.put("localbalance", zero);
        }

        // 仅累加 sumlevel 为 1 的小计行
        for (Map<String, Object> row : rows) {
            Object sl = row.get("sumlevel");
            // sumlevel was stored as an int by safeGetInt, so parsing its text succeeds for every
            // row built by convertDataSetToRows.
            if (sl != null && Integer.parseInt(sl.toString()) == 1) {
                addBigDecimal(summary, "receivableamt", row);
                addBigDecimal(summary, "receivedoffset", row);
                addBigDecimal(summary, "recoffset", row);
                addBigDecimal(summary, "receivedamt", row);
                addBigDecimal(summary, "payableamt", row);
                addBigDecimal(summary, "payoffset", row);
                addBigDecimal(summary, "offset", row);
                if (containsPre) {
                    addBigDecimal(summary, "prepaidamt", row);
                }
                addBigDecimal(summary, "balance", row);

                if (showLocalAmt) {
                    addBigDecimal(summary, "localreceivableamt", row);
                    addBigDecimal(summary, "localreceivedoffset", row);
                    addBigDecimal(summary, "localrecoffset", row);
                    addBigDecimal(summary, "localreceivedamt", row);
                    addBigDecimal(summary, "localpayableamt", row);
                    addBigDecimal(summary, "localpayoffset", row);
                    addBigDecimal(summary, "localoffset", row);
                    if (containsPre) {
                        addBigDecimal(summary, "localprepaidamt", row);
                    }
                    addBigDecimal(summary, "localbalance", row);
                }
            }
        }

        return summary;
    }

    /**
     * Returns the result map in a fixed key order. message is null on success, and rowCount equals
     * the number of rows, counting opening, subtotal and grand-total rows.
     */
    private Map<String, Object> buildSuccessResult(String queryStartTime, String queryEndTime,
                                                   List<String> columns, List<Map<String, Object>> rows,
                                                   Map<String, Object> summary) {
        Map<String, Object> result = new LinkedHashMap<>(8);
        result.put(RESULT_SUCCESS, true);
        result.put(RESULT_MESSAGE, null);
        result.put(RESULT_QUERY_START_TIME, queryStartTime);
        result.put(RESULT_QUERY_END_TIME, queryEndTime);
        result.put(RESULT_COLUMNS, columns);
        result.put(RESULT_ROWS, rows);
        result.put(RESULT_SUMMARY, summary);
        result.put(RESULT_ROW_COUNT, rows.size());

        logger.info("ArapAsstactDetailQueryServiceImpl.queryAsstactDetailData success, rowCount=" + rows.size());
        return result;
    }

    /**
     * Uses the same keys as a successful result, with empty columns, rows and summary and rowCount
     * 0, so callers read one shape in both cases.
     */
    private Map<String, Object> buildErrorResult(String queryStartTime, String queryEndTime, String message) {
        Map<String, Object> result = new LinkedHashMap<>(8);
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

    // ========== 工具方法 ==========

    protected RptCustomSettingParser createCustomSettingParser(ReportQueryParam reportQueryParam) {
        // Protected factory, so a subclass can supply its own parser; the parser provides the
        // statistical dimensions and the custom filters used by both the journal and the balance
        // queries.
        return new DefaultCustomSettingParser(reportQueryParam);
    }

    /**
     * Protected factory called once per side in queryPeriodBalance, with the type chosen by
     * getBalanceType.
     */
    protected BalanceQuerier createBalanceQuerier(BalanceType balanceType) {
        return new BalanceQuerier(balanceType);
    }

    /**
     * Returns 0 for a missing field, a null value or a read error. Otherwise it drops trailing
     * zeros but never returns a negative scale. Example: 1200.00 strips to 1.2E+3 with scale -1,
     * and setScale(0) turns it back into 1200, while 12.50 becomes 12.5.
     */
    private BigDecimal safeGetBigDecimal(Row row, String fieldName, Set<String> availableFields) {
        if (!availableFields.contains(fieldName)) {
            return BigDecimal.ZERO;
        }
        try {
            BigDecimal val = row.getBigDecimal(fieldName);
            if (val == null) {
                return BigDecimal.ZERO;
            }
            val = val.stripTrailingZeros();
            // UNNECESSARY cannot throw here, because raising the scale to 0 only adds digits and
            // never rounds.
            if (val.scale() < 0) {
                val = val.setScale(0, RoundingMode.UNNECESSARY);
            }
            return val;
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Returns null for a missing field or a read error.
     */
    private Object safeGetObject(Row row, String fieldName, Set<String> availableFields) {
        if (!availableFields.contains(fieldName)) {
            return null;
        }
        try {
            return row.get(fieldName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the empty string for a missing field, a null value or a read error.
     */
    private String safeGetString(Row row, String fieldName, Set<String> availableFields) {
        if (!availableFields.contains(fieldName)) {
            return "";
        }
        try {
            Object val = row.get(fieldName);
            return val != null ? val.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns 0 for a missing field, a null value, or text that Integer.parseInt rejects, so a
     * value whose text is 1.0 also becomes 0.
     */
    private int safeGetInt(Row row, String fieldName, Set<String> availableFields) {
        if (!availableFields.contains(fieldName)) {
            return 0;
        }
        try {
            Object val = row.get(fieldName);
            if (val == null) {
                return 0;
            }
            return Integer.parseInt(val.toString());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Adds the row's value to the running total only when it is a BigDecimal; the key must already
     * be seeded in summary, because a missing key gives a null current value.
     */
    private void addBigDecimal(Map<String, Object> summary, String key, Map<String, Object> row) {
        BigDecimal current = (BigDecimal) summary.get(key);
        Object addObj = row.get(key);
        if (addObj instanceof BigDecimal) {
            summary.put(key, current.add((BigDecimal) addObj));
        }
    }

    /**
     * Creates a new SimpleDateFormat on every call, since that class keeps mutable parsing state
     * and is not thread-safe.
     */
    private String formatNow() {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    /**
     * Uses the default lenient SimpleDateFormat, which reads a leading date and ignores trailing
     * text; only input with no parsable date, including null, reaches the catch and becomes a
     * parameter error.
     */
    private Date parseDate(String dateStr) {
        try {
            return new SimpleDateFormat(DATE_PARSE_FORMAT).parse(dateStr);
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid date format, expected yyyy-MM-dd: " + dateStr);
        }
    }

    /**
     * A null list becomes an empty list; every element goes through toLong, so one bad element
     * fails the whole list.
     */
    private List<Long> toLongList(List<?> list) {
        if (list == null) {
            return Collections.emptyList();
        }
        List<Long> result = new ArrayList<>(list.size());
        for (Object item : list) {
            result.add(toLong(item));
        }
        return result;
    }

    /**
     * Returns a Long as is, truncates other numbers with longValue (3.9 becomes 3), and parses
     * anything else from its text. A non-numeric string therefore throws NumberFormatException,
     * and a null element throws NullPointerException.
     */
    private Long toLong(Object obj) {
        if (obj instanceof Long) {
            return (Long) obj;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        return Long.parseLong(obj.toString());
    }

    /**
     * Falls back to the default only when the key is absent or null. A non-Boolean value is read
     * with Boolean.parseBoolean, so only text equal to true, ignoring case, gives true; values
     * such as 1 or yes give false.
     */
    private boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        Object val = map.get(key);
        if (val == null) {
            return defaultValue;
        }
        if (val instanceof Boolean) {
            return (Boolean) val;
        }
        return Boolean.parseBoolean(val.toString());
    }
}
