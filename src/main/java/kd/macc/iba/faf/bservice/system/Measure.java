/*
 * An analysis measure (an iba_measure record).
 */
package kd.macc.iba.faf.bservice.system;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class Measure {

    public static final String ENTITY = "iba_measure";

    /**
     * The loaded iba_measure record, set once and returned as it is by getDynamic.
     */
    private final DynamicObject measureDy;

    /**
     * Private, so every Measure is made by create from a stored record id.
     */
    private Measure(DynamicObject measureDy) {
        this.measureDy = measureDy;
    }

    /**
     * Loads the record by primary key against the entity type named by ENTITY.
     */
    public static Measure create(Object id) {
        return new Measure(BusinessDataServiceHelper.loadSingle(id, MetadataServiceHelper.getDataEntityType(ENTITY)));
    }

    public DynamicObject getDynamic() {
        return measureDy;
    }
}
