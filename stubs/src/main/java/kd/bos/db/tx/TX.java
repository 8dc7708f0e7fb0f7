/*
 * Stand-in for the platform's transactions: TX.required joins the open transaction or begins one.
 * One transaction covers the SQL connections (H2) and the in-memory store (DataStore).
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.DataStore;

public class TX {

    private static final List<Connection> CONNECTIONS = new ArrayList<>();
    private static int depth;
    private static boolean rollback;
    private static Object snapshot;

    public static synchronized TXHandle required(String name) {
        if (depth++ == 0) {
            rollback = false;
            snapshot = DataStore.snapshot();
            for (Connection conn : CONNECTIONS) {
                setAutoCommit(conn, false);
            }
        }
        return new TXHandle();
    }

    /** A new SQL connection takes part in transactions from now on. */
    public static synchronized void join(Connection conn) {
        CONNECTIONS.add(conn);
        setAutoCommit(conn, depth == 0);
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static synchronized void end() {
        if (--depth > 0) {
            return;
        }
        try {
            for (Connection conn : CONNECTIONS) {
                if (rollback) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        if (rollback) {
            DataStore.restore(snapshot);
        }
        snapshot = null;
    }

    private static void setAutoCommit(Connection conn, boolean autoCommit) {
        try {
            conn.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
