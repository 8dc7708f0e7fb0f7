/*
 * Stand-in for the shared AR/AP module's StringUtils.
 */
package kd.fi.arapcommon.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
