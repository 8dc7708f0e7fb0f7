/*
 * Adds no behaviour: AbstractOperationService's behaviour is exposed as the AR operation service.
 */
package kd.fi.ar.mservice;

import kd.fi.arapcommon.service.AbstractOperationService;

public class ArOperationServiceImpl extends AbstractOperationService implements ArOperationService {
}
