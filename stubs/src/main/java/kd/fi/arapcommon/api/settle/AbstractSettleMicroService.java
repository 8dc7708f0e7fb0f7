/*
 * Stand-in for the platform's AbstractSettleMicroService.
 */
package kd.fi.arapcommon.api.settle;

public abstract class AbstractSettleMicroService {
}
