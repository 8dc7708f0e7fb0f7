/*
 * Stand-in for the shared AR/AP module's AbsAutoSettleService: the settle lock of auto settlement.
 * A bill stays locked by the thread that locked it until the settlement that follows ends (the
 * settle template releases the thread's locks); another thread that asks for it meanwhile is refused.
 */
package kd.fi.arapcommon.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDBizException;

public abstract class AbsAutoSettleService {

    private static final Map<String, Thread> LOCKS = new ConcurrentHashMap<>();

    protected void addSettleLock(DynamicObject[] mains, DynamicObject[] assts) {
        Thread me = Thread.currentThread();
        for (DynamicObject bill : ArrayUtils.addAll(mains, assts)) {
            String key = bill.getDataEntityType().getName() + "#" + bill.getPkValue();
            Thread owner = LOCKS.merge(key, me, (old, mine) -> old.isAlive() ? old : mine);
            if (owner != me) {
                throw new KDBizException(String.format("The bill %s is being settled by another thread.", key));
            }
        }
    }

    /** Releases the locks the current thread holds; called when a settlement ends. */
    static void releaseLocks() {
        Thread me = Thread.currentThread();
        LOCKS.values().removeIf(owner -> owner == me);
    }
}
