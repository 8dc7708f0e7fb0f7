/*
 * Stand-in for the shared AR/AP module's DbMocker: SQL on a route, passed to the DB stand-in.
 */
package kd.fi.arapcommon.db;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DbMocker {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return DB.queryDataSet(algoKey, route, sql);
    }

    public static boolean execute(DBRoute route, String sql) {
        return DB.execute(route, sql);
    }
}
