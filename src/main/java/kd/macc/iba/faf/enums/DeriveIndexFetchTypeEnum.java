/*
 * How a derived index gets its value (iba_agentindex entryentity.derive_fetchtype): calculated by
 * the system, or fetched from a semantic index.
 */
package kd.macc.iba.faf.enums;

public enum DeriveIndexFetchTypeEnum {

    SYSTEM_CALC("1"),
    FASINDEX("2");

    private final String code;

    DeriveIndexFetchTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
