/*
 * Stand-in for the platform's AbstractBusWoffMicroService.
 */
package kd.fi.arapcommon.api.woff;

public abstract class AbstractBusWoffMicroService {
}
