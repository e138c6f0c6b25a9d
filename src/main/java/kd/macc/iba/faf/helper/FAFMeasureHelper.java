/*
 * Reads analysis measures (iba_measure records).
 */
package kd.macc.iba.faf.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.bservice.system.Measure;

public class FAFMeasureHelper {

    /** Whether the stored measure is a preset one (isdefault). */
    public static boolean isDefaultPresetMeasure(Object pk) {
        DynamicObject measure = Measure.create(pk).getDynamic();
        return measure != null && measure.getBoolean("isdefault");
    }
}
