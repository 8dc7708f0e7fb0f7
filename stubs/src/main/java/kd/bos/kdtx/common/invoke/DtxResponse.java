/*
 * Stand-in for the platform's response of a distributed-transaction step (nothing here reads it).
 */
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
