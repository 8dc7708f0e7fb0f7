/*
 * Builds the main side of a settlement where AR finance bills are the main party.
 * FinArBillHandleHelper turns the bills into settle rows and later writes the settled results
 * back. The auxiliary side and the relation are left to subclasses.
 */
package kd.fi.ar.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应收单为主方的结算模板
 */
public abstract class AbstractArSettleService extends AbstractSettleTemplate {

    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        // scheme here is the inherited template field, not an argument, so the rows reflect
        // whatever scheme the template holds when this is called.
        return FinArBillHandleHelper.getMainListVO(mains, scheme);
    }

    /**
     * 回写应收单的已结算金额
     */
    @Override
    public void disposeMainBill(SettleRecordVO result, SettleSchemeVO scheme) {
        FinArBillHandleHelper.disposeByMainBill(result, scheme);
    }
}
