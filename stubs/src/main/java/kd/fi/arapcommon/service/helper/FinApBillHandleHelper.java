/*
 * Stand-in for the platform's FinApBillHandleHelper.
 */
package kd.fi.arapcommon.service.helper;

public class FinApBillHandleHelper {
}
