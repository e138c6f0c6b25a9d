/*
 * Stand-in for the platform's DynamicObject: a map of values with a type (entity name).
 * get("a.b") walks references; get("x_id") gives the primary key of the object in x when no x_id
 * value is set. A reference to a stored record reads its other fields from the store the first
 * time one is asked for; two references to one record are equal.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.Store;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** True when this object stands for a stored record. */
    private boolean ref;
    private boolean loaded = true;

    public DynamicObject(DynamicObjectType type) {
        this.entityName = type.getName();
    }

    /** A reference to the stored record of that entity and key, filled on first use. */
    public static DynamicObject ref(String entityName, Object pk) {
        DynamicObject o = new DynamicObject(new DynamicObjectType(entityName));
        o.values.put("id", pk);
        o.ref = true;
        o.loaded = false;
        return o;
    }

    public boolean isRef() {
        return ref;
    }

    public void setRef(boolean ref) {
        this.ref = ref;
    }

    /** The values this object holds, by field name, in the order they were set. */
    public Map<String, Object> values() {
        load();
        return values;
    }

    private void load() {
        if (!loaded) {
            loaded = true;
            DynamicObject stored = Store.load(entityName, values.get("id"));
            if (stored != null) {
                values.putAll(stored.values);
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return new DynamicObjectType(entityName, this);
    }

    public DynamicObjectType getDataEntityType() {
        return getDynamicObjectType();
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        if (!"id".equals(key)) {
            load();
        }
        if (!values.containsKey(key) && key.endsWith("_id")) {
            Object target = get(key.substring(0, key.length() - 3));
            return target instanceof DynamicObject ? ((DynamicObject) target).getPkValue() : target;
        }
        return values.get(key);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String key, Object value) {
        load();
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isBlank() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v == null || v.toString().isBlank() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String key) {
        Object v = get(key);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String text = v.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    /** An entry that was never set reads as an empty collection, kept on this object. */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v == null && key.indexOf('.') < 0) {
            v = new DynamicObjectCollection();
            set(key, v);
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DynamicObject) || !ref || !((DynamicObject) o).ref) {
            return false;
        }
        DynamicObject other = (DynamicObject) o;
        return entityName.equals(other.entityName) && Store.key(getPkValue()).equals(Store.key(other.getPkValue()));
    }

    @Override
    public int hashCode() {
        return ref ? Objects.hash(entityName, Store.key(getPkValue())) : System.identityHashCode(this);
    }
}
