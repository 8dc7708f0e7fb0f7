/*
 * Stand-in for the platform's DataSet engine: the field list of a DataSet, looked up by name
 * without regard to case.
 */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

    private final String[] fieldNames;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames.clone();
        for (int i = fieldNames.length - 1; i >= 0; i--) {
            indexes.put(fieldNames[i].toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(fieldNames[i]);
        }
        return fields;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    public int getFieldCount() {
        return fieldNames.length;
    }

    /** The index of the first field of that name (any case), or -1. */
    public int getFieldIndex(String name) {
        Integer index = indexes.get(name.toLowerCase(Locale.ROOT));
        return index == null ? -1 : index;
    }

    int requireIndex(String name) {
        int index = getFieldIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown field: " + name);
        }
        return index;
    }
}
