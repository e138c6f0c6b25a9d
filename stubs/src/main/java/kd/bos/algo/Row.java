/*
 * Stand-in for the platform's Row: the values of one DataSet row, by field name.
 */
package kd.bos.algo;

public interface Row {

    Object get(String field);

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }
}
