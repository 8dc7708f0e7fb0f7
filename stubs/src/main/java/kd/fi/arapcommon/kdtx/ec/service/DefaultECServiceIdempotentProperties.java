/*
 * Stand-in for the shared AR/AP module's default idempotency key of a distributed-transaction
 * service: the service name and the JSON of its params.
 */
package kd.fi.arapcommon.kdtx.ec.service;

import com.alibaba.fastjson.JSON;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public class DefaultECServiceIdempotentProperties implements IdempotentProperties {

    private final String key;

    private DefaultECServiceIdempotentProperties(String key) {
        this.key = key;
    }

    public static IdempotentProperties generate(String name, Object params) {
        return new DefaultECServiceIdempotentProperties(name + ":" + JSON.toJSONString(params));
    }

    @Override
    public String getKey() {
        return key;
    }
}
