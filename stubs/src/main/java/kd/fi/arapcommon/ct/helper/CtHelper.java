/*
 * Stand-in for the shared AR/AP module's contract helper: un-audits the write-off bills of an entity
 * whose srcbillno is one of the given numbers.
 */
package kd.fi.arapcommon.ct.helper;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.ct.api.ApiErrorCode;

public class CtHelper {

    public static CustomApiResult<OperationResult> writeOffUnAudit(List<String> srcBillNos, String entity) {
        Object[] ids = QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("srcbillno", "in", srcBillNos)})
                .stream().map(row -> row.getLong("id")).toArray();
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", entity, ids, OperateOption.create());
        if (!result.isSuccess()) {
            ApiErrorCode errorCode = ApiErrorCode.AP_RECEIVE_CONFIRM_UNAUDIT_FAILED;
            return CustomApiResult.fail(errorCode.getCode(), errorCode.getErrorMsg() + result.getMessage());
        }
        return CustomApiResult.success(result);
    }
}
