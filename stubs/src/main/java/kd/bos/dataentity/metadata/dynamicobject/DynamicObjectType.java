/*
 * Stand-in for the platform's DynamicObjectType: an entity name. Its properties are those its
 * objects hold: those of the object it was taken from, or else those of the stored records of that
 * entity. A collection is an EntryProp, multi-language text a MuliLangTextProp.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;

public class DynamicObjectType {

    private final String name;
    private final DynamicObject owner;

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, DynamicObject owner) {
        this.name = name;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        Map<String, Object> held = new LinkedHashMap<>();
        for (DynamicObject o : owner != null ? List.of(owner) : Store.records(name)) {
            o.values().forEach((k, v) -> {
                if (v != null || !held.containsKey(k)) {
                    held.put(k, v);
                }
            });
        }
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        held.forEach((k, v) -> properties.add(v instanceof DynamicObjectCollection ? new EntryProp(k)
                : v instanceof OrmLocaleValue ? new MuliLangTextProp(k) : new DynamicProperty(k)));
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return getProperties().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }
}
