/*
 * The category of an index (iba_index.category): an atomic index aggregates a model's data, a
 * composite index is a formula over other indexes.
 */
package kd.macc.iba.faf.fas.enums;

public enum FAFIndexCategoryEnum {

    ATOMIC("1"),
    COMPOSITE("2");

    private final String code;

    FAFIndexCategoryEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean eq(String code) {
        return this.code.equals(code);
    }
}
