/*
 * Stand-in for the platform's ReportQueryParam: carries the FilterInfo of a report query.
 */
package kd.bos.entity.report;

public class ReportQueryParam {

    private FilterInfo filter;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
