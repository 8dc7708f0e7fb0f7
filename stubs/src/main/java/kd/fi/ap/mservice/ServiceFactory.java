/*
 * Stand-in for the AP app's service registry, which the platform's dispatch reads: it serves
 * "apself" and "payself", which self-settle AP bills (ap_finapbill) and payments (cas_paybill,
 * ap_paidbill) through the shared settle template and keep their records in ap_settlerecord.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ServiceFactory {

    public static Object getService(String serviceName) {
        if ("apself".equals(serviceName)) {
            return new ApSelfSettleService();
        }
        if ("payself".equals(serviceName)) {
            return new PaySelfSettleService();
        }
        return null;
    }

    /** Positive against negative bills of one side: the template paired with opposite signs. */
    private abstract static class SelfSettleService extends AbstractSettleTemplate {

        @Override
        protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
                SettleSchemeVO scheme, String settleType) {
            scheme.setSettleSelf(true);
            return super.doSettle(mainList, asstList, scheme, settleType);
        }

        @Override
        protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
            return getAsstListVO(mains);
        }

        @Override
        protected String getSettleRecordEntity() {
            return "ap_settlerecord";
        }
    }

    private static class ApSelfSettleService extends SelfSettleService {

        @Override
        protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
            return FinApBillHandleHelper.getAsstListVO(assts, scheme);
        }

        @Override
        public void disposeMainBill(SettleRecordVO result, SettleSchemeVO scheme) {
            FinApBillHandleHelper.disposeByMainBill(result, scheme);
        }

        @Override
        public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
            FinApBillHandleHelper.disposeByAsstBill(entryList, scheme);
        }

        @Override
        protected String getSettleRelation() {
            return "apself";
        }
    }

    private static class PaySelfSettleService extends SelfSettleService {

        @Override
        protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
            return PayBillHandleHelper.getAsstListVO(assts);
        }

        @Override
        public void disposeMainBill(SettleRecordVO result, SettleSchemeVO scheme) {
            PayBillHandleHelper.disposeByMainBill(result, scheme);
        }

        @Override
        public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
            PayBillHandleHelper.disposeByAsstBill(entryList, scheme);
        }

        @Override
        protected String getSettleRelation() {
            return "payself";
        }
    }
}
