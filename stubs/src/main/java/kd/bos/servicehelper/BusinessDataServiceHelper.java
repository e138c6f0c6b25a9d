/*
 * Stand-in for the platform's BusinessDataServiceHelper: loads whole records from the store.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks).map(pk -> Store.load(type.getName(), pk)).filter(Objects::nonNull)
                .toArray(DynamicObject[]::new);
    }

    /**
     * selectProperties is ignored, so every field of each record is present, whereas the platform
     * fills only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.records(entityName).stream().filter(r -> QFilter.matches(filters, r)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.load(type.getName(), pk);
    }

    /**
     * No cache is used: each call filters the store afresh and returns the first match, as load
     * would with the same filters.
     */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        DynamicObject[] found = load(entityName, null, filters);
        return found.length == 0 ? null : found[0];
    }
}
