/*
 * Declares moving an amount of an AR bill to a customer, returning a Long id.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;

/**
 * 应收单转付微服务
 */
public interface ArTransferPayService {

    Long transfer(Long billId, Long customerId, BigDecimal amount);
}
