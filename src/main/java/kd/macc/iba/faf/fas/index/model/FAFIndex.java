/*
 * A semantic index (an iba_index record) and the dimensions of the model it draws from: its
 * analysis model (model, rows of dimension_entry) when modeltype is "0", its get-value model
 * (getvmodel, rows of dimensionentry) when modeltype is "1". A row holds its dimension in
 * "dimension" and its necessity in "necessity_dim".
 */
package kd.macc.iba.faf.fas.index.model;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;

public class FAFIndex {

    private final DynamicObject indexDy;

    public FAFIndex(DynamicObject indexDy) {
        this.indexDy = indexDy;
    }

    /** The analysis model or get-value model the index draws from. */
    public DynamicObject getModel() {
        return indexDy.getDynamicObject("1".equals(indexDy.getString("modeltype")) ? "getvmodel" : "model");
    }

    private DynamicObjectCollection getDimensionRows() {
        DynamicObject model = getModel();
        if (model == null) {
            return new DynamicObjectCollection();
        }
        return model.getDynamicObjectCollection("1".equals(indexDy.getString("modeltype")) ? "dimensionentry" : "dimension_entry");
    }

    public List<DynamicObject> getDimensions() {
        return getDimensionRows().stream().map(row -> row.getDynamicObject("dimension")).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public DynamicObject getDimensionOrg() {
        return DimensionNecessityEnum.ORG.dimensionIn(getDimensionRows());
    }

    public DynamicObject getDimensionPeriod() {
        return DimensionNecessityEnum.PERIOD.dimensionIn(getDimensionRows());
    }
}
