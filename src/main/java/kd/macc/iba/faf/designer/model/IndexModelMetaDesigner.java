/*
 * The SQL table of an index model (see IndexModelBusinessDynamic for its route and name):
 * deleting the model drops it.
 */
package kd.macc.iba.faf.designer.model;

public class IndexModelMetaDesigner {

    private final IndexModelBusinessDynamic indexModel;

    private IndexModelMetaDesigner(IndexModelBusinessDynamic indexModel) {
        this.indexModel = indexModel;
    }

    public static IndexModelMetaDesigner create(IndexModelBusinessDynamic indexModel) {
        return new IndexModelMetaDesigner(indexModel);
    }

    public void delete() {
        indexModel.getTable().drop();
    }
}
