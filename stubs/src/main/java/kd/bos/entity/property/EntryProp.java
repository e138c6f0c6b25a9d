/*
 * Stand-in for the platform's EntryProp: an entry (collection of rows) of an entity. Its display
 * name is its name; it has no value comparator of its own.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    public EntryProp(String name) {
        super(name);
    }

    public String getDisplayName() {
        return getName();
    }

    public Object getValueComparator() {
        return null;
    }
}
