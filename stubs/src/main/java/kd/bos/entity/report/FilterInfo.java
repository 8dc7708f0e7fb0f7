/*
 * Stand-in for the platform's report FilterInfo: the named filter items of a report query.
 */
package kd.bos.entity.report;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FilterInfo {

    private final Map<String, Object> items = new HashMap<>();

    public void addFilterItem(String name, Object value) {
        items.put(name, value);
    }

    /** The item's value, or null when there is no such item. */
    public Object getValue(String name) {
        return items.get(name);
    }

    public String getString(String name) {
        Object value = items.get(name);
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) items.get(name);
    }

    /** False when the item is missing. */
    public boolean getBoolean(String name) {
        Object value = items.get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }
}
