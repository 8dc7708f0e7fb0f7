/*
 * Stand-in for the shared AR/AP module's FinArBillHandleHelper: loads AR bills (ar_finarbill) for
 * settling, builds their settle VOs and writes settled amounts back to the stored bills.
 */
package kd.fi.arapcommon.service.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class FinArBillHandleHelper {

    private static final String ENTITY = "ar_finarbill";

    public static DynamicObject[] load(QFilter[] filters) {
        return load(filters, false, null);
    }

    public static DynamicObject[] load(QFilter[] filters, Collection<Long> dimensionIds) {
        return load(filters, false, dimensionIds);
    }

    /**
     * The audited bills that pass the filters (submitted ones too when submitSettle). The
     * platform reads the fields of the given dimensions too; whole bills here hold them already.
     */
    public static DynamicObject[] load(QFilter[] filters, boolean submitSettle, Collection<Long> dimensionIds) {
        QFilter status = new QFilter("billstatus", "in", submitSettle ? Arrays.asList("B", "C") : Collections.singletonList("C"));
        return BusinessDataServiceHelper.load(ENTITY, "id", CommonSettleServiceHelper.and(filters, status));
    }

    /** One VO per entry, or per plan entry when the scheme's settle-entry parameter is 2. */
    public static List<BillSettleVO> getMainListVO(DynamicObject[] mains, SettleSchemeVO scheme) {
        return CommonSettleServiceHelper.finBillVOs(mains, scheme.getSettleEntryParam());
    }

    public static List<BillSettleVO> getAsstListVO(DynamicObject[] assts, SettleSchemeVO scheme) {
        return CommonSettleServiceHelper.finBillVOs(assts, scheme.getSettleEntryParam());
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
