/*
 * Stand-in for the shared AR/AP module's ArSumDataHelper: the AR side of the counterparty summary.
 * Per statistical dimension: the opening balance before the start date (arperiodamt), the period's
 * movements (getAmtFields) and the closing balance (arbalanceamt), all from ar_journal.
 * ApSumDataHelper runs the same steps on ap_journal with its own movements.
 */
package kd.fi.arapcommon.report.bizpartner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.balance.BalanceQuerier;
import kd.fi.arapcommon.balance.BalanceType;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.report.RptCustomSettingParser;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.ARAPSumParam;

public class ArSumDataHelper {

    static final String SETTLE_TYPES = "('ar_settlerecord','ap_settlerecord')";

    /**
     * Each movement: column, local column, journal expression (%1$s is "" or "local"), whether it
     * raises (+) or lowers (-) the balance, and whether it is a receipt/payment (prepaid) movement.
     */
    private static final String[][] AR_MOVEMENTS = {
            {"receivableamt", "localreceivableamt", "case when sourcebilltype = 'ar_finarbill' then %1$sreceivableamt"
                    + " when sourcebilltype = 'ar_busbill' then %1$sestimatedamt else 0 end", "+", ""},
            {"arsettleamt", "arlocalsettleamt", "case when sourcebilltype in " + SETTLE_TYPES
                    + " then 0 - %1$sreceivableamt else 0 end", "-", ""},
            {"recamt", "localrecamt", "case when sourcebilltype in ('cas_recbill','ar_receivedbill')"
                    + " then %1$sreceivedamt else 0 end", "-", "pre"},
            {"recsettleamt", "localrecsettleamt", "case when sourcebilltype in " + SETTLE_TYPES
                    + " then 0 - %1$sreceivedamt else 0 end", "+", "pre"}};

    private final ARAPSumParam param;
    private final RptCustomSettingParser parser;
    private final FilterInfo filterInfo;
    private final Set<String> commonAmtField;
    private final boolean ap;
    private final String[][] movements;

    /**
     * dimensionAlias names the dimensions for a join of balances with movements; this stand-in
     * unions them instead, so it needs no aliases.
     */
    public ArSumDataHelper(ARAPSumParam param, RptCustomSettingParser parser, FilterInfo filterInfo,
                           String[] dimensionAlias, Set<String> commonAmtField) {
        this(param, parser, filterInfo, commonAmtField, false, AR_MOVEMENTS);
    }

    ArSumDataHelper(ARAPSumParam param, RptCustomSettingParser parser, FilterInfo filterInfo,
                    Set<String> commonAmtField, boolean ap, String[][] movements) {
        this.param = param;
        this.parser = parser;
        this.filterInfo = filterInfo;
        this.commonAmtField = commonAmtField;
        this.ap = ap;
        this.movements = movements;
    }

    /** The movement columns, original currency ones first. */
    public List<String> getAmtFields() {
        List<String> fields = new ArrayList<>(movements.length * 2);
        for (String[] m : movements) {
            fields.add(m[0]);
        }
        for (String[] m : movements) {
            fields.add(m[1]);
        }
        return fields;
    }

    /**
     * Columns: the dimensions, periodamt and localperiodamt (opening), the movements, balanceamt and
     * localbalanceamt (closing); the ones in commonAmtField get the prefix ar (ap). Without
     * containspre the receipt/payment movements are 0 and stay out of the balances. The query
     * param carries the same FilterInfo the helper was made with.
     */
    public DataSet query(ReportQueryParam queryParam) {
        boolean pre = filterInfo.getBoolean("containspre");
        BalanceType type = BalanceType.of(ap, param.getBillScope(), pre);
        List<String> dims = parser.getStatisticalDimensions();
        List<Long> orgIds = DynamicObjectHelper.getLongIds(param.getOrgs());
        List<QFilter> filters = new ArrayList<>(parser.getCustomFilters());
        if (!EmptyUtils.isEmpty(param.getCurrencys())) {
            filters.add(new QFilter("currency", "in", DynamicObjectHelper.getLongIds(param.getCurrencys())));
        }
        if (!EmptyUtils.isEmpty(param.getCusAndPusPks())) {
            filters.add(new QFilter("asstact", "in", param.getCusAndPusPks()));
        }
        DataSet opening = new BalanceQuerier(type).queryBalance(orgIds, param.getStartDate(), dims, filters);

        // Opening rows carry 0 movements and period rows 0 opening, so one sum per dimension adds them up.
        List<String> openingSelect = new ArrayList<>(dims);
        List<String> periodSelect = new ArrayList<>(dims);
        openingSelect.add("periodamt");
        openingSelect.add("localperiodamt");
        periodSelect.add("0 periodamt");
        periodSelect.add("0 localperiodamt");
        StringBuilder balance = new StringBuilder("periodamt");
        StringBuilder localBalance = new StringBuilder("localperiodamt");
        for (String[] m : movements) {
            boolean counted = pre || m[4].isEmpty();
            openingSelect.add("0 " + m[0]);
            openingSelect.add("0 " + m[1]);
            periodSelect.add((counted ? String.format(m[2], "") : "0") + " " + m[0]);
            periodSelect.add((counted ? String.format(m[2], "local") : "0") + " " + m[1]);
            balance.append(' ').append(m[3]).append(' ').append(m[0]);
            localBalance.append(' ').append(m[3]).append(' ').append(m[1]);
        }
        List<String> amounts = new ArrayList<>(getAmtFields());
        amounts.add("periodamt");
        amounts.add("localperiodamt");
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("bizdate", ">=", param.getStartDate()).and(new QFilter("bizdate", "<=", param.getStopDate())));
        filters.add(new QFilter("sourcebilltype", "in", type.getSourceBillTypes()));
        DataSet period = QueryServiceHelper.queryDataSet("report", type.getJournal(), String.join(",", periodSelect),
                filters.toArray(new QFilter[0]), null);

        GroupbyDataSet grouped = opening.select(String.join(",", openingSelect))
                .union(period).groupBy(dims.toArray(new String[0]));
        for (String amount : amounts) {
            grouped.sum(amount);
        }
        List<String> result = new ArrayList<>(dims);
        result.add(sided("periodamt", "periodamt"));
        result.add(sided("localperiodamt", "localperiodamt"));
        result.addAll(getAmtFields());
        result.add(sided(balance.toString(), "balanceamt"));
        result.add(sided(localBalance.toString(), "localbalanceamt"));
        return grouped.finish().select(String.join(",", result));
    }

    private String sided(String expr, String field) {
        return expr + " " + (commonAmtField.contains(field) ? (ap ? "ap" : "ar") + field : field);
    }
}
