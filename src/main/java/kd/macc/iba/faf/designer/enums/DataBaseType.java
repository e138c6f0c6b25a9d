/*
 * The database an analysis model keeps its tables in (iba_analysismodel.databasetype), each with
 * the route of its database.
 */
package kd.macc.iba.faf.designer.enums;

public enum DataBaseType {

    DEFAULT("0", "iba"),
    ClickHouse("1", "iba_ck");

    private final String code;
    private final String routeKey;

    DataBaseType(String code, String routeKey) {
        this.code = code;
        this.routeKey = routeKey;
    }

    public String getCode() {
        return code;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public static DataBaseType getEnum(String code) {
        return ClickHouse.code.equals(code) ? ClickHouse : DEFAULT;
    }

    public boolean eq(Object other) {
        return this == other || other != null && code.equals(other.toString());
    }
}
