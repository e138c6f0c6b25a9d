/*
 * Where the index of a risk item comes from (the item's indexsource): an agent index
 * (iba_agentindex) or a semantic index (iba_index). An item whose source is empty or unknown reads
 * as NONE, so its check reports the missing source instead of failing.
 */
package kd.macc.iba.rsa.enums;

public enum IndexSourceEnum {

    AGENT_INDEX("1"),
    FAS_INDEX("2"),
    NONE("");

    private final String code;

    IndexSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static IndexSourceEnum getByCode(String code) {
        for (IndexSourceEnum source : values()) {
            if (source.code.equals(code)) {
                return source;
            }
        }
        return NONE;
    }
}
