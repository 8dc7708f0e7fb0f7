/*
 * Stand-in for the platform's DataSet engine: groupBy(fields) followed by sum/count and finish().
 * Groups keep the order in which they first appear; numbers group by value.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] fields;
    private final List<String> names = new ArrayList<>();
    /** One per aggregate: the parsed sum expression, or null for count. */
    private final List<Expr> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String expr, String alias) {
        names.add(alias);
        sums.add(Expr.parse(expr));
        return this;
    }

    /** Adds the row count of each group as the Long field "count". */
    public GroupbyDataSet count() {
        names.add("count");
        sums.add(null);
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] indexes = new int[fields.length];
        String[] outNames = new String[fields.length + names.size()];
        for (int i = 0; i < fields.length; i++) {
            indexes[i] = meta.requireIndex(fields[i]);
            outNames[i] = meta.getFieldNames()[indexes[i]];
        }
        for (int i = 0; i < names.size(); i++) {
            outNames[fields.length + i] = names.get(i);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.getRows()) {
            List<Object> key = new ArrayList<>(fields.length);
            for (int index : indexes) {
                key.add(Expr.key(row[index]));
            }
            Object[] out = groups.get(key);
            if (out == null) {
                out = new Object[outNames.length];
                for (int i = 0; i < indexes.length; i++) {
                    out[i] = row[indexes[i]];
                }
                for (int i = 0; i < sums.size(); i++) {
                    // A sum skips nulls and starts at 0, so an all-null group sums to 0 (readers take null as 0).
                    out[fields.length + i] = sums.get(i) == null ? (Object) 0L : BigDecimal.ZERO;
                }
                groups.put(key, out);
            }
            for (int i = 0; i < sums.size(); i++) {
                int at = fields.length + i;
                if (sums.get(i) == null) {
                    out[at] = (Long) out[at] + 1;
                } else {
                    Object v = sums.get(i).eval(source.resolver(row));
                    if (v != null) {
                        out[at] = ((BigDecimal) out[at]).add(Expr.toBigDecimal(v));
                    }
                }
            }
        }
        return new DataSet(new RowMeta(outNames), new ArrayList<>(groups.values()));
    }
}
