/*
 * Registers the scene save validator when the save operation collects validators, so every saved
 * analysis scene runs its checks.
 */
package kd.macc.iba.analysis.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 经营分析场景保存服务插件
 *
 */
public class AgentAnalysisSceneSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AgentAnalysisSceneSaveValidator());
    }
}
