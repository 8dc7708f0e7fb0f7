/*
 * Stand-in for the platform's AbstractTransferPayMicroService.
 */
package kd.fi.arapcommon.api.transfer;

public abstract class AbstractTransferPayMicroService {
}
