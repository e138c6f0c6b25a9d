/*
 * Validates a risk item before it is saved. For each entity it checks that the default statistical
 * dimension has exactly two entries, then walks the trigger-condition rows in order. For each row
 * it checks that a multi-aspect item has an index, that a level is chosen, that start and end are
 * well-formed numbers or infinities, and that start is below end. A row stops at its first
 * failure, so it yields at most one of these messages. A valid row is then compared with each later
 * valid row, and two ranges that cross are reported with both row numbers. Finally, every
 * dimension a row's condition JSON refers to must be among the item's default or other dimensions.
 */
package kd.macc.iba.rsa.validate;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.rsa.enums.IndexSourceEnum;

public class RiskItemSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        String crossErrorMessage = ResManager.loadKDString("风险触发条件的值范围存在交叉，请修改：第%1$d行和第%2$d行", "RiskItemSaveValidator_0", "macc-iba-opplugin", new Object[0]);
        // The messages with %d take the one-based row number held in nextIndex.
        String errorRangeMessage = ResManager.loadKDString("第%d行，指标起始值大于等于终止值，请修改", "RiskItemSaveValidator_1", "macc-iba-opplugin", new Object[0]);
        String startErrorMessage = ResManager.loadKDString("第%d行，指标起始值不正确，请录入不超过4位小数的数字或-∞", "RiskItemSaveValidator_2", "macc-iba-opplugin", new Object[0]);
        String endErrorMessage = ResManager.loadKDString("第%d行，指标终止值不正确，请录入不超过4位小数的数字或+∞", "RiskItemSaveValidator_3", "macc-iba-opplugin", new Object[0]);
        String defaultDimensionError = ResManager.loadKDString("默认统计维度缺少组织或期间的维度，请重新选择指标", "RiskItemSaveValidator_4", "macc-iba-opplugin", new Object[0]);
        String mulAspectErrorMessage = ResManager.loadKDString("第%d行，指标口径与指标清单中的配置不匹配，请重新选择。", "RiskItemSaveValidator_5", "macc-iba-opplugin", new Object[0]);
        String levelErrorMessage = ResManager.loadKDString("第%d行，风险等级不能为空，请填写。", "RiskItemSaveValidator_6", "macc-iba-opplugin", new Object[0]);
        String entityErrorMessage = ResManager.loadKDString("请填写“风险触发条件”。", "RiskItemSaveValidator_7", "macc-iba-opplugin", new Object[0]);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObjectCollection defaultDimension = (DynamicObjectCollection) data.getValue("defaultdimension");
            // Only the count is checked: the message names organization and period, but any two
            // dimensions pass this test.
            if (null != defaultDimension && defaultDimension.size() != 2) {
                this.addErrorMessage(data, defaultDimensionError);
            }
            // Ids of every dimension the item declares, default plus other, read from the
            // fbasedataid reference of each row. The final step of the row loop checks condition
            // references against this set.
            Set<Long> defaultDimensionIds = ((MulBasedataDynamicObjectCollection) data.getValue("defaultdimension")).stream()
                    .map(x -> x.getLong("fbasedataid.id")).collect(Collectors.toSet());
            Set<Long> otherDimensionIds = ((DynamicObjectCollection) data.getValue("otherdimension")).stream()
                    .map(x -> x.getLong("fbasedataid.id")).collect(Collectors.toSet());
            defaultDimensionIds.addAll(otherDimensionIds);

            DynamicObjectCollection entryCols = (DynamicObjectCollection) data.getValue("entryentity");
            int nextIndex = 0;
            int size = entryCols.size();
            // An item without trigger-condition rows gets one error, and its row checks are
            // skipped; the remaining entities are still validated.
            if (size == 0){
                this.addErrorMessage(data, entityErrorMessage);
                continue;
            }
            for (DynamicObject entry : entryCols) {
                // 因为要定位到指标的行从1开始，所以在循环开始时增加，
                // 并在一些提示语中使用nextIndex
                nextIndex ++;

                // 纵向多口径时，不允许不选指标
                if (isMulAspect(data)){
                    DynamicObject fasIndex = entry.getDynamicObject("index_fasindex");
                    if (fasIndex == null){
                        String errorStr = String.format(mulAspectErrorMessage, nextIndex);
                        this.addErrorMessage(data, errorStr);
                        continue;
                    }
                }

                // The level is checked only after the index, so a multi-aspect row that lacks both
                // reports only the index message.
                DynamicObject levelDynObj = entry.getDynamicObject("level");
                if (levelDynObj == null){
                    String errorStr = String.format(levelErrorMessage, nextIndex);
                    this.addErrorMessage(data, errorStr);
                    continue;
                }

                // The values stay as strings because the format checks below match the literal
                // text, including the infinity symbols.
                String startValue = entry.getString("start");
                String endValue = entry.getString("end");

                // 常规数据格式校验
                if (!startValidate(startValue)) {
                    String errorStr = String.format(startErrorMessage, nextIndex);
                    this.addErrorMessage(data, errorStr);
                    continue;
                }
                // end accepts the same numbers, but its only infinity is "+∞". For example,
                // "0.0001" passes and "-∞" fails.
                if (!endValidate(endValue)) {
                    String errorStr = String.format(endErrorMessage, nextIndex);
                    this.addErrorMessage(data, errorStr);
                    continue;
                }
                // 区间判断
                boolean errorRange = isErrorRange(entry);
                // This step is reached only after both format checks pass, so isErrorRange can
                // build BigDecimals without a parse failure. A row with start 10 and end 10 is
                // rejected, because the range must not be empty.
                if (errorRange) {
                    String errorStr = String.format(errorRangeMessage, nextIndex);
                    this.addErrorMessage(data, errorStr);
                    continue;
                }

                // 防重检索
                if (nextIndex < size) {
                    for (int start = nextIndex; start < size; start++) {
                        DynamicObject compareEntry = entryCols.get(start);
                        String targetStartValue = compareEntry.getString("start");
                        String targetEndValue = compareEntry.getString("end");
                        DynamicObject fasIndex;
                        if (isMulAspect(data)) {
                            // 多口径的情况下，指标字段为空的跳过
                            fasIndex = compareEntry.getDynamicObject("index_fasindex");
                            if (fasIndex == null){
                                continue;
                            }
                        }
                        // 格式校验失败的情况，也跳过
                        if (!startValidate(targetStartValue) || !endValidate(targetEndValue)) {
                            continue;
                        }

                        if (isErrorRange(compareEntry)) {
                            continue;
                        }
                        if (isCross(entry, compareEntry, data)) {
                            this.addErrorMessage(data, String.format(crossErrorMessage, nextIndex, start + 1));
                        }
                    }
                }
                // The condition JSON is a list of maps. Each map's dim entry must be present, and
                // its text must parse as a long dimension id. For example, dims 5 and 9 against
                // declared ids {5, 7} leave {9}, so the row is rejected.
                String conditionJsonTag = entry.getString("conditionjson_tag");
                if (StringUtils.isNotBlank(conditionJsonTag)){
                      List<Map<String,Object>> conditionList =FAFUtils.cast(SerializationUtils.fromJsonStringToList(conditionJsonTag, Map.class));
                     Set<Long> conditionDimensionIds = conditionList.stream().map(x -> Long.valueOf(x.get("dim").toString())).collect(Collectors.toSet());

                    conditionDimensionIds.removeAll(defaultDimensionIds);
                    if ( !conditionDimensionIds.isEmpty()){
                        // This message carries no row number, and it is added once for every row
                        // that refers to an undeclared dimension.
                        this.addErrorMessage(data,ResManager.loadKDString(   "保存失败，其他统计维度已被触发条件引用，请先删除触发条件。","RiskItemSaveValidator_8", "macc-iba-opplugin", new Object[0]));

                    }
                }

            }
        }
    }

    // 指标来源是否为AGENT_INDEX
    private boolean indexIsFromAgent(ExtendedDataEntity data){
        // The empty-source error is added as a side effect of this boolean check, on every call.
        String indexSource = (String) data.getValue("indexsource");
        if (kd.bos.util.StringUtils.isEmpty(indexSource)) {
            this.addErrorMessage(data,ResManager.loadKDString("指标来源不能为空。", "RiskItemSaveValidator_9", "macc-iba-opplugin", new Object[0]));
        }
        // True when the enum value looked up from the stored source has the same code as
        // AGENT_INDEX.
        return IndexSourceEnum.AGENT_INDEX.getCode().equals(IndexSourceEnum.getByCode(indexSource).getCode());
    }

    /**
     * 是否纵向多口径，默认不是
     */
    private boolean isMulAspect(ExtendedDataEntity data){
        // Multi-aspect applies only to agent-sourced items that have an agent index set. Any other
        // item counts as single-aspect, so the per-row index requirement does not apply.
        if (!indexIsFromAgent(data)){
            return false;
        }
        DynamicObject agentIndex = (DynamicObject) data.getValue("agentindex");
        if (agentIndex == null){
            return false;
        }
        // The flag comes from the referenced agent index's mulaspect field, not from the item
        // itself.
        return agentIndex.getBoolean("mulaspect");
    }

    private boolean startValidate(String start) {
        // Null or empty input fails before any matching.
        if (kd.bos.util.StringUtils.isEmpty(start)) {
            return false;
        }
        // matches() requires the whole string to fit, so "12abc" fails even though it starts with
        // digits. The second branch covers integers such as "-7", and the third covers decimals
        // with one to four places, such as "3.1416".
        Pattern p = Pattern.compile("(-∞)|(-{0,1}\\d{1,})|(-{0,1}\\d{1,}\\.\\d{1,4})");
        Matcher matcher = p.matcher(start);
        return matcher.matches();
    }

    private boolean endValidate(String end) {
        if (kd.bos.util.StringUtils.isEmpty(end)) {
            return false;
        }
        // Same shape as the start pattern except that the infinity branch is "+∞", so a start of
        // "+∞" or an end of "-∞" is rejected.
        Pattern p = Pattern.compile("(\\+∞)|(-{0,1}\\d{1,})|(-{0,1}\\d{1,}\\.\\d{1,4})");
        Matcher matcher = p.matcher(end);
        return matcher.matches();
    }

    private boolean isErrorRange(DynamicObject entry) {
        String startValue = entry.getString("start");
        String endValue = entry.getString("end");
        // An infinite bound becomes null and is never compared, so the range counts as valid. Both
        // strings must already have passed the format checks, or the BigDecimal constructor
        // throws.
        BigDecimal start = isNegativeInfinity(startValue) ? null : new BigDecimal(startValue);
        BigDecimal end = isPositiveInfinity(endValue) ? null : new BigDecimal(endValue);
        // compareTo ignores scale, so "1.0" and "1" are equal. For example, start "5" and end
        // "3.5" give 5 ≥ 3.5 and are reported as an error, while start "-∞" with end "0" never is.
        return start != null && end != null && start.compareTo(end) >= 0;
    }

    private boolean isNegativeInfinity(String startValue){
        // An exact string match: only the literal symbol counts as negative infinity, and text
        // such as "-inf" does not.
        return "-∞".equals(startValue);
    }

    private boolean isPositiveInfinity(String endValue){
        // An exact string match against the "+∞" symbol accepted by endValidate.
        return "+∞".equals(endValue);
    }

    private boolean isCross(DynamicObject entry, DynamicObject nextEntry, ExtendedDataEntity data) {
        // 非纵向多口径，直接进行左闭右开判断
        if (isMulAspect(data)) {
            long currentIndexId = entry.getDynamicObject("index_fasindex").getLong("id");
            long nextIndexId = nextEntry.getDynamicObject("index_fasindex").getLong("id");
            if (currentIndexId != nextIndexId) {
                return false;
            }
        }


        String currentStartValue = entry.getString("start");
        BigDecimal currentStart = isNegativeInfinity(currentStartValue) ? new BigDecimal(Long.MIN_VALUE) : new BigDecimal(currentStartValue);
        String currentEndValue = entry.getString("end");
        BigDecimal currentEnd = isPositiveInfinity(currentEndValue) ? new BigDecimal(Long.MAX_VALUE) : new BigDecimal(currentEndValue);

        String nextStartValue = nextEntry.getString("start");
        BigDecimal nextStart = isNegativeInfinity(nextStartValue) ? new BigDecimal(Long.MIN_VALUE) : new BigDecimal(nextStartValue);
        String nextEndValue = nextEntry.getString("end");
        BigDecimal nextEnd = isPositiveInfinity(nextEndValue) ? new BigDecimal(Long.MAX_VALUE) : new BigDecimal(nextEndValue);

        boolean less;
        try {
            // 先校验起始值，后校验终止值
            less = (currentStart == null || currentStart.compareTo(currentEnd) < 0) && currentEnd.compareTo(nextStart) <= 0
                    && (nextEnd == null || nextStart.compareTo(nextEnd) < 0);
        } catch (Throwable e) {
            less = false;
        }
        boolean large;
        try {
            // 先校验起始值，后校验终止值
            large = (nextStart == null || nextStart.compareTo(nextEnd) < 0) && nextEnd.compareTo(currentStart) <= 0
                    && (currentEnd == null || currentStart.compareTo(currentEnd) < 0);
        } catch (Throwable e) {
            large = false;
        }
        return !less && !large;
    }
}
