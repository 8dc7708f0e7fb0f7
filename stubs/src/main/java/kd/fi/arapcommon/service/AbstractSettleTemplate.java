/*
 * Stand-in for the platform's AbstractSettleTemplate.
 */
package kd.fi.arapcommon.service;

public abstract class AbstractSettleTemplate {
}
