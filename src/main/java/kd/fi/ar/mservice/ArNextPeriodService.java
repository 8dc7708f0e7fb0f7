/*
 * Declares a map-in, map-out call that moves AR bills to the next period.
 */
package kd.fi.ar.mservice;

import java.util.Map;

/**
 * 应收单据转下期服务
 */
public interface ArNextPeriodService {

    Map<String, Object> nextPeriod(Map<String, Object> requestBody);
}
