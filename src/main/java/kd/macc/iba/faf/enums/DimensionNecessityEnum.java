/*
 * The required dimensions of an analysis model (necessity of a dimension row): organization,
 * period and account.
 */
package kd.macc.iba.faf.enums;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public enum DimensionNecessityEnum {

    ORG("1"),
    PERIOD("2"),
    ACCOUNT("3");

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The dimension of the first dimension row of this necessity, null when there is none. */
    public DynamicObject dimensionIn(Collection<DynamicObject> dimensionRows) {
        return dimensionRows.stream().filter(row -> code.equals(row.getString("necessity_dim")))
                .map(row -> row.getDynamicObject("dimension")).findFirst().orElse(null);
    }
}
