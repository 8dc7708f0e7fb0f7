/*
 * Pushes receivable bills (ar_finarbill) to revenue confirmation bills (ar_revcfmbill) through
 * BOTP conversion, then fills in defaults, saves, submits and audits them. srcPksList holds groups
 * of source ids, and each group is pushed separately. The targets from all groups are gathered
 * into one list before any default is set. That list is saved once and submitted with rights,
 * workflow and write-back checks switched off, and only the bills that submitted are audited. If
 * the audit throws, those submitted bills are deleted again before the exception propagates.
 */
package kd.fi.ar.mservice.kdtx.ec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.kdtx.ec.service.DefaultECServiceIdempotentProperties;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 自动生成收入确认单
 */
public class FinArAutoGenRevCfmECService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(FinArAutoGenRevCfmECService.class);

    /**
     * doExecute
     *
     * @param commonParams CommonParam
     * @param inParams     Object
     * @return DtxResponse
     */
    @Override
    protected DtxResponse doExecute(Object commonParams, Object inParams) throws Exception {
        logger.info("FinArAutoGenRevCfmECService-begin");

        // 源单ID
        CommonParam commonParam = (CommonParam) commonParams;
        // Each inner list is one push batch; for example [[1,2],[3]] leads to two BOTP calls.
        List<List<Long>> srcPksList = (List<List<Long>>)commonParam.get("srcPksList");
        logger.info("FinArAutoGenRevCfmECService-srcPksList:" + srcPksList);

        doGenRevCfmBill(srcPksList);

        return null;

    }

    /**
     * 根据应收单生成收入确认单
     */
    public void doGenRevCfmBill(List<List<Long>> srcPksList) {
        // 检查参数
        if(ObjectUtils.isEmpty(srcPksList)){
            // A null or empty srcPksList ends the call before any bill is created.
            return;
        }

        // 目标单集合
        List<DynamicObject> trgBills = new ArrayList<>(srcPksList.size());

        Object target;
        ConvertOperationResult result;
        String msg;
        Map<String, String> botpParam = new HashMap<>();
        // Asks BOTP to save the targets it creates, which is what allows them to be reloaded by id
        // below.
        botpParam.put("pushAndSave", Boolean.TRUE.toString());
        for (List<Long> pks : srcPksList) {
            // 调用botp
            Map<String, Object> convertResultMap = BOTPHelper.push4Result("ar_finarbill", "ar_revcfmbill", null, pks, botpParam);

            target = convertResultMap.get("convertResult");
            // Any non-null convertResult counts as a failed conversion: its report becomes the
            // error message and the method stops at this batch.
            if (target != null) {
                result = (ConvertOperationResult)target;

                // 获取转换提示信息
                msg = BOTPHelper.getConvertReport(result);

                // 构造执行异常，返回botp异常提示
                logger.info("------botp.ConvertReport------" + msg);
                ErrorCode ec = new ErrorCode("botp", msg);

                throw new KDBizException(ec, new Object[0]);
            }

            // Reloads only the fields listed by getTargetBillSelector, so buildRevCfmBill can read
            // and set only those.
            Set<Object> pkIds = (Set<Object>)convertResultMap.get("targetBillIds");
            DynamicObject[] trgBillCollection = BusinessDataServiceHelper.load("ar_revcfmbill",
                    String.join(",",getTargetBillSelector()), new QFilter[]{new QFilter("id", "in", pkIds)});

            trgBills.addAll(Arrays.asList(trgBillCollection));
        }

        // 构造单据
        if (trgBills.isEmpty()) {
            // Nothing was generated, so there is nothing to number, save, submit or audit.
            return;
        }
        buildRevCfmBill(trgBills);


        // Persists the defaults set by buildRevCfmBill; this must come before the submit, which
        // works from ids.
        SaveServiceHelper.save(trgBills.toArray(new DynamicObject[0]));

        // One option set is shared by both the submit and the audit below.
        OperateOption ishasright = OperateOption.create();
        ishasright.setVariableValue("ishasright", "true");  //无权限校验
        ishasright.setVariableValue("WF", "false");  //跳过工作流、提交和工作流引擎联动的操作
        ishasright.setVariableValue("mutex_writeback", "false"); // 跳过互斥关系、上下游单据状态回写逻辑

        // 直接提交
        List<Object> idList = trgBills.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        OperationResult submitResult = OperationServiceHelper.executeOperate("noprotocolsubmit", "ar_revcfmbill", idList.toArray(), ishasright);
        if (!submitResult.isSuccess()) {
            logger.info("------submitResult.Message------" + submitResult.getMessage());
            // Throws with the collected messages when any bill fails to submit, so the audit is
            // never reached.
            OperationHelper.assertResult(submitResult);

        } else {
            try {
                // The audit covers only the ids that submitted successfully.
                List<Object> successPkIds = submitResult.getSuccessPkIds();
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_revcfmbill",
                        successPkIds.toArray(), ishasright);
                if (!auditResult.isSuccess()) {
                    logger.info("------auditResult.Message------" + auditResult.getMessage());
                    OperationHelper.assertResult(auditResult);
                }
            } catch (Exception e) {
                // 审核失败时删除已提交的单据
                OperationServiceHelper.executeOperate("nocheckdel", "ar_revcfmbill", submitResult.getSuccessPkIds().toArray(),
                        OperateOption.create());
                // Rethrows the original exception after the compensating delete; the delete's own
                // result is not checked.
                throw e;
            }
        }
    }

    /**
     * 收入确认单字段
     *
     * @return List<String>
     */
    private List<String> getTargetBillSelector() {
        // Field list for the reload; any field that buildRevCfmBill reads or writes must appear
        // here.
        List<String> selector = new ArrayList<>();

        selector.add("id");
        selector.add("org");
        selector.add("billno");
        selector.add("billsrctype");
        selector.add("billsrctype");
        selector.add("confirmrate");
        selector.add("bizdate");
        selector.add("bookdate");
        return selector;
    }

    /**
     * 构建收入确认单
     *
     * @param trgBills List<DynamicObject>
     * @return List<DynamicObject>
     */
    private List<DynamicObject> buildRevCfmBill(List<DynamicObject> trgBills) {
        // Every generated bill confirms the full 100 percent.
        BigDecimal confirmRate = new BigDecimal("100");
        Date currentDate = DateUtils.truncateDate(new Date());

        DynamicObject trgBill = trgBills.get(0);
        String[] numbers = CodeRuleServiceHelper.getBatchNumber("ar_revcfmbill", trgBill,
                trgBill.getDynamicObject("org").getPkValue().toString(), trgBills.size());
        // Bill numbers come from one batch request sized to the list and based on the first bill's
        // org. The index i pairs each bill with numbers[i]; for example, the third bill takes
        // numbers[2] if its billno is empty.
        int i = 0;
        for (DynamicObject trgbill : trgBills) {
            // 单据来源
            trgbill.set("billsrctype", BillSrcTypeEnum.PARAM.getValue());

            // 单据编号
            if (EmptyUtils.isEmpty(trgbill.getString("billno"))) {
                // A bill that already has a billno keeps it, and the number reserved for it goes
                // unused.
                trgbill.set("billno", numbers[i]);
            }
            // 确认比例
            trgbill.set("confirmrate", confirmRate);
            // 业务日期
            if (EmptyUtils.isEmpty(trgbill.getDate("bizdate"))) {
                // A blank business date defaults to today with the time cut off.
                trgbill.set("bizdate", currentDate);
            }
            i++;
        }
        // 设置会计日期
        BookDateHelper.setBookDate(trgBills.toArray(new DynamicObject[0]), true);

        // Returns the same list, changed in place; the caller ignores the return value and relies
        // only on those changes.
        return trgBills;
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object params, Object p1) {
        // Same idempotency key scheme as the other EC services: class name plus params.
        return DefaultECServiceIdempotentProperties.generate(this.getClass().getName(), params);
    }
}
