/*
 * Nets receipt bills against other receipt bills, with RecBillHandlerHelper building and writing
 * back both sides under the RECSELF relation. This class overrides the template's pairing step and
 * hands it to SettleServiceHelper, which matches positive main rows against negative auxiliary
 * rows.
 */
package kd.fi.ar.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 收款自冲：正向收款单与负向收款单互相结算
 */
public class RecSelfSettleService extends AbstractArSettleService {

    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        return RecBillHandlerHelper.getMainListVO(mains);
    }

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return RecBillHandlerHelper.getAsstListVO(assts);
    }

    @Override
    protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        // The flag is set on the caller's scheme object itself, so any later use of that same
        // scheme also sees it as a self settlement.
        scheme.setSettleSelf(true);
        // With cross-currency settling on, pairs are compared in local amounts; otherwise only
        // rows of the same currency pair. Both helper methods ignore settleType.
        if (scheme.isDiffCurrencySettle()) {
            return SettleServiceHelper.diffCurrencySettle(mainList, asstList, scheme, settleType);
        }
        return SettleServiceHelper.settleSelf(mainList, asstList, scheme, settleType);
    }

    @Override
    public void disposeMainBill(SettleRecordVO result, SettleSchemeVO scheme) {
        RecBillHandlerHelper.disposeByMainBill(result, scheme);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        RecBillHandlerHelper.disposeByAsstBill(entryList, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.RECSELF.getValue();
    }
}
