/*
 * Declares a parameter-map query returning confirmed price-and-tax amounts keyed by Long id.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 项目销售成本结转服务
 */
public interface ProjectSaleCostTransferService {

    Map<Long, BigDecimal> queryConfirmedPriceTax(Map<String, Object> param);
}
