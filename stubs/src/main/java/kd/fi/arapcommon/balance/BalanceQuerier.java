/*
 * Stand-in for the shared AR/AP module's BalanceQuerier: opening balances per dimension, computed
 * from the journal rows of its BalanceType dated before a day.
 */
package kd.fi.arapcommon.balance;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceQuerier {

    private final BalanceType balanceType;

    public BalanceQuerier(BalanceType balanceType) {
        this.balanceType = balanceType;
    }

    /**
     * One row per combination of the dimensions (balance field names) with the balance of the orgs'
     * journal rows dated before date: periodamt and localperiodamt.
     */
    public DataSet queryBalance(List<Long> orgIds, Date date, List<String> dimensions, List<QFilter> filters) {
        BalJouMapper mapper = BalJouMapper.getMapper(true);
        List<String> select = new ArrayList<>();
        for (String dimension : dimensions) {
            select.add(mapper.getJournalField(dimension) + " " + dimension);
        }
        select.add(balanceType.getAmountExpr(false) + " periodamt");
        select.add(balanceType.getAmountExpr(true) + " localperiodamt");
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("org", "in", orgIds));
        all.add(new QFilter("bizdate", "<", date));
        all.add(new QFilter("sourcebilltype", "in", balanceType.getSourceBillTypes()));
        DataSet rows = QueryServiceHelper.queryDataSet("balance", balanceType.getJournal(), String.join(",", select),
                all.toArray(new QFilter[0]), null);
        return rows.groupBy(dimensions.toArray(new String[0])).sum("periodamt").sum("localperiodamt").finish();
    }
}
