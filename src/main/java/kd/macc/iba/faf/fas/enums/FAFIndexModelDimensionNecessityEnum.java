/*
 * The required dimensions of an index model: the necessity of a dimension row
 * (dimensionentry.necessity_dim), organization or period.
 */
package kd.macc.iba.faf.fas.enums;

import kd.bos.dataentity.entity.DynamicObject;

public enum FAFIndexModelDimensionNecessityEnum {

    ORG("1"),
    PERIOD("2");

    private final String code;

    FAFIndexModelDimensionNecessityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** Whether the dimension row has this necessity. */
    public boolean eq(DynamicObject dimensionRow) {
        return code.equals(dimensionRow.getString("necessity_dim"));
    }
}
