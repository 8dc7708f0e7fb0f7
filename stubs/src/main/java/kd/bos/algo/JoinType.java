/*
 * Stand-in for the platform's DataSet engine: the kinds of join.
 */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, FULL
}
