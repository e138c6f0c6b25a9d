/*
 * Save operation of an analysis system: adds IBAAnalysisSystemSaveValidator,
 * keyed by the operated entity's name.
 */
package kd.macc.iba.system;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.macc.iba.system.validate.IBAAnalysisSystemSaveValidator;

/**
 * 分析体系保存操作插件
 */
public class IBAAnalysisSystemSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        IBAAnalysisSystemSaveValidator validator = new IBAAnalysisSystemSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
