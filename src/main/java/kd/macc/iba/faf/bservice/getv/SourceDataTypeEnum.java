/*
 * Where a get-value model takes its data from (iba_getvaluemodel.sourcedatatype): joined tables of
 * an entity, a chat BI or a Qing modeler.
 */
package kd.macc.iba.faf.bservice.getv;

public enum SourceDataTypeEnum {

    JOIN_TABLE("0"),
    CHAT_BI("1"),
    QING_MODELER("2");

    private final String code;

    SourceDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static SourceDataTypeEnum getEnum(String code) {
        for (SourceDataTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
