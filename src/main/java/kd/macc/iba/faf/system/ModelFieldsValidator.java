/*
 * Checks the dimensions and measures of an analysis model against its analysis system's import:
 * when the system was imported from a source system (iba_analysissystem.importsource not empty),
 * a dimension and a measure imported from the same source-system dimension (both record its
 * number in importdimension) may not stand in one model.
 */
package kd.macc.iba.faf.system;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ModelFieldsValidator {

    private final Object analysisSystemId;
    private DynamicObjectCollection dimensionEntry = new DynamicObjectCollection();
    private DynamicObjectCollection measureEntry = new DynamicObjectCollection();

    public ModelFieldsValidator(Object analysisSystemId) {
        this.analysisSystemId = analysisSystemId;
    }

    public void setDimensionEntry(DynamicObjectCollection dimensionEntry) {
        this.dimensionEntry = dimensionEntry;
    }

    public void setMeasureEntry(DynamicObjectCollection measureEntry) {
        this.measureEntry = measureEntry;
    }

    /** The names of the dimension rows' dimensions imported from the source dimension of a measure row's measure. */
    public List<String> validImportDimAndMeasure() {
        List<String> names = new ArrayList<>();
        DynamicObject system = analysisSystemId == null ? null : BusinessDataServiceHelper.loadSingle(analysisSystemId,
                MetadataServiceHelper.getDataEntityType("iba_analysissystem"));
        if (system == null || StringUtils.isEmpty(system.getString("importsource"))) {
            return names;
        }
        Set<String> measureSources = measureEntry.stream().map(row -> row.getDynamicObject("measure")).filter(Objects::nonNull)
                .map(measure -> measure.getString("importdimension")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        for (DynamicObject row : dimensionEntry) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (dimension != null && measureSources.contains(dimension.getString("importdimension"))) {
                names.add(dimension.getString("name"));
            }
        }
        return names;
    }
}
