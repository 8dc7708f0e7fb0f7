/*
 * Stand-in for the platform's AbsAutoSettleService.
 */
package kd.fi.arapcommon.service;

public abstract class AbsAutoSettleService {
}
