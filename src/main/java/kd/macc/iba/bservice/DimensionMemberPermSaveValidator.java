/*
 * Validates dimension member permission schemes for save and enable. validate rejects more than
 * one entity, then validateEntry checks every member-scope row and finally calls exist. exist
 * queries other enabled schemes of the same system that share any permission subject ID. The save
 * operation also calls the static exist inside its transaction. isSave only selects the heading
 * used for conflict messages.
 */
package kd.macc.iba.bservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.perm.DataPermTypeEnum;
import kd.macc.iba.faf.common.FAFUtils;

/**
 * 维度成员保存校验器
 */
public class DimensionMemberPermSaveValidator extends AbstractValidator {

    /**
     * Defaults to save wording; the enable operation sets it to false.
     */
    private boolean isSave = true;

    /**
     * Gathers every permobjectid from the subject rows into a set, so duplicate IDs collapse. It
     * returns one "number: object name" line per row returned by the query. An empty list means
     * there is no conflict.
     */
    public static List<String> exist(DynamicObject dataEntity) {
        // 查询相同的数据，即：权限主体相同且状态启用的数据
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("permobjectentity");
            Set<String> set = collection.stream().map(p -> p.getString("permobjectid")).collect(Collectors.toSet());

        // 校验：系统+状态相同+主体相同
        QFilter qFilter = new QFilter("system", "=", dataEntity.getLong("system_id"))
                .and("enable", "=", "1")
                .and("permobjectentity.permobjectid", "in", set);

        try (DataSet ds = QueryServiceHelper.queryDataSet("faf.perm.dataset",
                "iba_dimmemberperm", "id,number,permobjectentity.objectname",
                qFilter.toArray(), null);) {
            List<String> list = new ArrayList<>();
            for (Row row : ds) {
                // 排除自己
                if (Objects.equals(row.getLong("id"), dataEntity.getPkValue())) continue;
                list.add(String.format(ResManager.loadKDString("方案编号：%1$s：%2$s","DimensionMemberPermSaveValidator_0","macc-iba-opplugin"),row.getString("number"),row.getString("permobjectentity.objectname")));
            }
            return list;
        }
    }

    public void setSave(boolean save) {
        isSave = save;
    }

    @Override
    public void validate() {
        // Throwing instead of adding a message makes a selection of two or more schemes fail
        // outright before any row is checked.
        if (dataEntities.length > 1) {
            throw new KDBizException(ResManager.loadKDString("不支持批量操作，请重新选择数据。","DimensionMemberPermSaveValidator_1","macc-iba-opplugin"));
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            try {
                validateEntry(dataEntity);
            } catch (Exception ex) {
                addErrorMessage(dataEntity, FAFUtils.endStopSymbol("", ex));
            }
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection memberScopeEntry = dataEntity.getDataEntity()
                .getDynamicObjectCollection("memberscopeentity");
        for (int i = 0; i < memberScopeEntry.size(); i++) {
            DynamicObject entry = memberScopeEntry.get(i);
            // Rows whose data permission type is member only or member and summary need an
            // authorization type. The message counts rows from one, so index 2 is reported as row
            // 3.
            if((DataPermTypeEnum.MEMBER_ONLY.eq(entry.getString("datapermtype")) || DataPermTypeEnum.MEMBER_AND_SUMMARY.eq(entry.getString("datapermtype")))){
                if(StringUtils.isBlank(entry.getString("permissiontype"))){
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“维度成员范围”第%s行，授权方式不能为空。","DimensionMemberPermSaveValidator_2","macc-iba-opplugin"), i + 1));
                }
            }
            // This check is independent of the one above: any row that has an authorization type
            // also needs datascopev_tag, the member scope, to be filled.
            if(StringUtils.isNotBlank(entry.getString("permissiontype"))){
                if(StringUtils.isBlank(entry.getString("datascopev_tag"))){
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“维度成员范围”第%s行，授权方式有值时，成员范围必填。","DimensionMemberPermSaveValidator_3","macc-iba-opplugin"), i + 1));
                }
            }

        }

        // The conflict check still runs after row errors, so both kinds of message can appear
        // together. The heading comes first, then one message for each conflicting line.
        List<String> exist = exist(dataEntity.getDataEntity());
        if (!exist.isEmpty()) {
            if (isSave)
                addErrorMessage(dataEntity, ResManager.loadKDString("不允许保存，本方案以下主体与其他方案存在冲突：","DimensionMemberPermSaveValidator_4","macc-iba-opplugin"));
            else
                addErrorMessage(dataEntity, ResManager.loadKDString("不允许启用，本方案以下主体与其他方案存在冲突：","DimensionMemberPermSaveValidator_5","macc-iba-opplugin"));
            for (String str : exist) {
                addErrorMessage(dataEntity, str);
            }
        }
    }

}
