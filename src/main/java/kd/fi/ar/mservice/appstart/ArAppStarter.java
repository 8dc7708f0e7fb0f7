/*
 * At application start, points the static hooks on ArInitializer at the matching SDKServiceHelper
 * methods. Calls made through the SDK entry points for settlement, bill pushes, write-offs and
 * transfer then run this module's implementations. The hooks are plain field assignments, so they
 * only hold these targets once start() has run. Running it again reassigns the same targets.
 */
package kd.fi.ar.mservice.appstart;

import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.helper.SDKServiceHelper;
import kd.sdk.fi.ar.ArInitializer;

public class ArAppStarter implements AppStarter {

    private static Log logger = LogFactory.getLog(ArAppStarter.class);
    @Override
    public void start() {
        logger.info("ArAppStarter-start-begin");
        // Each assignment replaces whatever the hook held before.
        ArInitializer.arRecNoAssignSettle = SDKServiceHelper::arRecNoAssignSettle;
        ArInitializer.arRecAssignSettle = SDKServiceHelper::arRecAssignSettle;
        ArInitializer.arApNoAssignSettle = SDKServiceHelper::arApNoAssignSettle;
        ArInitializer.arApAssignSettle = SDKServiceHelper::arApAssignSettle;
        ArInitializer.arSelfNoAssignSettle = SDKServiceHelper::arSelfNoAssignSettle;
        ArInitializer.arSelfAssignSettle = SDKServiceHelper::arSelfAssignSettle;
        ArInitializer.recPayNoAssignSettle = SDKServiceHelper::recPayNoAssignSettle;
        ArInitializer.recPayAssignSettle = SDKServiceHelper::recPayAssignSettle;
        ArInitializer.recSelfNoAssignSettle = SDKServiceHelper::recSelfNoAssignSettle;
        ArInitializer.recSelfAssignSettle = SDKServiceHelper::recSelfAssignSettle;
        ArInitializer.assignBillPushFinAr = SDKServiceHelper::assignBillPushFinAr;
        // The entry-level push hooks are lambdas that pass the source type, target type and id
        // list through unchanged. They act the same as the method references around them.
        ArInitializer.assignBillEntryPushFinAr = (sourceBillType, targetBillType, idList) -> SDKServiceHelper.assignBillEntryPushFinAr(sourceBillType, targetBillType, idList);
        ArInitializer.assignBillPushBusAr = SDKServiceHelper::assignBillPushBusAr;
        ArInitializer.assignBillEntryPushBusAr = (sourceBillType, targetBillType, idList) -> SDKServiceHelper.assignBillEntryPushBusAr(sourceBillType, targetBillType, idList);
        ArInitializer.finArBillWriteOff = SDKServiceHelper::finArBillWriteOff;
        ArInitializer.busArBillWoff = SDKServiceHelper::busArBillWoff;
        ArInitializer.busArEntryWoff = SDKServiceHelper::busArEntryWoff;
        ArInitializer.finArTransfer = SDKServiceHelper::finArTransfer;
        logger.info("ArAppStarter-start-end");
    }
}
