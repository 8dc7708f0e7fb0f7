/*
 * Deletes a batch of receipt bills (entity cas_recbill) as one step of a distributed transaction.
 * The bill ids come from the CommonParam key "recBillIds". doExecute runs the platform delete
 * operation in non-strict mode and turns any failure into a KDBizException.
 * getIdempotentProperties builds the idempotency key from the class name and the same params.
 */
package kd.fi.ar.mservice.kdtx.ec;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.kdtx.ec.service.DefaultECServiceIdempotentProperties;

/**
 * @description 收款单的弃审删除操作
 */
public class ArUnAuditDeleteRecBillECService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(ArUnAuditDeleteRecBillECService.class);

    /**
     * Always returns null: success is signalled by returning normally, failure by throwing.
     */
    protected DtxResponse doExecute(Object params, Object p1) throws Exception {
        try {
            CommonParam commonParam = (CommonParam)params;
            List<Long> recBillIds = (List<Long>) commonParam.get("recBillIds");

            logger.info("ArUnAuditDeleteRecBillECService doExecute recBillIds: " + recBillIds);

            // A null or empty id list is a no-op, not an error.
            if(recBillIds == null || recBillIds.isEmpty()){
                return null;
            }

            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false"); // 非严格模式执行删除
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "cas_recbill", recBillIds.toArray(new Long[]{}), option);
            // Throws if the delete reported any failure, so a partly failed delete still aborts
            // the step.
            OperationHelper.assertResult(operationResult);

            logger.info("ArUnAuditDeleteRecBillECService doExecute end");
            return null;
        } catch (Exception e) {
            logger.error(e);
            // Every failure, including a failed cast of params, is logged and rethrown carrying
            // only its message.
            throw new KDBizException(e.getMessage());
        }

    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object params, Object p1) {
        return DefaultECServiceIdempotentProperties.generate(getClass().getName(), params);
    }
}
