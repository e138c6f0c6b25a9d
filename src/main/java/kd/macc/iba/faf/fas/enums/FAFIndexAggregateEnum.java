/*
 * How an index aggregates its model's data (iba_index.aggregate): sum, average, maximum, minimum,
 * count, or list the detail rows.
 */
package kd.macc.iba.faf.fas.enums;

public enum FAFIndexAggregateEnum {

    SUM("sum"),
    AVG("avg"),
    MAX("max"),
    MIN("min"),
    COUNT("count"),
    LIST("list");

    private final String code;

    FAFIndexAggregateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
