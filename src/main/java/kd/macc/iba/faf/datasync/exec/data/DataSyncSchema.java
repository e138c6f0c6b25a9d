/*
 * A data sync schema: its data source (datasource), the analysis model it fills (analysismodel)
 * and its dimension mapping rows (dimensionmapentry), whose mapping relations
 * (mappingrelationship, iba_mappingrelation records) take their values from a source dimension
 * (sourcedimension, an iba_dimension).
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.datasource.dynamic.DataSource;

public class DataSyncSchema<T extends DataSource> {

    private final DynamicObject schemaDy;
    private final T dataSource;
    private final DataSyncModel syncModel;

    public DataSyncSchema(DynamicObject schemaDy, T dataSource, DataSyncModel syncModel) {
        this.schemaDy = schemaDy;
        this.dataSource = dataSource;
        this.syncModel = syncModel;
    }

    public T getDataSource() {
        return dataSource;
    }

    public DataSyncModel getSyncModel() {
        return syncModel;
    }

    /** The ids of the dimensions that the rows' mapping relations take as their source. */
    public Set<Long> getAllMappingSourceDimension() {
        return schemaDy.getDynamicObjectCollection("dimensionmapentry").stream()
                .map(row -> row.getDynamicObject("mappingrelationship")).filter(Objects::nonNull)
                .map(relation -> relation.getLong("sourcedimension_id")).filter(id -> id != 0L).collect(Collectors.toSet());
    }
}
