/*
 * Stand-in for the platform's resource manager: returns the text, formatted with its arguments.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String projectKey, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
