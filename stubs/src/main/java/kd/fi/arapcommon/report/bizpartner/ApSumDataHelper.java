/*
 * Stand-in for the shared AR/AP module's ApSumDataHelper: the AP side of the counterparty summary,
 * the steps of ArSumDataHelper on ap_journal (opening apperiodamt, movements payable, settled
 * payable, prepaid, settled prepaid, closing apbalanceamt).
 */
package kd.fi.arapcommon.report.bizpartner;

import java.util.Set;

import kd.bos.entity.report.FilterInfo;
import kd.fi.arapcommon.report.RptCustomSettingParser;
import kd.fi.arapcommon.vo.ARAPSumParam;

public class ApSumDataHelper extends ArSumDataHelper {

    /** Laid out as ArSumDataHelper's AR movements. */
    private static final String[][] AP_MOVEMENTS = {
            {"payableamt", "localpayableamt", "case when sourcebilltype = 'ap_finapbill' then %1$spayableamt"
                    + " when sourcebilltype = 'ap_busbill' then %1$sestimatedamt else 0 end", "+", ""},
            {"apsettleamt", "aplocalsettleamt", "case when sourcebilltype in " + ArSumDataHelper.SETTLE_TYPES
                    + " then 0 - %1$spayableamt else 0 end", "-", ""},
            {"prepaidamt", "localprepaidamt", "case when sourcebilltype in ('cas_paybill','ap_paidbill')"
                    + " then %1$sprepaidamt else 0 end", "-", "pre"},
            {"paysettleamt", "localpaysettleamt", "case when sourcebilltype in " + ArSumDataHelper.SETTLE_TYPES
                    + " then 0 - %1$sprepaidamt else 0 end", "+", "pre"}};

    public ApSumDataHelper(ARAPSumParam param, RptCustomSettingParser parser, FilterInfo filterInfo,
                           String[] dimensionAlias, Set<String> commonAmtField) {
        super(param, parser, filterInfo, commonAmtField, true, AP_MOVEMENTS);
    }
}
