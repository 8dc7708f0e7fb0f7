/*
 * Stand-in for the platform's base of distributed-transaction services: execute is what the runner
 * calls. An IdempotentService whose key already ran successfully is not run again.
 */
package kd.bos.kdtx.sdk.ext.provider;

import java.util.HashSet;
import java.util.Set;

import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {

    private static final Set<String> EXECUTED = new HashSet<>();

    public DtxResponse execute(Object params, Object inParams) throws Exception {
        String key = null;
        if (this instanceof IdempotentService) {
            key = ((IdempotentService) this).getIdempotentProperties(params, inParams).getKey();
            synchronized (EXECUTED) {
                if (EXECUTED.contains(key)) {
                    return null;
                }
            }
        }
        DtxResponse response = doExecute(params, inParams);
        if (key != null) {
            synchronized (EXECUTED) {
                EXECUTED.add(key);
            }
        }
        return response;
    }

    protected abstract DtxResponse doExecute(Object params, Object inParams) throws Exception;
}
