/*
 * A stored semantic index (an iba_index record), giving its root model object.
 */
package kd.macc.iba.faf.fas.index;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.macc.iba.faf.fas.index.model.FAFIndex;

public class FAFIndexDynamicObject {

    private final FAFIndex root;

    private FAFIndexDynamicObject(FAFIndex root) {
        this.root = root;
    }

    /**
     * Loads the iba_index record with that id once, through the entity's metadata type, and wraps
     * it in a FAFIndex; getRoot then returns that same object, so it shows the record as it was
     * loaded here.
     */
    public static FAFIndexDynamicObject create(Long id) {
        return new FAFIndexDynamicObject(new FAFIndex(
                BusinessDataServiceHelper.loadSingle(id, MetadataServiceHelper.getDataEntityType("iba_index"))));
    }

    public FAFIndex getRoot() {
        return root;
    }
}
