/*
 * Stand-in for the platform's transaction handle: the outermost handle commits on close() unless
 * markRollback() was called anywhere inside, in which case the SQL and the in-memory store return
 * to where they were when it began.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        TX.end();
    }
}
