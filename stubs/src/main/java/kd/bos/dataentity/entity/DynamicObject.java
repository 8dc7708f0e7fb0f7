/*
 * Stand-in for the platform's DynamicObject: a case-insensitive property map with an entity name.
 * Reads follow dotted paths (org.id, e_settleorg.id) and convert numbers; a reference read as a
 * number gives its id; a missing collection reads as an empty one that belongs to the object.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DynamicObject {

    private final DataEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.type = new DataEntityType(entityName);
    }

    public DataEntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(key(name))) {
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            if (ref != null) {
                ref.set(name.substring(dot + 1), value);
                return;
            }
        }
        values.put(key(name), value);
    }

    /** The value under a dotted path; an exact key wins over the path (query rows use "entry.x"). */
    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = values.get(key(name.substring(0, dot)));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        return null;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(name);
        values.put(key(name), coll);
        return coll;
    }

    /** The property names as stored (lower case). */
    public Iterable<String> getPropertyNames() {
        return values.keySet();
    }

    /** A deep copy: collections and references are copied too. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type.getName());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            c.values.put(e.getKey(), copyValue(e.getValue()));
        }
        return c;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection c = new DynamicObjectCollection(src.getEntityName());
            for (DynamicObject o : src) {
                c.add(o.copy());
            }
            return c;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** The entity type of an object: only its name. */
    public static class DataEntityType {
        private final String name;

        public DataEntityType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
