/*
 * Stand-in for the platform's BaseDataRefrenceHelper: scans the store for records whose fields,
 * entry rows or multi-base-data rows refer to the given record.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.Store;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BaseDataRefrenceHelper {

    public static boolean isRefrenced(String entityName, Object pk) {
        return !getAllRefs(entityName, pk).isEmpty();
    }

    public static List<BaseDataRefenceKey> getAllRefs(String entityName, Object pk) {
        DynamicObject target = DynamicObject.ref(entityName, pk);
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        Store.all().forEach((entity, records) -> {
            for (DynamicObject record : records) {
                if (!record.equals(target) && refersTo(record, target)) {
                    refs.add(new BaseDataRefenceKey(entity));
                }
            }
        });
        return refs;
    }

    private static boolean refersTo(DynamicObject o, DynamicObject target) {
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObject && (((DynamicObject) v).isRef() ? v.equals(target) : refersTo((DynamicObject) v, target))) {
                return true;
            }
            if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).stream().anyMatch(row -> refersTo(row, target))) {
                return true;
            }
        }
        return false;
    }
}
