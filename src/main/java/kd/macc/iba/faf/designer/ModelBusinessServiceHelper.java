/*
 * Finds analysis models (iba_analysismodel records) by what refers to them.
 */
package kd.macc.iba.faf.designer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.helper.FAFAnalysisModelHelper;

public class ModelBusinessServiceHelper {

    /** The id of the model whose supplementary data bills are that form's (entitynumber), null when none. */
    public static Long queryModelIdByFormId(String formId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(FAFAnalysisModelHelper.ENTITY,
                new QFilter("entitynumber", "=", formId).toArray());
        return model == null ? null : model.getLong("id");
    }
}
