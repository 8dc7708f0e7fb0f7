/*
 * Stand-in for the platform's RecBillHandlerHelper.
 */
package kd.fi.arapcommon.service.helper;

public class RecBillHandlerHelper {
}
