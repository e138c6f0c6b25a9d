/*
 * Stand-in for the platform's RowX: a row's values, open to change.
 */
package kd.bos.algox;

public class RowX {

    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object[] values() {
        return values;
    }
}
