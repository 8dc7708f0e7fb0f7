/*
 * Configures the shared settle micro-service for receivables by supplying, through the overridden
 * getters, a fixed map from settle relation values to service names, the ar_settlerecord entity
 * and a class logger.
 */
package kd.fi.ar.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.settle.AbstractSettleMicroService;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 应收结算服务具体实现。
 *
 **/
public class ArSettleServiceImpl extends AbstractSettleMicroService implements ArSettleService {

    private static final Log logger = LogFactory.getLog(ArSettleServiceImpl.class);

    /**
     * Filled once in the static block at class load. Each relation maps to one service name, but
     * the liquidation and clearing relations both map to PUSHARLIQUIDATION.
     */
    private static final Map<String, String> AR_SETTLE_RELATION_TO_SERVICE_NAME = new HashMap<>();

    static {
        AR_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.RECSETTLE.getValue(), ServiceNameEnum.ARRECSETTLE.getValue());
        AR_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.ARSELF.getValue(), ServiceNameEnum.ARSELFSETTLE.getValue());
        AR_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.RECSELF.getValue(), ServiceNameEnum.RECSELFSETTLE.getValue());
        AR_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.ARAPSETTLE.getValue(), ServiceNameEnum.ARAPSETTLE.getValue());
        AR_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.RECPAYSETTLE.getValue(), ServiceNameEnum.RECPAYSETTLE.getValue());
        AR_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.ARPAYSETTLE.getValue(), ServiceNameEnum.ARPAYSETTLE.getValue());
        AR_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.BADDEBTRECOVERY.getValue(), ServiceNameEnum.BADDEBTRECOVERY.getValue());
        AR_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.ARLIQUIDATIONSETTLE.getValue(), ServiceNameEnum.PUSHARLIQUIDATION.getValue());
        AR_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.RECCLEARINGSETTLE.getValue(), ServiceNameEnum.PUSHARLIQUIDATION.getValue());
        AR_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.ARWRITEOFF.getValue(), ServiceNameEnum.FINARWRITEOFF.getValue());
    }

    /**
     * Returns the static map itself, so every caller sees the same instance.
     */
    @Override
    protected Map<String, String> getSettleRelationToServiceNameMap() {
        return AR_SETTLE_RELATION_TO_SERVICE_NAME;
    }

    @Override
    protected String getSettleRecordEntity() {
        return "ar_settlerecord";
    }

    @Override
    protected Log getLogger() {
        return logger;
    }
}
