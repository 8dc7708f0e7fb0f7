/*
 * Stand-in for the platform's FinArBillHandleHelper.
 */
package kd.fi.arapcommon.service.helper;

public class FinArBillHandleHelper {
}
