/*
 * The required dimensions of an analysis model (necessity of a dimension row): organization,
 * period and account.
 */
package kd.macc.iba.faf.enums;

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
}
