/*
 * Fetches inventory cost for revenue confirmation bills (ar_revcfmbill). It validates a request
 * map holding a list of ids and runs the getinventorycost operation on those bills. It then reads
 * back the inventorycost field of the bills the operation reports as successful. The response
 * pairs those successful ids with a current timestamp and, when any cost row was read, an
 * id-to-cost map. Costs are queried only after the operation, and only for its successful ids.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.core.util.OperationHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 应收收入确认单获取存货成本服务实现类
 *
 */
public class ArRevCfmCostServiceImpl implements ArRevCfmCostService {

    private static final Log logger = LogFactory.getLog(ArRevCfmCostServiceImpl.class);

    private static final String BILL_TYPE = "ar_revcfmbill";
    private static final String OPERATION = "getinventorycost";
    private static final String PARAM_ID = "id";
    private static final String RESULT_ID = "id";
    private static final String RESULT_MODIFY_TIME = "modify_time";
    private static final String RESULT_COST = "cost";
    /**
     * A new SimpleDateFormat is built from this pattern on each buildResult call, so no formatter
     * instance is shared between calls.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 获取存货成本
     *
     * @param requestBody 请求体，包含 id
     * @return 返回结果
     */
    public Map<String, Object> getInventoryCost(Map<String, Object> requestBody) {
        logger.info("ArRevCfmCostServiceImpl.getInventoryCost requestBody: " + requestBody);

        // 1. 校验参数
        validateParams(requestBody);

        // 2. 获取 id 数组
        List<?> idList = (List<?>) requestBody.get(PARAM_ID);
        // Every id is converted to Long before the operation runs; a non-numeric string makes
        // Long.parseLong throw NumberFormatException.
        Object[] ids = toObjectArray(idList);
        logger.info("ArRevCfmCostServiceImpl.getInventoryCost: ids.size=" + ids.length);

        // 3. 调用 Server 端 OperationService
        OperateOption option = OperateOption.create();
        OperationResult operationResult = OperationServiceHelper.executeOperate(OPERATION, BILL_TYPE, ids, option);
        OperationHelper.check(operationResult);

        // Only these ids go on to the cost query and into the response, so ids whose operation
        // failed do not appear in the result.
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        logger.info("ArRevCfmCostServiceImpl.getInventoryCost result: successCount=" + successPkIds.size());

        // 4. 查询成本数据
        Map<Long, BigDecimal> costMap = queryCostData(successPkIds);

        // 5. 封装返回结果
        return buildResult(successPkIds, costMap);
    }

    /**
     * 校验参数
     */
    private void validateParams(Map<String, Object> requestBody) {
        // Rejects a missing, non-list or empty id value. The list elements are not checked here,
        // so a null element fails later in toLong with a NullPointerException.
        Object idObj = requestBody.get(PARAM_ID);
        if (idObj == null) {
            throw new IllegalArgumentException("parameter 'id' is required");
        }
        if (!(idObj instanceof List)) {
            throw new IllegalArgumentException("parameter 'id' must be a List");
        }
        List<?> idList = (List<?>) idObj;
        if (idList.isEmpty()) {
            throw new IllegalArgumentException("parameter 'id' must not be empty");
        }
    }

    /**
     * 将 List 转换为 Object[] 数组
     */
    private Object[] toObjectArray(List<?> idList) {
        Object[] ids = new Object[idList.size()];
        for (int i = 0; i < idList.size(); i++) {
            ids[i] = toLong(idList.get(i));
        }
        return ids;
    }

    /**
     * 转换为 Long 类型
     */
    private Long toLong(Object idObj) {
        // A Long passes through unchanged, and any other Number is truncated by longValue, so 12.9
        // becomes 12. Anything else is parsed from its string form, so "42" becomes 42.
        if (idObj instanceof Long) {
            return (Long) idObj;
        } else if (idObj instanceof Number) {
            return ((Number) idObj).longValue();
        } else {
            return Long.parseLong(idObj.toString());
        }
    }

    /**
     * 查询成本数据
     */
    private Map<Long, BigDecimal> queryCostData(List<Object> successPkIds) {
        // When nothing succeeded, an empty map is returned and no query runs.
        Map<Long, BigDecimal> costMap = new HashMap<>(8);
        if (successPkIds == null || successPkIds.isEmpty()) {
            return costMap;
        }

        List<Long> revcfmIds = new ArrayList<>(successPkIds.size());
        for (Object pk : successPkIds) {
            revcfmIds.add(toLong(pk));
        }

        // 查询收入确认单的存货成本字段
        QFilter idFilter = new QFilter(PARAM_ID, "in", revcfmIds);
        DynamicObjectCollection bills = QueryServiceHelper.query(BILL_TYPE, "id,inventorycost",
                new QFilter[]{idFilter});

        for (DynamicObject bill : bills) {
            Long id = bill.getLong(PARAM_ID);
            BigDecimal inventoryCost = bill.getBigDecimal("inventorycost");
            // A null inventory cost is stored as zero, so every bill the query returns is in the
            // map; a successful id with no returned row is absent.
            costMap.put(id, inventoryCost != null ? inventoryCost : BigDecimal.ZERO);
        }

        logger.info("ArRevCfmCostServiceImpl.queryCostData: revcfmIds.size=" + revcfmIds.size() + ", costMap.size=" + costMap.size());
        return costMap;
    }

    /**
     * 封装返回结果
     */
    private Map<String, Object> buildResult(List<Object> successPkIds, Map<Long, BigDecimal> costMap) {
        Map<String, Object> result = new HashMap<>(8);
        result.put(RESULT_ID, successPkIds);
        result.put(RESULT_MODIFY_TIME, new SimpleDateFormat(DATE_FORMAT).format(new Date()));

        // The cost key is left out when the map is empty, so such a response carries only id and
        // modify_time.
        if (costMap != null && !costMap.isEmpty()) {
            result.put(RESULT_COST, costMap);
        }

        return result;
    }
}
