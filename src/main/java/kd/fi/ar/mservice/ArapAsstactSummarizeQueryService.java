/*
 * Declares a map-in, map-out query for AR/AP counterparty summary data.
 */
package kd.fi.ar.mservice;

import java.util.Map;

/**
 * 往来汇总查询服务
 */
public interface ArapAsstactSummarizeQueryService {

    Map<String, Object> queryAsstactSummarizeData(Map<String, Object> requestBody);
}
