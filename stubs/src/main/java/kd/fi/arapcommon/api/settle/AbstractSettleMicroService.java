/*
 * Stand-in for the shared AR/AP module's settle micro-service: settles the given bills of a relation
 * by dispatching to the settle template that the app's relation map names, in the app that owns the
 * settle record entity, and returns the ids of the settle records that the template saved.
 */
package kd.fi.arapcommon.api.settle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractSettleMicroService {

    protected abstract Map<String, String> getSettleRelationToServiceNameMap();

    protected abstract String getSettleRecordEntity();

    protected abstract Log getLogger();

    public List<Long> settle(String settleRelation, String mainEntity, List<Long> mainIds, String asstEntity, List<Long> asstIds) {
        String serviceName = getSettleRelationToServiceNameMap().get(settleRelation);
        if (serviceName == null) {
            throw new KDBizException("unsupported settle relation: " + settleRelation);
        }
        String recordEntity = getSettleRecordEntity();
        String appId = recordEntity.substring(0, recordEntity.indexOf('_'));
        DynamicObject[] mains = BusinessDataServiceHelper.load(mainEntity, "id", new QFilter("id", "in", mainIds).toArray());
        DynamicObject[] assts = BusinessDataServiceHelper.load(asstEntity, "id", new QFilter("id", "in", asstIds).toArray());
        if (mains.length == 0 || assts.length == 0) {
            throw new KDBizException("no bills to settle: " + mainEntity + " " + mainIds + ", " + asstEntity + " " + asstIds);
        }
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setSettleDate(new Date());
        if ("ar".equals(appId)) {
            scheme.setSettleEntryParam(ArApHelper.getArSettleParam(mains[0].get("org.id")));
        }
        Set<Long> before = new HashSet<>(recordIds(recordEntity));
        DispatchServiceHelper.invokeBizService("fi", appId, serviceName, "settle", mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
        List<Long> recordIds = new ArrayList<>();
        for (Long id : recordIds(recordEntity)) {
            if (!before.contains(id)) {
                recordIds.add(id);
            }
        }
        getLogger().info("{}: {} settled {} against {}, records {}", settleRelation, serviceName, mainIds, asstIds, recordIds);
        return recordIds;
    }

    private static List<Long> recordIds(String recordEntity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(recordEntity, "id", new QFilter[0])) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
