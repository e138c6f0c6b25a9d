/*
 * Reads data sources (iba_datasource records).
 */
package kd.macc.iba.faf.helper;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.macc.iba.faf.model.impl.DataSourceConfigModel;

public class FAFDataSourceConfigHelper {

    /**
     * Loads the iba_datasource record with that id through the entity's metadata type and wraps it
     * in a new DataSourceConfigModel on every call.
     */
    public static DataSourceConfigModel getDataSource(long dataSourceId) {
        return new DataSourceConfigModel(BusinessDataServiceHelper.loadSingle(dataSourceId,
                MetadataServiceHelper.getDataEntityType("iba_datasource")));
    }
}
