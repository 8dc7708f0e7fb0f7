/*
 * Stand-in for the shared AR/AP module's operation micro-service: runs an operation on bills through
 * the platform's operation service and returns its result.
 */
package kd.fi.arapcommon.service;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public abstract class AbstractOperationService {

    private static final Log logger = LogFactory.getLog(AbstractOperationService.class);

    public OperationResult execute(String operation, String entity, List<Long> ids) {
        OperationResult result = OperationServiceHelper.executeOperate(operation, entity, ids.toArray(), OperateOption.create());
        logger.info("{} {} {}: succeeded {}, errors {}", operation, entity, ids, result.getSuccessPkIds(), result.getErrors());
        return result;
    }
}
