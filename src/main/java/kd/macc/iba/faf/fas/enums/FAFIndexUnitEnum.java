/*
 * The unit category of an index (iba_index.unitcategory): money (its unit is a currency),
 * quantity (its unit is a measuring unit), percent, or other.
 */
package kd.macc.iba.faf.fas.enums;

public enum FAFIndexUnitEnum {

    UNIT_MONEY("1"),
    UNIT_QUANTITY("2"),
    UNIT_PERCENT("3"),
    UNIT_OTHER("4");

    private final String code;

    FAFIndexUnitEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
