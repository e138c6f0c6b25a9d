/*
 * Builds the objects that data sync works on from their records.
 */
package kd.macc.iba.faf.datasync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.datasource.dynamic.DataSource;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;

public class BusinessDynamicObjectFactory {

    /** The model of an iba_analysismodel record. */
    public static DataSyncModel createDataSyncModel(DynamicObject modelDy) {
        return new DataSyncModel(ModelBusinessDynamic.create(modelDy));
    }

    /** The stored model of that id. */
    public static DataSyncModel createDataSyncModel(Long modelId) {
        return new DataSyncModel(ModelBusinessDynamic.create(modelId));
    }

    /** The schema of a sync data schema record, over its data source and analysis model. */
    public static DataSyncSchema<? extends DataSource> createDataSyncSchema(DynamicObject schemaDy) {
        return new DataSyncSchema<>(schemaDy, new DataSource(schemaDy.getDynamicObject("datasource")),
                createDataSyncModel(schemaDy.getDynamicObject("analysismodel")));
    }
}
