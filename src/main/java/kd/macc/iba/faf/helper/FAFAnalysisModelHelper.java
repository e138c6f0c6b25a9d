/*
 * Reads analysis models (iba_analysismodel records).
 */
package kd.macc.iba.faf.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class FAFAnalysisModelHelper {

    public static final String ENTITY = "iba_analysismodel";

    /** The stored model, null when there is none. */
    public static DynamicObject loadAnalysisModel(long modelId) {
        return BusinessDataServiceHelper.loadSingle(modelId, MetadataServiceHelper.getDataEntityType(ENTITY));
    }
}
