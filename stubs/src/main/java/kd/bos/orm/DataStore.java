/*
 * Stand-in for the platform's database behind the ORM: one in-memory store of DynamicObjects per
 * entity. It stores deep copies and hands out copies, gives new ids on save, finds bills by
 * QFilters (a filter on "entry.x" keeps a bill when one of its entries matches) and can be
 * snapshotted and restored by a transaction.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();

    private DataStore() {
    }

    /** Stores deep copies; an object or entry whose id is 0 or null gets a new id first. */
    public static synchronized void save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj);
            table(obj.getDataEntityType().getName()).put(obj.getLong("id"), obj.copy());
        }
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", IDS.incrementAndGet());
        }
        for (String name : obj.getPropertyNames()) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    assignIds(entry);
                }
            }
        }
    }

    public static synchronized void delete(String entity, Object id) {
        table(entity).remove(((Number) id).longValue());
    }

    /** Copies of the stored objects of an entity that pass every filter. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : table(entity).values()) {
            if (!rows(bill, filters, null).isEmpty()) {
                result.add(bill.copy());
            }
        }
        return result;
    }

    /**
     * The rows of a bill that pass the filters: one per combination of the entries of the
     * collections the filters name (and of rowCollection, when given), or one plain row.
     */
    public static List<Function<String, Object>> rows(DynamicObject bill, QFilter[] filters, String rowCollection) {
        Set<String> colls = new LinkedHashSet<>();
        if (rowCollection != null) {
            colls.add(rowCollection.toLowerCase(Locale.ROOT));
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f == null) {
                    continue;
                }
                for (String p : f.getProperties()) {
                    String head = p.contains(".") ? p.substring(0, p.indexOf('.')) : p;
                    if (bill.get(head) instanceof DynamicObjectCollection) {
                        colls.add(head.toLowerCase(Locale.ROOT));
                    }
                }
            }
        }
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        combos.add(new HashMap<>());
        for (String coll : colls) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> combo : combos) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(coll);
                if (entries.isEmpty()) {
                    next.add(combo);
                }
                for (DynamicObject entry : entries) {
                    Map<String, DynamicObject> c = new HashMap<>(combo);
                    c.put(coll, entry);
                    next.add(c);
                }
            }
            combos = next;
        }
        List<Function<String, Object>> rows = new ArrayList<>();
        for (Map<String, DynamicObject> combo : combos) {
            Function<String, Object> row = path -> value(bill, combo, path);
            boolean pass = true;
            if (filters != null) {
                for (QFilter f : filters) {
                    pass = pass && (f == null || f.test(row));
                }
            }
            if (pass) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** A field of a row: "entry.x" reads the row's entry; a reference reads as its id. */
    private static Object value(DynamicObject bill, Map<String, DynamicObject> entries, String path) {
        String p = path.trim();
        int dot = p.indexOf('.');
        String head = (dot > 0 ? p.substring(0, dot) : p).toLowerCase(Locale.ROOT);
        Object v;
        if (entries.containsKey(head) || bill.get(head) instanceof DynamicObjectCollection) {
            DynamicObject entry = entries.get(head);
            v = entry == null ? null : dot > 0 ? entry.get(p.substring(dot + 1)) : entry;
        } else {
            v = bill.get(p);
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** The stored objects of an entity themselves, for operations that change them in place. */
    public static synchronized Collection<DynamicObject> stored(String entity) {
        return table(entity).values();
    }

    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> t : tables.entrySet()) {
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Long, DynamicObject> r : t.getValue().entrySet()) {
                rows.put(r.getKey(), r.getValue().copy());
            }
            copy.put(t.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Long, DynamicObject>>) snapshot;
    }

    /** Empties the store (a fresh database). */
    public static synchronized void clear() {
        tables = new HashMap<>();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
    }
}
