/*
 * Stand-in for the platform's SDKServiceHelper.
 */
package kd.fi.arapcommon.helper;

public class SDKServiceHelper {
}
