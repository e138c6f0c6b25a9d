/*
 * The types of an analysis dimension (iba_dimension.dimensiontype): base data, assistant data,
 * enumeration and date. Members of base data and assistant data dimensions are stored records.
 */
package kd.macc.iba.faf.enums;

import kd.macc.iba.faf.bservice.system.Dimension;

public enum FAFDimensionTypeEnum {

    DATABASE("1"),
    ASSISTANTDATA("2"),
    DENUMS("3"),
    DATE("4");

    private final String code;

    FAFDimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static FAFDimensionTypeEnum getEnum(String code) {
        for (FAFDimensionTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /** Whether the members of a dimension of this type are stored records. */
    public boolean isDataBaseType() {
        return this == DATABASE || this == ASSISTANTDATA;
    }

    public boolean eq(String code) {
        return this.code.equals(code);
    }

    public boolean eq(Dimension dimension) {
        return this == dimension.getDimensionType();
    }

    /** Whether the type code is of this type's scene, the kind of members it works on. */
    public boolean eqScene(String code) {
        return this == getEnum(code);
    }

    public boolean eqScene(Dimension dimension) {
        return eq(dimension);
    }
}
