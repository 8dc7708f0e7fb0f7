/*
 * Stand-in for the platform's IManualSettleService.
 */
package kd.fi.arapcommon.service;

public interface IManualSettleService {
}
