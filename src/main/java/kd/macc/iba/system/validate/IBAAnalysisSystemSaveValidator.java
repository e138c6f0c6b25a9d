/*
 * Checks each entity being saved so that its "number" starts with a letter and holds only letters,
 * digits or underscores. The allowed length depends on the operation option "bytemplate". When it
 * is "true" the limit is 17 characters; otherwise it is 19. Each entity that fails gets one error
 * message.
 */
package kd.macc.iba.system.validate;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 分析体系保存校验器
 *
 */
public class IBAAnalysisSystemSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validateEntry(dataEntity);
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity) {

        String number = (String) dataEntity.getValue("number");
        // The option is read as text and defaults to "false", so only the exact string "true"
        // selects the shorter limit. For example, an 18-character number passes only when the
        // option is not "true".
        String byTemplate = this.getOption().getVariableValue("bytemplate", "false");

        if ("true".equals(byTemplate)) {
            // 按模板新增体系，总长度在17个字符以内
            if (!Pattern.matches("^[A-Za-z][A-Za-z0-9_]{0,16}$", number)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("按模板新增体系，编号必须由字母、下划线或数字组成，且第一个字符必须为字母，总长度在17个字符以内。"
                                ,"IBAAnalysisSystemSaveValidator_0",
                                "macc-iba-opplugin"));
            }
        } else {
            // 编号限制为英文字母、下划线和数字组成，且第一个字符必须为英文字母，总长度在19个字符以内。
            if (!Pattern.matches("^[A-Za-z][A-Za-z0-9_]{0,18}$", number)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("编号必须由字母、下划线或数字组成，且第一个字符必须为字母，总长度在19个字符以内。"
                                ,"IBAAnalysisSystemSaveValidator_1",
                                "macc-iba-opplugin"));
            }
        }
    }

}
