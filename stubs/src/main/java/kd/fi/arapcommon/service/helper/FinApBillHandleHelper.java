/*
 * Stand-in for the shared AR/AP module's FinApBillHandleHelper: loads AP bills (ap_finapbill) for
 * settling, builds their settle VOs and writes settled amounts back to the stored bills.
 */
package kd.fi.arapcommon.service.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class FinApBillHandleHelper {

    private static final String ENTITY = "ap_finapbill";

    /** The audited bills that pass the filters. */
    public static DynamicObject[] load(QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTITY, "id",
                CommonSettleServiceHelper.and(filters, new QFilter("billstatus", "=", "C")));
    }

    /**
     * One VO per entry, or per plan entry when the AP side's settle-entry parameter (the scheme's
     * assistant one, else its own) is 2.
     */
    public static List<BillSettleVO> getAsstListVO(DynamicObject[] assts, SettleSchemeVO scheme) {
        int param = scheme.getAsstSettleEntryParam() != 0 ? scheme.getAsstSettleEntryParam() : scheme.getSettleEntryParam();
        return CommonSettleServiceHelper.finBillVOs(assts, param);
    }

    public static void disposeByMainBill(SettleRecordVO record, SettleSchemeVO scheme) {
        CommonSettleServiceHelper.writeBack(record, CommonSettleServiceHelper.FIN_HEAD_FIELD,
                CommonSettleServiceHelper.FIN_ENTRY_FIELDS, CommonSettleServiceHelper.FIN_PLAN_FIELDS);
    }

    public static void disposeByAsstBill(List<SettleRecordEntryVO> entrys, SettleSchemeVO scheme) {
        CommonSettleServiceHelper.writeBack(entrys, CommonSettleServiceHelper.FIN_HEAD_FIELD,
                CommonSettleServiceHelper.FIN_ENTRY_FIELDS, CommonSettleServiceHelper.FIN_PLAN_FIELDS);
    }
}
