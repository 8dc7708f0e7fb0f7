/*
 * Stand-in for the platform's idempotency properties of a distributed-transaction service: its key.
 */
package kd.bos.kdtx.common.idemponent.properties;

public interface IdempotentProperties {

    String getKey();
}
