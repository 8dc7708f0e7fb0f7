package kd.fi.ar.mservice;

import kd.fi.arapcommon.service.AbstractSettleTemplate;

/**
 * 应收单为主方的结算模板
 */
public abstract class AbstractArSettleService extends AbstractSettleTemplate {
}
