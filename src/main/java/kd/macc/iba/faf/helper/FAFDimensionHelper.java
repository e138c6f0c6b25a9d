/*
 * Reads analysis dimensions (iba_dimension records).
 */
package kd.macc.iba.faf.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.bservice.system.Dimension;

public class FAFDimensionHelper {

    /** Whether the stored dimension is a preset one (isdefault). */
    public static boolean isDefaultPresetDimension(Object pk) {
        DynamicObject dimension = Dimension.create(pk).getDynamic();
        return dimension != null && dimension.getBoolean("isdefault");
    }
}
