/*
 * Stand-in for the platform's DataSet: rows read once, in order, with their row meta.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.AbstractRow;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final Iterator<Object[]> rows;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows.iterator();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new AbstractRow(rowMeta, rows.next());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Closing does nothing here; the platform's DataSet frees its resources on close.
     */
    @Override
    public void close() {
    }
}
