/*
 * A data source (an iba_datasource record) and its kind (datasourcetype, a DataSourceTypeEnum
 * name).
 */
package kd.macc.iba.faf.datasource.dynamic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.enums.DataSourceTypeEnum;

public class DataSource {

    private final DynamicObject dataSourceDy;

    public DataSource(DynamicObject dataSourceDy) {
        this.dataSourceDy = dataSourceDy;
    }

    public DynamicObject getDynamic() {
        return dataSourceDy;
    }

    public DataSourceTypeEnum getType() {
        return DataSourceTypeEnum.valueOf(dataSourceDy.getString("datasourcetype"));
    }
}
