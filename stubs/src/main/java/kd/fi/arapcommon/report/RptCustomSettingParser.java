/*
 * Stand-in for the shared AR/AP module's RptCustomSettingParser: what a report's custom settings
 * give its queries (statistical dimensions, extra filters, sort fields).
 */
package kd.fi.arapcommon.report;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface RptCustomSettingParser {

    List<String> getStatisticalDimensions();

    List<QFilter> getCustomFilters();

    List<String> getSortFields();
}
