/*
 * Checks, when a risk analysis document is saved, the row of "anaentryentity" whose a_name is "1":
 * its result and occurrence scores must both be non-zero and it must carry a risk level. A
 * document with isresidue off and both scores at zero is accepted as is.
 */
package kd.macc.iba.rsa.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description 功能描述：风险分析单保存触发的校验器
 *
 */
public class RiskSaveValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(RiskSaveValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject dataEntity = data.getDataEntity();
            DynamicObjectCollection anaEntryEntity = dataEntity.getDynamicObjectCollection("anaentryentity");
            DynamicObject residueEntryDy = null;
            // Every row is scanned, so if several rows are named "1" the last one is checked.
            for (DynamicObject entryDy : anaEntryEntity) {
                String name = entryDy.getString("a_name");
                if (StringUtils.equals("1", name)) {
                    residueEntryDy = entryDy;
                }
            }
            if (residueEntryDy == null) {
                continue;
            }
            BigDecimal resultScore = residueEntryDy.getBigDecimal("a_resultscore");
            BigDecimal occScore = residueEntryDy.getBigDecimal("a_occscore");
            boolean isResidue = dataEntity.getBoolean("isresidue");
            // Example: isresidue false, result 0 and occurrence 0 gives no error; with isresidue
            // true the same scores fall through to the next check and fail.
            if (!isResidue && resultScore.compareTo(BigDecimal.ZERO) == 0 && occScore.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // One zero score is an error even when the other is set, for example result 3 and
            // occurrence 0.
            if (resultScore.compareTo(BigDecimal.ZERO) == 0 || occScore.compareTo(BigDecimal.ZERO) == 0) {
                this.addErrorMessage(data, ResManager.loadKDString("请输入完整的风险评估结果。", "RiskSaveValidator_0", "data-rsa-opplugin", new Object[0]));
                continue;
            }
            DynamicObject riskLevelDy = residueEntryDy.getDynamicObject("a_level");
            // The level is looked up only once both scores are non-zero; a null level means no
            // level matched those scores.
            if (riskLevelDy == null) {
                this.addErrorMessage(data, ResManager.loadKDString("输入的风险评估结果匹配不到风险等级，请调整风险等级评估标准。", "RiskSaveValidator_1", "data-rsa-opplugin", new Object[0]));
            }
        }
    }

}
