/*
 * Reads analysis models (iba_analysismodel records) and what their analysis system
 * (analysis_system) was imported from: its source system (importsource, an
 * ImportSystemSourceTypeEnum name, empty when it was not imported) and module (importmodule).
 */
package kd.macc.iba.faf.helper;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.macc.iba.faf.enums.ImportSystemSourceTypeEnum;

public class FAFAnalysisModelHelper {

    public static final String ENTITY = "iba_analysismodel";

    /** The stored model, null when there is none. */
    public static DynamicObject loadAnalysisModel(long modelId) {
        return BusinessDataServiceHelper.loadSingle(modelId, MetadataServiceHelper.getDataEntityType(ENTITY));
    }

    /** The import source system and module id of the model's analysis system, null when it was not imported. */
    public static Tuple<ImportSystemSourceTypeEnum, Long> getModelSystemSourceInfo(long modelId) {
        DynamicObject system = loadAnalysisModel(modelId).getDynamicObject("analysis_system");
        if (system == null || StringUtils.isEmpty(system.getString("importsource"))) {
            return null;
        }
        return new Tuple<>(ImportSystemSourceTypeEnum.valueOf(system.getString("importsource")), system.getLong("importmodule"));
    }
}
