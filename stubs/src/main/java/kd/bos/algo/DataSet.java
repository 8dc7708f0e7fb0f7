/*
 * Stand-in for the platform's DataSet engine: an in-memory list of rows with a RowMeta, read once
 * through hasNext/next or as an Iterable; every operation returns a new DataSet over all rows.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Object[]> rows;
    /**
     * The read position used only by hasNext and next. Select, filter, orderBy and the other
     * operations ignore it and always read every row, even after a full pass has made hasNext
     * false. The platform's DataSet, by contrast, can be iterated only once and needs copy() for a
     * second pass.
     */
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** All rows, values in field order (for other stand-ins). */
    public List<Object[]> getRows() {
        return rows;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /**
     * The copy shares this DataSet's row list but starts its own cursor at zero. It can therefore
     * reread all rows even after this one has been read to the end.
     */
    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    @Override
    public void close() {
        // Closing here only moves the cursor past the last row, so hasNext becomes false and later
        // operations still see every row. Nothing is released, unlike the platform's DataSet,
        // whose close frees the resources behind it.
        cursor = rows.size();
    }

    public DataSet select(String... exprs) {
        return select(String.join(",", exprs));
    }

    public DataSet select(String selectList) {
        List<String[]> items = Expr.splitSelectList(selectList);
        String[] names = new String[items.size()];
        Expr[] exprs = new Expr[items.size()];
        for (int i = 0; i < names.length; i++) {
            exprs[i] = Expr.parse(items.get(i)[0]);
            names[i] = items.get(i)[1];
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = new Object[exprs.length];
            for (int i = 0; i < exprs.length; i++) {
                values[i] = exprs[i].eval(resolver(row));
            }
            out.add(values);
        }
        return new DataSet(new RowMeta(names), out);
    }

    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (Boolean.TRUE.equals(e.eval(resolver(row)))) {
                out.add(row);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet addField(String expr, String alias) {
        Expr e = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = Arrays.copyOf(row, row.length + 1);
            values[row.length] = e.eval(resolver(row));
            out.add(values);
        }
        return new DataSet(new RowMeta(append(meta.getFieldNames(), alias)), out);
    }

    public DataSet addNullField(String... names) {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            out.add(Arrays.copyOf(row, row.length + names.length));
        }
        return new DataSet(new RowMeta(append(meta.getFieldNames(), names)), out);
    }

    /** Rows of both, matched by position; the names are this DataSet's. */
    public DataSet union(DataSet other) {
        if (other.meta.getFieldCount() != meta.getFieldCount()) {
            throw new IllegalArgumentException("union needs the same field count: "
                    + Arrays.toString(meta.getFieldNames()) + " vs " + Arrays.toString(other.meta.getFieldNames()));
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.addAll(other.rows);
        return new DataSet(meta, out);
    }

    /** Each field is "name [asc|desc]"; a null is the smallest value. The sort is stable. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            int index = meta.requireIndex(parts[0]);
            Comparator<Object> values = Comparator.nullsFirst(Expr::compare);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            order = order.thenComparing(row -> row[index], desc ? values.reversed() : values);
        }
        List<Object[]> out = new ArrayList<>(rows);
        Collections.sort(out, order);
        return new DataSet(meta, out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    /** Resolves field names (any case) against one row of this DataSet. */
    Function<String, Object> resolver(Object[] row) {
        return name -> row[meta.requireIndex(name)];
    }

    private static String[] append(String[] names, String... more) {
        String[] all = Arrays.copyOf(names, names.length + more.length);
        System.arraycopy(more, 0, all, names.length, more.length);
        return all;
    }
}
