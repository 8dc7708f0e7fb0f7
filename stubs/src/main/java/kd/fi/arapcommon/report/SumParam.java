/*
 * Stand-in for the shared AR/AP module's SumParam: what DataSetUtils.sum groups by and sums, and
 * which kind of summary row it makes.
 */
package kd.fi.arapcommon.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SumParam {

    /** The kind of summary row; DataSetUtils.sum marks it with sumlevel 1, 2 or -2. */
    public enum SumType {
        SUM(1), TOTAL(2), INIT(-2);

        private final int sumLevel;

        SumType(int sumLevel) {
            this.sumLevel = sumLevel;
        }

        public int getSumLevel() {
            return sumLevel;
        }
    }

    private final SumType sumType;
    private List<String> groupByFields = new ArrayList<>();
    private List<String> summaryFields = new ArrayList<>();

    public SumParam(SumType sumType) {
        this.sumType = sumType;
    }

    public SumType getSumType() {
        return sumType;
    }

    public List<String> getGroupByFields() {
        return groupByFields;
    }

    public void setGroupByFields(List<String> groupByFields) {
        this.groupByFields = new ArrayList<>(groupByFields);
    }

    public void addGroupByField(String[] fields) {
        groupByFields.addAll(Arrays.asList(fields));
    }

    public List<String> getSummaryFields() {
        return summaryFields;
    }

    public void setSummaryFields(List<String> summaryFields) {
        this.summaryFields = new ArrayList<>(summaryFields);
    }

    public void addSummaryField(String[] fields) {
        summaryFields.addAll(Arrays.asList(fields));
    }
}
