/*
 * Stand-in for the shared AR/AP module's RecBillHandlerHelper: loads receipts (cas_recbill and
 * ar_receivedbill) for settling, builds their settle VOs and writes settled amounts back to them.
 */
package kd.fi.arapcommon.service.helper;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class RecBillHandlerHelper {

    public static DynamicObject[] loadRec(QFilter[] filters) {
        return BusinessDataServiceHelper.load("cas_recbill", "id", filters);
    }

    /** The platform reads the fields of the given dimensions too; whole bills here hold them already. */
    public static DynamicObject[] loadRec(QFilter[] filters, Collection<Long> dimensionIds) {
        return loadRec(filters);
    }

    public static DynamicObject[] loadReced(QFilter[] filters) {
        return BusinessDataServiceHelper.load("ar_receivedbill", "id", filters);
    }

    public static DynamicObject[] loadReced(QFilter[] filters, Collection<Long> dimensionIds) {
        return loadReced(filters);
    }

    /** The receipts of both entities with these ids. */
    public static DynamicObject[] loadRecById(List<Object> ids, Collection<Long> dimensionIds) {
        QFilter[] filters = {new QFilter("id", "in", ids)};
        return ArrayUtils.addAll(loadRec(filters), loadReced(filters));
    }

    public static List<BillSettleVO> getMainListVO(DynamicObject[] bills) {
        return CommonSettleServiceHelper.buildVOs(bills, "entry", CommonSettleServiceHelper.CAS_ENTRY_FIELDS[0], "e_corebillno");
    }

    public static List<BillSettleVO> getAsstListVO(DynamicObject[] bills) {
        return getMainListVO(bills);
    }

    public static void disposeByMainBill(SettleRecordVO record, SettleSchemeVO scheme) {
        CommonSettleServiceHelper.writeBack(record, null, CommonSettleServiceHelper.CAS_ENTRY_FIELDS, null);
    }

    public static void disposeByAsstBill(List<SettleRecordEntryVO> entrys, SettleSchemeVO scheme) {
        CommonSettleServiceHelper.writeBack(entrys, null, CommonSettleServiceHelper.CAS_ENTRY_FIELDS, null);
    }
}
