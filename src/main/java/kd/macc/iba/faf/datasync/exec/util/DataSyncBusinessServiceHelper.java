/*
 * Calculates the summary rows of supplementary data bills: the period column holds the bill's
 * period key and each measure a number, an empty one zero; a row that takes a bill off the summary
 * has its measures negated.
 */
package kd.macc.iba.faf.datasync.exec.util;

import java.math.BigDecimal;

import kd.bos.algox.RowX;
import kd.macc.iba.faf.datasync.exec.data.DataExecCalculate;

public class DataSyncBusinessServiceHelper {

    public static void calcRowX(RowX rowX, DataExecCalculate calc) {
        calc(rowX, calc, false);
    }

    public static void negateRowX(RowX rowX, DataExecCalculate calc) {
        calc(rowX, calc, true);
    }

    private static void calc(RowX rowX, DataExecCalculate calc, boolean negate) {
        Object[] values = rowX.values();
        if (calc.getPeriodIndex() >= 0) {
            values[calc.getPeriodIndex()] = calc.getPeriodKey();
        }
        for (int index : calc.getMeasureIndexes()) {
            Object value = values[index];
            BigDecimal number = value == null || value.toString().isBlank() ? BigDecimal.ZERO : new BigDecimal(value.toString());
            values[index] = negate ? number.negate() : number;
        }
    }
}
