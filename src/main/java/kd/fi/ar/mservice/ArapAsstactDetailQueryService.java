/*
 * Declares a map-in, map-out query for AR/AP counterparty detail data.
 */
package kd.fi.ar.mservice;

import java.util.Map;

/**
 * 往来明细查询服务
 */
public interface ArapAsstactDetailQueryService {

    Map<String, Object> queryAsstactDetailData(Map<String, Object> requestBody);
}
