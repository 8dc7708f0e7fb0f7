/*
 * Stand-in for the shared AR/AP module's TXMocker: joins the open transaction or begins one (TX).
 */
package kd.fi.arapcommon.tx;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class TXMocker {

    public static TXHandle required() {
        return TX.required("TXMocker");
    }
}
