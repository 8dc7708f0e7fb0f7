/*
 * Stand-in for the shared AR/AP module's DataSetUtils: summary rows of a DataSet and its field list.
 */
package kd.fi.arapcommon.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.fi.arapcommon.report.SumParam;

public class DataSetUtils {

    /**
     * One row per group of the param's group-by fields, with its summary fields summed, in the
     * columns of the input: sumlevel is the sum type's level and every other field is null.
     */
    public static DataSet sum(DataSet dataSet, SumParam sumParam) {
        List<String> groupBy = sumParam.getGroupByFields();
        GroupbyDataSet grouped = dataSet.groupBy(groupBy.toArray(new String[0]));
        for (String field : sumParam.getSummaryFields()) {
            grouped.sum(field);
        }
        DataSet sums = grouped.finish();
        List<String> select = new ArrayList<>();
        for (String field : getSelectedFields(dataSet)) {
            if ("sumlevel".equalsIgnoreCase(field)) {
                select.add(sumParam.getSumType().getSumLevel() + " " + field);
            } else if (containsIgnoreCase(groupBy, field) || containsIgnoreCase(sumParam.getSummaryFields(), field)) {
                select.add(field);
            } else {
                select.add("null " + field);
            }
        }
        return sums.select(String.join(",", select));
    }

    /** The DataSet's field names in column order, as a new mutable list. */
    public static List<String> getSelectedFields(DataSet dataSet) {
        return new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
    }

    private static boolean containsIgnoreCase(List<String> fields, String field) {
        for (String f : fields) {
            if (f.equalsIgnoreCase(field)) {
                return true;
            }
        }
        return false;
    }
}
