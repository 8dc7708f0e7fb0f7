/*
 * Takes a request map holding org numbers, finds their ar_closeaccount records and runs the
 * "nextperiod" operation on them, and returns a flat result map. The operation's message is parsed
 * as JSON into a NextPeriodResult. A failed operation with a message throws. An empty or
 * unparsable message gives an empty result. buildResult alone produces the response keys,
 * including the zeroed response when no records are found, and stamps the creation time.
 */
package kd.fi.ar.mservice;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodResult;

public class ArNextPeriodServiceImpl implements ArNextPeriodService {

    private final static Log logger = LogFactory.getLog(ArNextPeriodServiceImpl.class);
    /**
     * Pattern for the create_time value in every response.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String PARAM_ORG_NUMBERS = "orgNumbers";
    private static final String RESULT_SUCCESS_BILL_NOS = "success_bill_nos";
    private static final String RESULT_SUCCESS_COUNT = "success_count";
    private static final String RESULT_FAILURE_COUNT = "failure_count";
    private static final String RESULT_FAILURE_DETAILS = "failure_details";
    private static final String RESULT_CREATE_TIME = "create_time";

    @Override
    public Map<String, Object> nextPeriod(Map<String, Object> requestBody) {
        logger.info("ArNextPeriodServiceImpl.nextPeriod requestBody: " + requestBody);
        @SuppressWarnings("unchecked")
        List<String> orgNumbers = (List<String>) requestBody.get(PARAM_ORG_NUMBERS);
        // Missing and empty lists are both rejected before any query runs.
        if (orgNumbers == null || orgNumbers.isEmpty()) {
            throw new IllegalArgumentException("parameter 'orgNumbers' is required and must not be empty");
        }
        logger.info("ArNextPeriodServiceImpl: querying ar_closeaccount for orgNumbers=" + orgNumbers);

        // 根据组织编码查询关账记录ID
        DynamicObjectCollection closeAccountRecords = QueryServiceHelper.query(
                "ar_closeaccount",
                "id",
                new QFilter[]{new QFilter("org.number", "in", orgNumbers.toArray())}
        );
        // When no records match, the operation is not run and a zeroed result is returned with
        // empty collections.
        if (closeAccountRecords == null || closeAccountRecords.isEmpty()) {
            logger.info("ArNextPeriodServiceImpl: no ar_closeaccount records found for orgNumbers=" + orgNumbers);
            return buildResult(null);
        }
        // 获取关账记录ID数组
        Object[] ids = new Object[closeAccountRecords.size()];
        for (int i = 0; i < closeAccountRecords.size(); i++) {
            ids[i] = closeAccountRecords.get(i).getLong("id");
        }
        logger.info("ArNextPeriodServiceImpl: found " + ids.length + " ar_closeaccount records, executing nextperiod operation");
        // 执行单据转下期操作
        OperateOption option = OperateOption.create();
        // The IGNOREWARN variable is set to "true" on the option passed to the operation.
        option.setVariableValue("IGNOREWARN", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate(
                "nextperiod",
                "ar_closeaccount",
                ids,
                option
        );
        logger.info("ArNextPeriodServiceImpl: nextperiod operation completed, success=" + operationResult.isSuccess() + ", message=" + operationResult.getMessage());
        // 解析结果
        NextPeriodResult totalResult = parseNextPeriodResult(operationResult);
        return buildResult(totalResult);
    }

    /**
     * 解析单据转下期操作返回的NextPeriodResult对象
     *
     * @param operationResult 操作结果
     * @return 解析后的NextPeriodResult对象
     */
    private NextPeriodResult parseNextPeriodResult(OperationResult operationResult) {
        // The message carries the operation's JSON result, and on failure its error text.
        String message = operationResult.getMessage();
        if (message != null && !message.isEmpty()) {
            // Failure is checked only when a message exists; a failed operation with an empty
            // message yields an empty result and a warning instead.
            if (!operationResult.isSuccess()) {
                throw new RuntimeException(String.format(ResManager.loadKDString("单据转下期操作失败：%s", "ArNextPeriodServiceImpl_0", "fi-ar-mservice", new Object[0]), message));
            }
            try {
                return JSON.parseObject(message, NextPeriodResult.class);
            } catch (Exception e) {
                logger.error("ArNextPeriodServiceImpl: failed to parse NextPeriodResult from message: " + message, e);
                // Parse errors are logged and turned into an empty result rather than passed to
                // the caller.
                return new NextPeriodResult();
            }
        }
        logger.warn("ArNextPeriodServiceImpl: operationResult message is empty");
        return new NextPeriodResult();
    }

    private Map<String, Object> buildResult(NextPeriodResult totalResult) {
        // Initial capacity 8 leaves room for the five keys without resizing.
        Map<String, Object> result = new HashMap<>(8);
        if (totalResult == null) {
            result.put(RESULT_SUCCESS_BILL_NOS, Collections.emptyList());
            result.put(RESULT_SUCCESS_COUNT, 0);
            result.put(RESULT_FAILURE_COUNT, 0);
            result.put(RESULT_FAILURE_DETAILS, Collections.emptyMap());
        } else {
            List<String> successBillNos = totalResult.getSuccessBillNos();
            // Null lists and maps from the parsed result are replaced with empty ones, so the
            // response never holds nulls.
            if (successBillNos == null) {
                successBillNos = Collections.emptyList();
            }
            Map<String, List<String>> failureDetails = totalResult.getTotalFailureDetails();
            if (failureDetails == null) {
                failureDetails = Collections.emptyMap();
            }
            result.put(RESULT_SUCCESS_BILL_NOS, successBillNos);
            // Success count is the list size, while failure count comes from getTotalFailureCount;
            // for example, three bill numbers give 3.
            result.put(RESULT_SUCCESS_COUNT, successBillNos.size());
            result.put(RESULT_FAILURE_COUNT, totalResult.getTotalFailureCount());
            result.put(RESULT_FAILURE_DETAILS, failureDetails);
        }
        // A new formatter is built per call because SimpleDateFormat is not thread-safe; the time
        // uses the server's default time zone.
        result.put(RESULT_CREATE_TIME, new SimpleDateFormat(DATE_FORMAT).format(new Date()));
        return result;
    }
}
