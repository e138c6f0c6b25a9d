/*
 * Stand-in for the platform's SaveServiceHelper: save stores the records, giving new records and
 * entry rows ids; update writes over records already stored.
 */
package kd.bos.servicehelper.operation;

import kd.bos.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            Store.save(o);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            Store.update(o);
        }
    }
}
