/*
 * Stand-in for the platform OpenAPI's OperationHelper: throws only when no bill succeeded.
 */
package kd.bos.open.v3.core.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationHelper {

    public static void check(OperationResult result) {
        if (!result.isSuccess() && result.getSuccessPkIds().isEmpty()) {
            throw new KDBizException(String.join("; ", result.getErrors()));
        }
    }
}
