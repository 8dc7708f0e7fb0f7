/*
 * Settles AR finance bills, the inherited main side, against AP finance bills, the auxiliary side.
 * FinApBillHandleHelper converts the AP bills and writes back to them, and the relation reported
 * is ARAPSETTLE.
 */
package kd.fi.ar.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应收应付结算：应收单为主方，应付单为辅方
 */
public class ArApSettleService extends AbstractArSettleService {

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        // Like the main side, this reads the inherited scheme field rather than taking a scheme
        // argument.
        return FinApBillHandleHelper.getAsstListVO(assts, scheme);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        FinApBillHandleHelper.disposeByAsstBill(entryList, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.ARAPSETTLE.getValue();
    }
}
