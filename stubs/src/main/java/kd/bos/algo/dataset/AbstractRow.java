/*
 * Stand-in for the platform's AbstractRow: a row's values in the order of its row meta.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class AbstractRow implements Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    public AbstractRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public Object get(String field) {
        int index = rowMeta.getFieldIndex(field);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + field);
        }
        return values[index];
    }
}
