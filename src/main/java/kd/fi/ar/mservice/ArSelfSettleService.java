/*
 * Settles receivable bills against each other. Main-side value objects keep only entries with a
 * positive unsettled amount, and assist-side ones keep only entries with a negative unsettled
 * amount. Both lists get dimension values, and doSettle pairs them through SettleServiceHelper.
 * The self-settle flag is put on the scheme before settling and before main bills are disposed,
 * and getSettleRelation reports the ARSELF relation.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 应收自冲
 *
 **/
@SdkDeprecated
public class ArSelfSettleService extends AbstractArSettleService {

    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        // Walks from the end so removals do not skip elements; any entry whose unsettled amount is
        // zero or below is dropped.
        List<BillSettleVO> mainList = super.getMainListVO(mains);
        for (int i = mainList.size() - 1; i >= 0; i--) {
            BillSettleVO mainVO = mainList.get(i);
            if (mainVO.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) <= 0) {
                mainList.remove(mainVO);
            }
        }
        // 补充维度值
        fillRecDimensionValues(mainList, mains, scheme.getMainDimMapping());
        return mainList;
    }

    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        // Assist VOs come straight from FinArBillHandleHelper with the scheme rather than from the
        // parent; entries at zero or above are dropped, leaving only negative unsettled amounts.
        List<BillSettleVO> asstList = FinArBillHandleHelper.getAsstListVO(assts, scheme);
        for (int i = asstList.size() - 1; i >= 0; i--) {
            BillSettleVO asstVO = asstList.get(i);
            if (asstVO.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) >= 0) {
                asstList.remove(asstVO);
            }
        }
        // 补充维度值
        fillRecDimensionValues(asstList, assts, scheme.getAsstDimMapping());
        return asstList;
    }

    /**
     * 为结算 VO 列表填充维度值
     *
     * - 有 dimMapping 时：直接按映射填充
     * - 否则按维度结算时：按维度ID集合或逐单填充
     *
     * @param voList 结算VO列表
     * @param bills  原始账单数据
     * @param dimMapping 维度映射
     */
    private void fillRecDimensionValues(List<BillSettleVO> voList, DynamicObject[] bills,
                                        PayDimensionHelper.DimFieldMappingResult dimMapping) {
        if (voList == null || voList.isEmpty() || bills == null || bills.length == 0) {
            return;
        }

        if (dimMapping != null) {
            // A settle entry parameter of 2 reads the planentity collection with the plan mapping;
            // any other value uses entry with the material mapping.
            String entryKey = scheme.getSettleEntryParam() == 2
                    ? "planentity"
                    : "entry";
            Map<String, String> fieldMapping = scheme.getSettleEntryParam() == 2
                    ? dimMapping.getPlanEntryMapping()
                    : dimMapping.getMatEntryMapping();
            CommonSettleServiceHelper.fillDimensionValues(voList, bills, entryKey, fieldMapping, null);
            return;
        }

        // 无映射时：按维度结算则按维度ID集合填充，无维度ID时逐单填充
        if (scheme.isOnlyByDim() || scheme.isPriorityByDim()) {
            Collection<Long> unionDimIds = scheme.getAllDimensionIds();
            if (unionDimIds != null && !unionDimIds.isEmpty()) {
                CommonSettleServiceHelper.fillSelfDimensionValuesByUnionDims(voList, bills,
                        "ar_finarbill", scheme.getSettleEntryParam(), unionDimIds, null);
            } else {
                CommonSettleServiceHelper.fillMainDimensionValuesPerBill(voList, bills,
                        "ar_finarbill", scheme.getSettleEntryParam(), null);
            }
        }
    }

    @Override
    protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        // The flag is set on the caller's scheme before branching, so both the different-currency
        // path and the plain self-settle path see it.
        scheme.setSettleSelf(true);
        if (scheme.isDiffCurrencySettle()) {
            return SettleServiceHelper.diffCurrencySettle(mainList, asstList, scheme, settleType);
        }
        return SettleServiceHelper.settleSelf(mainList, asstList, scheme, settleType);
    }

    @Override
    public void disposeMainBill(SettleRecordVO result, SettleSchemeVO scheme) {
        // Setting the flag here too covers callers that dispose main bills without going through
        // doSettle.
        scheme.setSettleSelf(true);
        super.disposeMainBill(result, scheme);
    }

    @Override
    protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        scheme.setSettleSelf(true);
        super.batchDisposeMainBill(voList, scheme);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        // Assist bills are handled by FinArBillHandleHelper directly, without calling the parent.
        FinArBillHandleHelper.disposeByAsstBill(entryList, scheme);
    }

    @Override
    protected String getSettleRelation() {
        // ArSettleServiceImpl maps this relation value to the self-settle service name.
        return SettleRelationEnum.ARSELF.getValue();
    }
}
