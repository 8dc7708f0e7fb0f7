/*
 * Exposes two OpenAPI endpoints for revenue confirmation bills (ar_revcfmbill). The write-off
 * endpoint turns bill numbers into ids and pushes one AssignBillPushParam per id through
 * RevcfmWriteOffServiceImpl. It reports the ids that succeeded and turns any exception into a
 * failure result. The second endpoint hands the reversal of audit on write-off bills to CtHelper.
 */
package kd.fi.ar.mservice.api;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.mservice.api.writeoff.RevcfmWriteOffServiceImpl;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.ct.api.ApiErrorCode;
import kd.fi.arapcommon.ct.helper.CtHelper;
import kd.fi.arapcommon.helper.ArApHelper;

@ApiController(value = "CtReceiveConfirmBillWriteOffApiController", desc = "收入确认单冲销api")
public class CtReceiveConfirmBillWriteOffApiController {

    private static final Log logger = LogFactory.getLog(CtReceiveConfirmBillWriteOffApiController.class);

    @ApiPostMapping(value = "/receiveConfirmBillWriteOff", desc = "收入确认单冲销")
    public CustomApiResult<@ApiResponseBody OperationResult> receiveConfirmBillWriteOff(@ApiParam(value = "billNos", required = true) List<String> billNos) {

        logger.info("CtReceiveConfirmBillWriteOffApiController.params:" + billNos);
        // Numbers that match no bill, or whose bill is already written off, are dropped silently
        // instead of being reported back.
        QFilter filter = new QFilter("billno", "in", billNos);
        //未被冲销
        filter.and("hadwrittenoff", "=", false);
        DynamicObjectCollection bills = QueryServiceHelper.query("ar_revcfmbill", "id", filter.toArray(), null, -1);
        List<Long> billIds = bills.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

        OperationResult result = new OperationResult();
        // When there is nothing left to write off, the call returns success with an empty result,
        // not an error.
        if (billIds.isEmpty()) {
            return CustomApiResult.success(result);
        }
        RevcfmWriteOffServiceImpl service = new RevcfmWriteOffServiceImpl();
        List<AssignBillPushParam> paramList = new ArrayList<>(billIds.size());
        for (final Long finId : billIds) {
            paramList.add(new AssignBillPushParam(finId));
        }
        try {
            // Only the ids the service returns are recorded as successful; the result carries no
            // failure detail for each bill.
            List<Object> successPks = service.assignBillPush("ar_revcfmbill", paramList);
            result.setSuccessPkIds(successPks);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error("receiveConfirmBillWriteOff error", e);
            // The failure message is the fixed message of AP_RECEIVE_CONFIRM_WRITEOFF_FAILED with
            // the exception's stack trace text appended, so callers get the full trace in the
            // response.
            final String stackTraceMessage = ArApHelper.getStackTraceMessage(e);
            final ApiErrorCode errorCode = ApiErrorCode.AP_RECEIVE_CONFIRM_WRITEOFF_FAILED;
            return CustomApiResult.fail(errorCode.getCode(), errorCode.getErrorMsg() + stackTraceMessage);
        }
    }

    @ApiPostMapping(value = "/receiveConfirmBillUnAudit", desc = "收入确认单冲销单反审核")
    public CustomApiResult<@ApiResponseBody OperationResult> receiveConfirmBillUnAudit(@ApiParam(value = "srcBillNos", required = true) List<String> srcBillNos) {
        // Passes the source bill numbers and the revenue confirmation entity name straight
        // through, with no lookup or filtering here.
        return CtHelper.writeOffUnAudit(srcBillNos, "ar_revcfmbill");
    }
}
