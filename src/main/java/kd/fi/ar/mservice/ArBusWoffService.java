/*
 * Declares the reversal call for AR estimate bills, taking bill ids and entry ids.
 */
package kd.fi.ar.mservice;

import java.util.List;

/**
 * 应收暂估单冲回微服务
 */
public interface ArBusWoffService {

    void woff(List<Long> billIds, List<Long> entryIds);
}
