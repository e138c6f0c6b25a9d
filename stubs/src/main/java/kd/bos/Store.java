/*
 * Stand-in for the platform's database behind its ORM: one in-memory store of records per entity.
 * Records go in and come out as deep copies; a reference to another record is kept as that
 * record's entity and key, and comes out as a reference that reads the record when used.
 */
package kd.bos;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public final class Store {

    private static final Map<String, Map<String, DynamicObject>> RECORDS = new LinkedHashMap<>();

    private Store() {
    }

    public static String key(Object pk) {
        return String.valueOf(pk instanceof Number ? ((Number) pk).longValue() : pk);
    }

    public static synchronized void clear() {
        RECORDS.clear();
    }

    public static synchronized Map<String, List<DynamicObject>> all() {
        Map<String, List<DynamicObject>> all = new LinkedHashMap<>();
        RECORDS.keySet().forEach(entity -> all.put(entity, records(entity)));
        return all;
    }

    public static synchronized List<DynamicObject> records(String entity) {
        List<DynamicObject> records = new ArrayList<>();
        RECORDS.getOrDefault(entity, Map.of()).values().forEach(r -> records.add(record(r)));
        return records;
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = RECORDS.getOrDefault(entity, Map.of()).get(key(pk));
        return stored == null ? null : record(stored);
    }

    /** Saves the record, giving it and its entry rows new ids where they have none, above the ids they hold. */
    public static synchronized void save(DynamicObject record) {
        giveIds(record);
        RECORDS.computeIfAbsent(record.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(key(record.getPkValue()), record(record));
    }

    /** Writes the record over its stored copy; false when there is none. */
    public static synchronized boolean update(DynamicObject record) {
        Map<String, DynamicObject> records = RECORDS.get(record.getDataEntityType().getName());
        if (records == null || !records.containsKey(key(record.getPkValue()))) {
            return false;
        }
        save(record);
        return true;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return RECORDS.getOrDefault(entity, new LinkedHashMap<>()).remove(key(pk)) != null;
    }

    private static void giveIds(DynamicObject o) {
        if (key(o.getPkValue()).equals("0")) {
            o.set("id", DB.genGlobalLongIds(1)[0]);
        } else if (o.getPkValue() instanceof Number) {
            DB.raiseIds(((Number) o.getPkValue()).longValue());
        }
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::giveIds);
            }
        }
    }

    /** A deep copy of a whole record, marked as standing for a stored record. */
    private static DynamicObject record(DynamicObject source) {
        DynamicObject copy = (DynamicObject) copy(source, true);
        copy.setRef(true);
        return copy;
    }

    /** A deep copy of a value; a reference becomes a new reference to the same record. */
    public static Object copy(Object value, boolean whole) {
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            String entity = o.getDataEntityType().getName();
            if (o.isRef() && !whole) {
                return DynamicObject.ref(entity, o.getPkValue());
            }
            DynamicObject copy = new DynamicObject(new DynamicObjectType(entity));
            o.values().forEach((k, v) -> copy.set(k, copy(v, false)));
            return copy;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows;
            try {
                rows = (DynamicObjectCollection) value.getClass().getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            ((DynamicObjectCollection) value).forEach(row -> rows.add((DynamicObject) copy(row, true)));
            return rows;
        }
        if (value instanceof OrmLocaleValue) {
            return new OrmLocaleValue(((OrmLocaleValue) value).getLocaleValue());
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
