/*
 * The data types of a data service's fields (entry_field.datatype and originaldatatype): the
 * type a field's values are given as when the service is queried.
 */
package kd.macc.iba.enums;

public enum DataServiceTypeEnum {

    STRING("1"),
    INT("2"),
    NUMBER("3"),
    DATE("4"),
    DATETIME("5"),
    BOOLEAN("6");

    private final String code;

    DataServiceTypeEnum(String code) {
        this.code = code;
    }

    public static DataServiceTypeEnum getEnum(String code) {
        for (DataServiceTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
