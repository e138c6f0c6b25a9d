/*
 * How a sync schema's measure mapping row takes its value (selecttype): a source measure, a
 * constant, a condition, a source dimension's measure, or columns turned into rows.
 */
package kd.macc.iba.faf.enums;

public enum SelectTypeEnum {

    MEASUREFIELD("1"),
    CONSTANT("2"),
    CONDITION("3"),
    DIMMEASUREFIELD("4"),
    COL2ROW("5");

    private final String code;

    SelectTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static SelectTypeEnum getEnum(String code) {
        for (SelectTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
