/*
 * The calculation of a supplementary data bill's summary row: the bill's period key, and where the
 * period and the measure columns stand in the row.
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.util.List;

import kd.bos.algo.RowMeta;

public class DataExecCalculate {

    private final Object periodKey;
    private final String periodNumber;
    private final List<String> measureNumbers;
    private int periodIndex = -1;
    private int[] measureIndexes = new int[0];

    public DataExecCalculate(Object periodKey, String periodNumber, List<String> measureNumbers) {
        this.periodKey = periodKey;
        this.periodNumber = periodNumber;
        this.measureNumbers = measureNumbers;
    }

    /** Finds the period and measure columns of rows of that row meta. */
    public void generateIndex(RowMeta rowMeta) {
        periodIndex = rowMeta.getFieldIndex(periodNumber);
        measureIndexes = measureNumbers.stream().mapToInt(rowMeta::getFieldIndex).filter(index -> index >= 0).toArray();
    }

    public Object getPeriodKey() {
        return periodKey;
    }

    public int getPeriodIndex() {
        return periodIndex;
    }

    public int[] getMeasureIndexes() {
        return measureIndexes;
    }
}
