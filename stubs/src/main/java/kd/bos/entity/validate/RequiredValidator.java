/*
 * Stand-in for the platform's RequiredValidator: an entity whose value of the property is empty
 * (null, blank text or no rows) gets "<display name> is required".
 */
package kd.bos.entity.validate;

import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;

public class RequiredValidator extends AbstractValidator {

    private final String name;
    private final String displayName;

    public RequiredValidator(IDataEntityProperty property, String name, String displayName, Object valueComparator) {
        this.name = name;
        this.displayName = displayName;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object v = dataEntity.getValue(name);
            if (v == null || v.toString().isBlank() || v instanceof Collection && ((Collection<?>) v).isEmpty()) {
                addErrorMessage(dataEntity, displayName + " is required");
            }
        }
    }
}
