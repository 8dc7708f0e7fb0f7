/*
 * Stand-in for the platform's AbstractOperationService.
 */
package kd.fi.arapcommon.service;

public abstract class AbstractOperationService {
}
