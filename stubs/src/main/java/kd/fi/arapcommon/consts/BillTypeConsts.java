/*
 * Stand-in for the shared AR/AP module's bill type constants: ids of bill type records.
 */
package kd.fi.arapcommon.consts;

public class BillTypeConsts {

    /** The bill type of project revenue confirmations. */
    public static final Long AR_REVCFM_PROJECT_ID = 1001L;
}
