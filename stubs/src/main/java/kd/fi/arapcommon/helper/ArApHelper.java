/*
 * Stand-in for the shared AR/AP module's ArApHelper: AR/AP parameters and initialisation state
 * from the stand-in database, write-back merging and stack-trace text.
 */
package kd.fi.arapcommon.helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;

public class ArApHelper {

    /** The AR settle-entry parameter of an org (2 = plan entries), 1 when not set. */
    public static int getArSettleParam(Object orgId) {
        return getSettleParam(orgId, "ar_settleparam");
    }

    /** The AP settle-entry parameter of an org (2 = plan entries), 1 when not set. */
    public static int getApSettleParam(long orgId) {
        return getSettleParam(orgId, "ap_settleparam");
    }

    private static int getSettleParam(Object orgId, String key) {
        Object value = SystemParameterHelper.getParam(orgId, key);
        return value == null ? 1 : Integer.parseInt(value.toString());
    }

    /** True while no org has finished AR initialisation. */
    public static boolean queryArIsNotInit() {
        return !isInit("ar_init");
    }

    /** True while no org has finished AP initialisation. */
    public static boolean queryApIsNotInit() {
        return !isInit("ap_init");
    }

    private static boolean isInit(String entity) {
        return !QueryServiceHelper.query(entity, "org", new QFilter[]{new QFilter("isfinishinit", "=", true)}).isEmpty();
    }

    public static String getStackTraceMessage(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** One info per target row: the first info of the row with the amounts of all its infos summed. */
    public static Map<Long, DisposerInfo> processWriteBackMap(Map<Long, List<DisposerInfo>> srcMap) {
        Map<Long, DisposerInfo> result = new HashMap<>(srcMap.size());
        for (Map.Entry<Long, List<DisposerInfo>> e : srcMap.entrySet()) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DisposerInfo info : e.getValue()) {
                sum = sum.add(info.getDisposeAmt());
            }
            DisposerInfo first = e.getValue().get(0);
            result.put(e.getKey(), new DisposerInfo(first.getSourceId(), first.getSourceEntryId(), sum));
        }
        return result;
    }

}
