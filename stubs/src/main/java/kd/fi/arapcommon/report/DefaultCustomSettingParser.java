/*
 * Stand-in for the shared AR/AP module's DefaultCustomSettingParser: the dimensions are the filter's
 * statisticaldimension followed by currency; there are no custom filters; rows sort by the dimensions.
 */
package kd.fi.arapcommon.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

public class DefaultCustomSettingParser implements RptCustomSettingParser {

    private final String statisticalDimension;

    public DefaultCustomSettingParser(ReportQueryParam queryParam) {
        this.statisticalDimension = queryParam.getFilter().getString("statisticaldimension");
    }

    /** A new mutable list on each call, so callers may add to it. */
    @Override
    public List<String> getStatisticalDimensions() {
        List<String> dimensions = new ArrayList<>(3);
        dimensions.add(statisticalDimension);
        dimensions.add("currency");
        return dimensions;
    }

    @Override
    public List<QFilter> getCustomFilters() {
        return new ArrayList<>(0);
    }

    @Override
    public List<String> getSortFields() {
        return getStatisticalDimensions();
    }
}
