/*
 * Stand-in for the platform's QFilter, evaluated against records: operators =, !=, in and
 * not in, joined by and/or from left to right. A property path may pass references (compared by
 * primary key) and entries (any row matches); numbers compare by value. A null filter in an array
 * matches all.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        return nest(true, filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return nest(false, filter);
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    private QFilter nest(boolean isAnd, QFilter filter) {
        if (filter != null) {
            nests.add(filter);
            nestIsAnd.add(isAnd);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public static boolean matches(QFilter[] filters, DynamicObject record) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(record));
    }

    public boolean test(DynamicObject record) {
        boolean result = testOwn(record);
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsAnd.get(i) ? result && nests.get(i).test(record) : result || nests.get(i).test(record);
        }
        return result;
    }

    private boolean testOwn(DynamicObject record) {
        List<Object> found = new ArrayList<>();
        collect(record, property.split("\\."), 0, found);
        switch (cp) {
            case "=":
                return found.stream().anyMatch(v -> same(v, value));
            case "!=":
            case "<>":
                return found.stream().anyMatch(v -> !same(v, value));
            case "in":
                return found.stream().anyMatch(v -> within(v));
            case "not in":
                return found.stream().anyMatch(v -> !within(v));
            default:
                // The platform's QFilter also accepts comparisons such as ">", "<", "like" and "is
                // null", which throw here.
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    private static void collect(Object current, String[] path, int at, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) current).forEach(row -> collect(row, path, at, found));
        } else if (at == path.length) {
            found.add(current);
        } else if (current instanceof DynamicObject) {
            collect(((DynamicObject) current).get(path[at]), path, at + 1, found);
        } else {
            found.add(null);
        }
    }

    private boolean within(Object v) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
        return values.stream().anyMatch(x -> same(v, x));
    }

    private static boolean same(Object a, Object b) {
        return Objects.equals(canonical(a), canonical(b));
    }

    private static String canonical(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return v == null ? null : v.toString();
    }
}
