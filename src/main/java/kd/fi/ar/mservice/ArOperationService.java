/*
 * Declares one call that runs a named operation on the given ids of an entity and returns the
 * platform's operation result.
 */
package kd.fi.ar.mservice;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 应收单据操作微服务
 */
public interface ArOperationService {

    OperationResult execute(String operation, String entity, List<Long> ids);
}
