/*
 * Settle template for the RECSETTLE relation between receivables and receipts. It extends
 * AbstractArSettleService so that the VOs for both sides carry auxiliary dimension values. Each VO
 * builder first uses an explicit dimension mapping from the scheme. Otherwise it fills all
 * dimensions when the scheme requests dimension matching or holds dimension IDs. After settling,
 * the assistant bills are handled by RecBillHandlerHelper.
 */
package kd.fi.ar.mservice;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 应收结算服务
 *
 */
@SdkDeprecated

public class ArReceiveSettleService extends AbstractArSettleService {

    /**
     * A settleEntryParam of 2 makes the plan entries (planentity) the rows to fill, using the
     * plan-entry mapping; any other value fills the detail entries (entry) with the material-entry
     * mapping.
     */
    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        List<BillSettleVO> mainList = super.getMainListVO(mains);
        PayDimensionHelper.DimFieldMappingResult dimMapping = scheme.getMainDimMapping();
        if (dimMapping != null) {
            String entryKey = scheme.getSettleEntryParam() == 2 ? "planentity" : "entry";
            Map<String, String> fieldMapping = scheme.getSettleEntryParam() == 2
                    ? dimMapping.getPlanEntryMapping() : dimMapping.getMatEntryMapping();
            CommonSettleServiceHelper.fillDimensionValues(mainList, mains, entryKey, fieldMapping, null);
        } else if (scheme.isOnlyByDim() || scheme.isPriorityByDim()
                || (scheme.getAllDimensionIds() != null && !scheme.getAllDimensionIds().isEmpty())) {
            // Without a mapping, per-bill filling runs when dimension matching is on or dimension
            // IDs are present, as settleByCoreBill sets them for non-plan settlement.
            CommonSettleServiceHelper.fillMainDimensionValuesPerBill(mainList, mains,
                    "ar_finarbill", scheme.getSettleEntryParam(), null);
        }
        return mainList;
    }

    /**
     * 重写获取收款单和收款退款单VO，自动填充辅助维度值
     */
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        List<BillSettleVO> asstList = RecBillHandlerHelper.getAsstListVO(assts);
        PayDimensionHelper.DimFieldMappingResult dimMapping = scheme.getAsstDimMapping();
        // The assistant mapping is used only if it has a detail-entry mapping; the entity name is
        // taken from the first bill alone and is null for an empty array.
        if (dimMapping != null && dimMapping.getMatEntryMapping() != null) {
            String asstEntity = assts != null && assts.length > 0
                    ? assts[0].getDataEntityType().getName() : null;
            CommonSettleServiceHelper.fillDimensionValues(asstList, assts, "entry",
                    dimMapping.getMatEntryMapping(), asstEntity);
        } else if (scheme.isOnlyByDim() || scheme.isPriorityByDim()
                || (scheme.getAllDimensionIds() != null && !scheme.getAllDimensionIds().isEmpty())) {
            // This fallback fills values for both receipt entities, and does nothing when no
            // dimension IDs are set, even if a dimension flag is on.
            Collection<Long> allDimIds = scheme.getAllDimensionIds();
            if (allDimIds != null && !allDimIds.isEmpty()) {
                CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstList, assts,
                        "cas_recbill", "entry", allDimIds, null);
                CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstList, assts,
                        "ar_receivedbill", "entry", allDimIds, null);
            }
        }
        return asstList;
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {

        RecBillHandlerHelper.disposeByAsstBill(resultEntryList, scheme);
    }

    @Override
    protected String getSettleRelation() {

        return SettleRelationEnum.RECSETTLE.getValue();
    }
}
