/*
 * Stand-in for the platform's marker of an idempotent distributed-transaction service.
 */
package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public interface IdempotentService {

    IdempotentProperties getIdempotentProperties(Object params, Object p1);
}
