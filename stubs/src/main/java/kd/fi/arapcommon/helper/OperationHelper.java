/*
 * Stand-in for the shared AR/AP module's OperationHelper: throws when any bill of an operation failed.
 */
package kd.fi.arapcommon.helper;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationHelper {

    public static void assertResult(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(String.join("; ", result.getErrors()));
        }
    }
}
