/*
 * Rejects role indicator libraries whose indicator entries name the same indicator more than once.
 * Each repeat is reported by row without stopping the loop, and exceptions that are not
 * KDBizException are rethrown wrapped in one.
 */
package kd.macc.iba.analysis.op;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class RoleIndexLibSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        try {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                validateEntity(dataEntity);
            }
        } catch (Exception e) {
            if (e instanceof KDBizException) {
                throw (KDBizException) e;
            } else {
                String errorMessage = String.format(ResManager.loadKDString("出现未知异常：%s", "RoleIndexLibSaveValidator_0", "macc-faf-opplugin", new Object[0]), e.getMessage());
                throw new KDBizException(e, new ErrorCode("", errorMessage));
            }
        }
    }

    private void validateEntity(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection agentIndexEntryCol = (DynamicObjectCollection) dataEntity.getValue("indexentry");
        // Holds the ids seen so far. The first row holding an indicator is kept, and every later
        // row with the same id is reported.
        Set<Long> agentIndexIds = new HashSet<>(agentIndexEntryCol.size());
        for (int i = 0; i < agentIndexEntryCol.size(); i++) {
            // Row numbers shown to the user are 1-based: for entries A, B, A, A, rows 3 and 4 each
            // get their own error.
            int rowIndex = i + 1;
            DynamicObject agentIndexEntryDy = agentIndexEntryCol.get(i);
            DynamicObject agentIndexDy = (DynamicObject) agentIndexEntryDy.get("agentindex");
            // Rows with no indicator selected are skipped and never count as duplicates.
            if (agentIndexDy != null) {
                Long agentIndexId = agentIndexDy.getLong("id");
                if (agentIndexIds.contains(agentIndexId)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "指标分录中第%d行：指标重复，请修改。", "RoleIndexLibSaveValidator_1",
                        "macc-faf-opplugin", new Object[0]), rowIndex));
                } else {
                    agentIndexIds.add(agentIndexId);
                }
            }
        }
    }
}
