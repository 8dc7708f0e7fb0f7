/*
 * Maps service names to implementation classes and hands out a new instance on each lookup. The
 * map is filled once in the static block when the class loads, and after that getService only
 * reads it. Because each call instantiates the class reflectively, callers never share an
 * instance.
 */
package kd.fi.ar.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.fi.arapcommon.api.param.ServiceNameEnum;

/**
 * 应收微服务工厂：平台按服务名分发到此处登记的实现。
 *
 **/
public class ServiceFactory {

    /**
     * Filled once in the static block at class load; a name that is not here is not served by this
     * module.
     */
    private static final Map<String, Class<?>> SERVICE_MAP = new HashMap<>();

    static {
        // Keys are matched by exact, case-sensitive string equality in getService.
        SERVICE_MAP.put("ArSettleService", ArSettleServiceImpl.class);
        SERVICE_MAP.put("ArBusWoffService", ArBusWoffServiceImpl.class);
        SERVICE_MAP.put("ArTransferPayService", ArTransferPayServiceImpl.class);
        SERVICE_MAP.put("ArOperationService", ArOperationServiceImpl.class);
        SERVICE_MAP.put("ArNextPeriodService", ArNextPeriodServiceImpl.class);
        SERVICE_MAP.put("ArRevCfmCostService", ArRevCfmCostServiceImpl.class);
        SERVICE_MAP.put("ArapAsstactDetailQueryService", ArapAsstactDetailQueryServiceImpl.class);
        SERVICE_MAP.put("ArapAsstactSummarizeQueryService", ArapAsstactSummarizeQueryServiceImpl.class);
        SERVICE_MAP.put("ProjectSaleCostTransferService", ProjectSaleCostTransferServiceImpl.class);
        // These keys come from ServiceNameEnum values. If one equalled a plain string key in this
        // block, the later put would silently replace the earlier class.
        SERVICE_MAP.put(ServiceNameEnum.ARRECSETTLE.getValue(), ArReceiveSettleService.class);
        SERVICE_MAP.put(ServiceNameEnum.ARSELFSETTLE.getValue(), ArSelfSettleService.class);
        SERVICE_MAP.put(ServiceNameEnum.RECSELFSETTLE.getValue(), RecSelfSettleService.class);
        SERVICE_MAP.put(ServiceNameEnum.ARAPSETTLE.getValue(), ArApSettleService.class);
        SERVICE_MAP.put(ServiceNameEnum.RECPAYSETTLE.getValue(), RecPaySettleService.class);
        SERVICE_MAP.put("ArRecManualSettleService", ArRecManualSettleService.class);
        SERVICE_MAP.put("ArApManualSettleService", ArApManualSettleService.class);
        SERVICE_MAP.put("ArSelfManualSettleService", ArSelfManualSettleService.class);
        SERVICE_MAP.put("RecPayManualSettleService", RecPayManualSettleService.class);
        SERVICE_MAP.put("RecSelfManualSettleService", RecSelfManualSettleService.class);
    }

    /**
     * Returns null for an unknown name; HashMap also allows a null lookup, which gives null too.
     * Otherwise it calls the class's no-argument constructor, so every registered class needs an
     * accessible one.
     */
    public static Object getService(String serviceName) {
        Class<?> clazz = SERVICE_MAP.get(serviceName);
        if (clazz == null) {
            return null;
        }
        try {
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            // Reflection failures are wrapped unchecked, so callers get an IllegalStateException
            // rather than null. An exception thrown inside the constructor itself passes through
            // Class.newInstance unwrapped.
            throw new IllegalStateException(e);
        }
    }
}
