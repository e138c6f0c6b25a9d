/*
 * A data source's configuration: its kind and, for a BCM or EPM source, the request parameter of
 * its OLAP driver, which names the source system's module (iba_datasource.moduleid).
 */
package kd.macc.iba.faf.model.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.datasource.dynamic.DataSource;
import kd.macc.iba.faf.enums.DataSourceTypeEnum;
import kd.macc.iba.faf.olap.driver.bcm.BcmOlapRequestParam;
import kd.macc.iba.faf.olap.driver.epm.EpmOlapRequestParam;

public class DataSourceConfigModel extends DataSource {

    public DataSourceConfigModel(DynamicObject dataSourceDy) {
        super(dataSourceDy);
    }

    public DataSourceTypeEnum getDataSourceTypeEnum() {
        return getType();
    }

    /** A BcmOlapRequestParam or EpmOlapRequestParam by the kind, null for the other kinds. */
    public Object getOlapRequestParam() {
        long moduleId = getDynamic().getLong("moduleid");
        switch (getType()) {
            case BCM:
                return new BcmOlapRequestParam(moduleId);
            case EPM:
                return new EpmOlapRequestParam(moduleId);
            default:
                return null;
        }
    }
}
