/*
 * The designer of an analysis model's tables: deletes them from the route of the model's database
 * type as it stands when the designer is made.
 */
package kd.macc.iba.faf.designer.model;

public class ModelMetaDesigner {

    private final ModelSqlTable summaryTable;

    private ModelMetaDesigner(ModelSqlTable summaryTable) {
        this.summaryTable = summaryTable;
    }

    public static ModelMetaDesigner create(ModelBusinessDynamic model) {
        return new ModelMetaDesigner(model.getSummaryTable());
    }

    /** Drops the model's summary table. */
    public void delete() {
        summaryTable.drop();
    }
}
