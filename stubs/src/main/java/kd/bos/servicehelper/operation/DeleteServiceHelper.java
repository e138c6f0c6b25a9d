/*
 * Stand-in for the platform's DeleteServiceHelper: removes the records from the store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DeleteServiceHelper {

    public static int delete(DynamicObjectType type, DynamicObject[] dataEntities) {
        int count = 0;
        for (DynamicObject o : dataEntities) {
            count += Store.delete(type.getName(), o.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
