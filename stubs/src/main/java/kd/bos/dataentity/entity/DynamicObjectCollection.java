/*
 * Stand-in for the platform's DynamicObjectCollection: the rows of an entry, remembering the rows
 * removed since it was loaded.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final List<DynamicObject> deleteRows = new ArrayList<>();

    public List<DynamicObject> getDeleteRows() {
        return deleteRows;
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        deleteRows.add(row);
        return row;
    }

    @Override
    public boolean remove(Object row) {
        boolean removed = super.remove(row);
        if (removed) {
            deleteRows.add((DynamicObject) row);
        }
        return removed;
    }

    @Override
    public void clear() {
        deleteRows.addAll(this);
        super.clear();
    }
}
