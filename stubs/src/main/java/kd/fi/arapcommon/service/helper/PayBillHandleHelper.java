/*
 * Stand-in for the platform's PayBillHandleHelper.
 */
package kd.fi.arapcommon.service.helper;

public class PayBillHandleHelper {
}
