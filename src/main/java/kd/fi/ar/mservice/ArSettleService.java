/*
 * Declares the settle call, which takes a relation plus main and auxiliary entities with their ids
 * and returns a list of ids.
 */
package kd.fi.ar.mservice;

import java.util.List;

/**
 * 应收结算微服务
 */
public interface ArSettleService {

    List<Long> settle(String settleRelation, String mainEntity, List<Long> mainIds, String asstEntity, List<Long> asstIds);
}
