/*
 * Stand-in for the shared AR/AP module's DBRouteConst: the AR and AP database routes.
 */
package kd.fi.arapcommon.consts;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute AR = new DBRoute("ar");
    public static final DBRoute AP = new DBRoute("ap");
}
