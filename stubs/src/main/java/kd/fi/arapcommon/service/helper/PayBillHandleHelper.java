/*
 * Stand-in for the shared AR/AP module's PayBillHandleHelper: loads payments (cas_paybill and
 * ap_paidbill) for settling, builds their settle VOs and writes settled amounts back to them.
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

public class PayBillHandleHelper {

    public static DynamicObject[] loadPay(QFilter[] filters) {
        return BusinessDataServiceHelper.load("cas_paybill", "id", filters);
    }

    public static DynamicObject[] loadPaid(QFilter[] filters) {
        return BusinessDataServiceHelper.load("ap_paidbill", "id", filters);
    }

    public static List<BillSettleVO> getAsstListVO(DynamicObject[] bills) {
        return CommonSettleServiceHelper.buildVOs(bills, "entry", CommonSettleServiceHelper.CAS_ENTRY_FIELDS[0], "e_corebillno");
    }

    public static void disposeByMainBill(SettleRecordVO record, SettleSchemeVO scheme) {
        CommonSettleServiceHelper.writeBack(record, null, CommonSettleServiceHelper.CAS_ENTRY_FIELDS, null);
    }

    public static void disposeByAsstBill(List<SettleRecordEntryVO> entrys, SettleSchemeVO scheme) {
        CommonSettleServiceHelper.writeBack(entrys, null, CommonSettleServiceHelper.CAS_ENTRY_FIELDS, null);
    }
}
