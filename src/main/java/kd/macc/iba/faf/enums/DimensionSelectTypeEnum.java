/*
 * How a sync schema's dimension mapping row takes its value (dimensionselecttype): from a source
 * dimension, through a mapping relation, from a mapped dimension, or a constant.
 */
package kd.macc.iba.faf.enums;

public enum DimensionSelectTypeEnum {

    SOURCE_DIMENSION("1"),
    MAPPING("2"),
    MAPPING_DIM("3"),
    CONSTANT("4");

    private final String code;

    DimensionSelectTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static DimensionSelectTypeEnum getEnumByCode(String code) {
        for (DimensionSelectTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
