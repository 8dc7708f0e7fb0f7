/*
 * Stand-in for the platform's DataSet engine: one field (column) of a RowMeta.
 */
package kd.bos.algo;

public class Field {

    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
