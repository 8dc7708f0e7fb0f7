/*
 * Picks a new settlement template for a relation value by comparing the value with the
 * SettleRelationEnum values in turn, and rejects anything else with a business exception.
 */
package kd.fi.ar.mservice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;

/**
 * 按结算关系取结算模板
 */
public class SettleServiceFactory {

    /**
     * The enum value is the receiver of equals, so a null relation matches no branch and ends in
     * the exception, not a NullPointerException. Every call builds a new template.
     */
    public static AbstractSettleTemplate getService(String settleRelation) {
        if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
            return new ArReceiveSettleService();
        }
        if (SettleRelationEnum.ARSELF.getValue().equals(settleRelation)) {
            return new ArSelfSettleService();
        }
        if (SettleRelationEnum.RECSELF.getValue().equals(settleRelation)) {
            return new RecSelfSettleService();
        }
        if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
            return new ArApSettleService();
        }
        if (SettleRelationEnum.RECPAYSETTLE.getValue().equals(settleRelation)) {
            return new RecPaySettleService();
        }
        // The message is loaded as a localized resource, with the unsupported relation filled into
        // the placeholder.
        throw new KDBizException(ResManager.loadKDString("不支持的结算关系：%s", "SettleServiceFactory_0", "fi-ar-mservice",
                settleRelation));
    }
}
