/*
 * Settles receipt bills, as the main side, against payment bills, as the auxiliary side, and
 * overrides the inherited AR-bill main side. RecBillHandlerHelper builds and writes back the
 * receipts. PayBillHandleHelper does the same for the payments. The relation reported is
 * RECPAYSETTLE.
 */
package kd.fi.ar.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 收付款结算：收款单（cas_recbill、ar_receivedbill）为主方，付款单（cas_paybill、ap_paidbill）为辅方
 */
public class RecPaySettleService extends AbstractArSettleService {

    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        // Unlike the inherited AR-bill version, both helpers here build rows without the scheme;
        // the scheme is only passed when results are written back.
        return RecBillHandlerHelper.getMainListVO(mains);
    }

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return PayBillHandleHelper.getAsstListVO(assts);
    }

    @Override
    public void disposeMainBill(SettleRecordVO result, SettleSchemeVO scheme) {
        RecBillHandlerHelper.disposeByMainBill(result, scheme);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        PayBillHandleHelper.disposeByAsstBill(entryList, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.RECPAYSETTLE.getValue();
    }
}
