/*
 * Stand-in for the platform's DataSet engine: join(other[, type]).on(left, right)...
 * .select(leftFields, rightFields).finish(). All on-pairs must match by value; null keys never
 * match. Unmatched rows of a LEFT/FULL join get nulls for the other side.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /** Each entry is "name", "name alias" or "name as alias"; without select all fields are kept. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<String> names = new ArrayList<>();
        List<Expr> leftExprs = parse(leftFields == null ? left.getRowMeta().getFieldNames() : leftFields, names);
        List<Expr> rightExprs = parse(rightFields == null ? right.getRowMeta().getFieldNames() : rightFields, names);
        List<Object[]> rightRows = right.getRows();
        boolean[] rightMatched = new boolean[rightRows.size()];
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.getRows()) {
            boolean matched = false;
            for (int r = 0; r < rightRows.size(); r++) {
                if (matches(l, rightRows.get(r))) {
                    matched = true;
                    rightMatched[r] = true;
                    out.add(row(l, rightRows.get(r), leftExprs, rightExprs));
                }
            }
            if (!matched && type != JoinType.INNER) {
                out.add(row(l, null, leftExprs, rightExprs));
            }
        }
        for (int r = 0; r < rightRows.size() && type == JoinType.FULL; r++) {
            if (!rightMatched[r]) {
                out.add(row(null, rightRows.get(r), leftExprs, rightExprs));
            }
        }
        return new DataSet(new RowMeta(names.toArray(new String[0])), out);
    }

    private static List<Expr> parse(String[] fields, List<String> names) {
        List<Expr> exprs = new ArrayList<>(fields.length);
        for (String f : fields) {
            String[] item = Expr.splitSelectList(f).get(0);
            exprs.add(Expr.parse(item[0]));
            names.add(item[1]);
        }
        return exprs;
    }

    private boolean matches(Object[] l, Object[] r) {
        for (String[] pair : on) {
            Object a = l[left.getRowMeta().requireIndex(pair[0])];
            Object b = r[right.getRowMeta().requireIndex(pair[1])];
            if (a == null || b == null || !Objects.equals(Expr.key(a), Expr.key(b))) {
                return false;
            }
        }
        return true;
    }

    private Object[] row(Object[] l, Object[] r, List<Expr> leftExprs, List<Expr> rightExprs) {
        Object[] values = new Object[leftExprs.size() + rightExprs.size()];
        for (int i = 0; i < leftExprs.size(); i++) {
            values[i] = l == null ? null : leftExprs.get(i).eval(left.resolver(l));
        }
        for (int i = 0; i < rightExprs.size(); i++) {
            values[leftExprs.size() + i] = r == null ? null : rightExprs.get(i).eval(right.resolver(r));
        }
        return values;
    }
}
