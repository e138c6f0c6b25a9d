/*
 * Runs the save checks for dimensions. A stored dimension that is already referenced elsewhere
 * must keep the locked basic fields listed in the static set. Its display-field entry rows may
 * only be added, never removed. After that, every dimension is checked in turn: the base data
 * source must have a name property, the number must be unused by a measure in the same system, a
 * field value needs a group, and the entry rows must be present. The reference checks stop at
 * their first failure, while the later checks can each add their own message.
 */
package kd.macc.iba.system.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.RequiredValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;

/**
 * 维度保存校验器
 *
 */
public class IBADimensionSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validateEntry(dataEntity);
        }
    }

    /**
     * A positive primary key marks a dimension that already has a stored copy. Only those
     * dimensions reach the reference checks; the remaining checks run for every entity.
     */
    private void validateEntry(ExtendedDataEntity dataEntity) {
        DynamicObject newEntity = dataEntity.getDataEntity();
        Long pkvalue = (Long)dataEntity.getBillPkId();
        if (pkvalue > 0L) {
            boolean isRefrenced = BaseDataRefrenceHelper.isRefrenced(this.getEntityKey(), pkvalue);
            if (isRefrenced) {
                List<String> excludeFields = new ArrayList<>(2);
                List<BaseDataRefenceKey> allRefs = BaseDataRefrenceHelper.getAllRefs(this.getEntityKey(), pkvalue);
                // 如果引用是分析度量，那么不需要校验组
                if (!CollectionUtils.isEmpty(allRefs) && allRefs.size() == 1 && "iba_measure".equals(allRefs.get(0).getRefEntityKey())) {
                    // "group" may change only when exactly one reference exists and it comes from
                    // iba_measure. With two references, even if one is a measure, "group" is still
                    // compared.
                    excludeFields.add("group");
                }
                // The stored version is loaded from the database so that the locked fields and the
                // entry rows can be compared against the edited entity.
                DynamicObject oldEntity = BusinessDataServiceHelper.loadSingle(pkvalue, dataEntity.getDataEntity().getDynamicObjectType());
                boolean valid = this.valid(oldEntity, newEntity, excludeFields);
                if (!valid) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("维度已被引用，不能修改基本信息。", "IBADimensionSaveValidator_0", "macc-iba-opplugin"));
                    return;
                }
                // The type is taken from the stored copy, so the entry-row rule follows the type
                // the dimension had before this edit. A changed type has already failed the field
                // comparison above.
                String oldDimensionType = oldEntity.getString("dimensiontype");
                if (FAFDimensionTypeEnum.DATABASE.eqScene(oldDimensionType)
                    || FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(oldDimensionType)) {
                    DynamicObjectCollection oldentry =
                        oldEntity.getDynamicObjectCollection("dimensionentryentity");
                    DynamicObjectCollection entry =
                        newEntity.getDynamicObjectCollection("dimensionentryentity");
                    boolean validentry = this.valid(oldentry, entry);
                    if (!validentry) {
                        this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("当前维度已被引用，分析模型显示字段允许新增，不允许删除。",
                                "IBADimensionSaveValidator_1", "macc-iba-opplugin"));
                        return;
                    }
                }
            }
        }

        String dimensionType = (String)dataEntity.getValue("dimensiontype");
        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType)) {
            DynamicObject baseData = (DynamicObject)dataEntity.getValue("dimensionsource");
            // The id of the chosen base data is used as an entity key to fetch its metadata.
            // Saving fails when no base data is chosen, or when that entity has no property named
            // "name".
            if (baseData == null ||
                EntityMetadataCache.getDataEntityType(baseData.getString("id")).getProperties().stream()
                    .map(property -> property.getName()).noneMatch(name -> "name".equals(name))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该基础资料没有name属性，暂不支持配置对应的维度。",
                    "IBADimensionSaveValidator_2", "macc-iba-opplugin"));
            }
        }
        Object dimensionNumber = dataEntity.getValue("number");

        DynamicObject system = (DynamicObject)dataEntity.getValue("system");
        QFilter qFilter = new QFilter("number", "=", dimensionNumber);
        qFilter.and("system", "=", system.getPkValue());
        // The number is looked up among measures (iba_measure) of the same system. A match means a
        // dimension and a measure would share a number within one system.
        boolean numberExists = QueryServiceHelper.exists("iba_measure", new QFilter[] {qFilter});
        if (numberExists) {
            // “编号”已存在。
            String message = ResManager.loadKDString("“编号”已存在。", "IBADimensionSaveValidator_3","macc-iba-opplugin");
            this.addErrorMessage(dataEntity, message);
        }

        // 校验字段值 group_id
        String value = (String)dataEntity.getValue("typefield");
        if (StringUtils.isNotEmpty(value)) {
            // A non-empty "typefield" requires a group. Both a null value and 0 count as missing.
            Long group = (Long)dataEntity.getValue("group_id");
            if (group == null || group == 0L) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("请按要求填写“字段值”。", "IBADimensionSaveValidator_4", "macc-iba-opplugin"));
            }
        }

        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType)
                || FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensionType)) {
            DynamicObjectCollection entryEntity =
                    dataEntity.getDataEntity().getDynamicObjectCollection("dimensionentryentity");
            // For base data and assistant data types, at least one display-field row is required.
            if (entryEntity.isEmpty()) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("请填写“分析模型显示字段”。", "IBADimensionSaveValidator_5",
                                "macc-iba-opplugin"));
            }
        } else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensionType)) {
            // For the enum type, the platform RequiredValidator is run on the entryentityenums
            // entry under a fresh "save" context with empty validation metadata.
            EntryProp property = (EntryProp)newEntity.getDynamicObjectType().getProperty("entryentityenums");
            RequiredValidator validator = new RequiredValidator(property, property.getName(),
                    property.getDisplayName().toString(), property.getValueComparator());
            List<Map<String, Object>> validationMeta = new ArrayList<>();
            ValidateContext validateContext =
                    new ValidateContext(validationMeta,
                            newEntity.getDataEntityType().getName(), "save", null);
            validator.setValidateContext(validateContext);
            // Only the current entity is passed, so every error the inner validator reports
            // belongs to this dimension and is copied onto it below.
            validator.setDataEntities(new ExtendedDataEntity[] {dataEntity});
            validator.validate();
            ValidateResult validateResult = validator.getValidateResult();
            for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                this.addErrorMessage(dataEntity, info.getMessage());
            }
        }
    }

    /**
     * Walks the properties of the stored object's type and returns false on the first locked field
     * whose value differs. Fields in excludeFields, fields outside the locked set and entry
     * properties are skipped. Multi-language text is compared through its string form; every other
     * value goes through myEquals.
     */
    private boolean valid(DynamicObject oldDyn, DynamicObject dyn, List<String> excludeFields) {
        DataEntityPropertyCollection properties =
            oldDyn.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            // Names are lowercased before lookup, which matches the lowercase entries in both the
            // exclusion list and the locked set.
            String propertyName = property.getName().toLowerCase();
            if (CollectionUtils.isEmpty(excludeFields) || !excludeFields.contains(propertyName)) {
                if (!fields.contains(propertyName)) {
                    continue;
                }
                if (property instanceof EntryProp) {
                    continue;
                }
                boolean equals;
                if (property instanceof MuliLangTextProp) {
                    equals = Objects.equals(oldDyn.getString(property), dyn.getString(property));
                } else {
                    equals = this.myEquals(oldDyn.get(property), dyn.get(property));
                }
                if (!equals) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Names of the basic fields that may not change once a dimension is referenced. The static
     * block below fills this set when the class loads.
     */
    private static final Set<String> fields = new HashSet<>();

    /**
     * Treats null and "" as the same empty value. For example, null against "" gives true, and ""
     * against "x" gives false; any non-empty a is compared with Objects.equals.
     */
    private boolean myEquals(Object a,Object b) {
        if (!"".equals(a) && a != null) {
            return Objects.equals(a, b);
        } else {
            return "".equals(b) || b == null;
        }
    }

    /**
     * Allows only additions to the display-field rows. The new collection must be at least as long
     * as the old one, must report no deleted rows, and must still contain every old fieldnumber.
     * For example, old {A,B} against new {A,C,D} fails because B is gone, even though the row
     * count grew. Row order does not matter.
     */
    private boolean valid(DynamicObjectCollection oldcoll, DynamicObjectCollection ncoll) {
        if (oldcoll.size() > ncoll.size()) {
            return false;
        } else if (ncoll.getDeleteRows().size() > 0) {
            return false;
        } else {
            Set<String> fieldNumbers = ncoll.stream()
                .map((dynamicObject) -> dynamicObject.getString("fieldnumber")).collect(Collectors.toSet());
            for (DynamicObject o : oldcoll) {
                if (!fieldNumbers.contains(o.getString("fieldnumber"))) {
                    return false;
                }
            }

            return true;
        }
    }

    static {
        fields.add("number");
        fields.add("system");
        fields.add("dimensiontype");
        fields.add("isdefault");
        fields.add("dimensionsource");
        fields.add("assistantsource");
        fields.add("grouptype");
        fields.add("group");
    }
}
