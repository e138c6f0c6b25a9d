/*
 * Runs operations for the tests as the start command does: from JSON input (comments, single
 * quotes and unquoted names allowed) to the JSON it prints.
 */
package kd.macc.iba;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.Main;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class Ops {

    private Ops() {
    }

    /** Runs the operation on a new store and new databases. */
    public static JsonNode run(String json) throws Exception {
        return Main.run(Main.JSON.readTree(json));
    }

    /** Runs the operation on the store and databases left by the last one. */
    public static JsonNode execute(String json) throws Exception {
        return Main.execute(Main.JSON.readTree(json));
    }

    /** The columns of a table of a route's database, in order and upper case. */
    public static List<String> columns(String route, String table) {
        return DB.query(DBRoute.of(route), "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ?"
                + " ORDER BY ORDINAL_POSITION", new Object[] {table.toUpperCase()}, rs -> {
                    List<String> names = new ArrayList<>();
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                    return names;
                });
    }

    public static List<String> errors(JsonNode out) {
        List<String> errors = new ArrayList<>();
        out.get("errors").forEach(e -> errors.add(e.asText()));
        return errors;
    }
}
