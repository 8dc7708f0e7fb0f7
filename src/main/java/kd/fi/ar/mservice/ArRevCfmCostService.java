/*
 * Declares a map-based call that fetches inventory cost for AR revenue confirmation bills.
 */
package kd.fi.ar.mservice;

import java.util.Map;

/**
 * 应收收入确认单获取存货成本服务
 */
public interface ArRevCfmCostService {

    Map<String, Object> getInventoryCost(Map<String, Object> requestBody);
}
