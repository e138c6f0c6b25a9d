/*
 * Operation plugin that adds an AgentIndexSaveValidator to the operation, so its checks apply to
 * the entities being saved.
 */
package kd.macc.iba.fas;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class AgentIndexSaveOp extends AbstractOperationServicePlugIn {
    /**
     * 新增校验器
     * @param args AddValidatorsEventArgs
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AgentIndexSaveValidator());
    }
}
