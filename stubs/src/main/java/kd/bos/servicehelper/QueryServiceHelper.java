/*
 * Stand-in for the platform's query service over the in-memory store (DataStore). One row per bill,
 * or one per entry when a selected field names an entry collection ("entry.x"); a row's keys are
 * the selected paths or their aliases; a reference reads as its id.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> items = Expr.splitSelectList(selectFields);
        DynamicObjectCollection result = new DynamicObjectCollection(entity);
        for (Object[] values : select(entity, items, filters, orderBy, top)) {
            DynamicObject row = result.addNew();
            for (int i = 0; i < items.size(); i++) {
                row.set(items.get(i)[1], values[i]);
            }
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> items = Expr.splitSelectList(selectFields);
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i)[1];
        }
        return new DataSet(new RowMeta(names), select(entity, items, filters, orderBy, top));
    }

    private static List<Object[]> select(String entity, List<String[]> items, QFilter[] filters, String orderBy, int top) {
        List<Expr> exprs = new ArrayList<>();
        for (String[] item : items) {
            exprs.add(Expr.parse(item[0]));
        }
        List<Function<String, Object>> rows = new ArrayList<>();
        for (DynamicObject bill : DataStore.find(entity, filters)) {
            String rowCollection = null;
            for (String[] item : items) {
                String path = item[0].trim();
                int dot = path.indexOf('.');
                if (dot > 0 && bill.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                    rowCollection = path.substring(0, dot);
                    break;
                }
            }
            rows.addAll(DataStore.rows(bill, filters, rowCollection));
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Function<String, Object>> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<Function<String, Object>> c = (a, b) -> QFilter.compare(a.apply(words[0]), b.apply(words[0]));
                c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            rows.sort(order);
        }
        List<Object[]> result = new ArrayList<>();
        for (Function<String, Object> row : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            Object[] values = new Object[exprs.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = exprs.get(i).eval(row);
            }
            result.add(values);
        }
        return result;
    }
}
