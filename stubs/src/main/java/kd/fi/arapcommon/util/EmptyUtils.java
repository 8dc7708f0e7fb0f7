/*
 * Stand-in for the shared AR/AP module's EmptyUtils.
 */
package kd.fi.arapcommon.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class EmptyUtils {

    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }
}
