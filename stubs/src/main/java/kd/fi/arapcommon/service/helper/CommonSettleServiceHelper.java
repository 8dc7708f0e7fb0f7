/*
 * Stand-in for the platform's CommonSettleServiceHelper.
 */
package kd.fi.arapcommon.service.helper;

public class CommonSettleServiceHelper {
}
