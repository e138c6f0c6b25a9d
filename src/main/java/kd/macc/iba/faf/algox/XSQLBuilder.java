/*
 * Builds the SQL that writes rows of a row meta's columns into a model's table on its route: an
 * INSERT of those columns, the values as parameters.
 */
package kd.macc.iba.faf.algox;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class XSQLBuilder {

    private final String routeKey;
    private final String tableName;
    private final RowMeta rowMeta;

    public XSQLBuilder(String routeKey, String tableName, RowMeta rowMeta) {
        this.routeKey = routeKey;
        this.tableName = tableName;
        this.rowMeta = rowMeta;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String toSQL() {
        Field[] fields = rowMeta.getFields();
        return "INSERT INTO " + tableName + " (" + Arrays.stream(fields).map(Field::getName).collect(Collectors.joining(", "))
                + ") VALUES (" + String.join(", ", Collections.nCopies(fields.length, "?")) + ")";
    }
}
