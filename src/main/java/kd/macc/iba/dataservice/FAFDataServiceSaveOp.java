/*
 * Saves data service entities. It declares the fields the save must load: data source, filter
 * settings, dimension fields, grouping, filtering, sorting, the index and analysis model
 * references, and the filter condition tree. It also registers a FAFDataServiceSaveValidator bound
 * to the current entity name, so the validator can read exactly these fields.
 */
package kd.macc.iba.dataservice;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 数据服务-保存
 */
public class FAFDataServiceSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // A dotted key names a field on each row of an entry; for example, entry_field.fieldname
        // is the fieldname of every row in entry_field.
        e.getFieldKeys().add("datasource");

        // 筛选条件
        e.getFieldKeys().add("comparisontypes");
        e.getFieldKeys().add("necessityperiod.number");
        e.getFieldKeys().add("necessityperiod.id");
        // 维度字段
        e.getFieldKeys().add("entry_field.fieldname");
        e.getFieldKeys().add("entry_field.displayname");
        e.getFieldKeys().add("entry_field.fieldnumber");
        e.getFieldKeys().add("entry_field.datatype");
        e.getFieldKeys().add("entry_field.originaldatatype");
        // 分组
        e.getFieldKeys().add("entry_group.groupfield");
        e.getFieldKeys().add("entry_group.effect");
        e.getFieldKeys().add("entry_group.aggregatetype");
        // 过滤
        e.getFieldKeys().add("entry_filter.dimension");
        e.getFieldKeys().add("entry_filter.dimension.id");
        e.getFieldKeys().add("entry_filter.comparetype");
        e.getFieldKeys().add("entry_filter.valuetext");
        e.getFieldKeys().add("entry_filter.valueids_tag");
        // 排序
        e.getFieldKeys().add("entry_sort.sortfield");
        e.getFieldKeys().add("entry_sort.sort");

        // 指标
        e.getFieldKeys().add("indexmodel");
        // Reference fields are listed both plainly and with the _id suffix, so both the referenced
        // object and its key are requested.
        e.getFieldKeys().add("indexmodel_id");
        e.getFieldKeys().add("analysismodel");
        e.getFieldKeys().add("analysismodel_id");
        e.getFieldKeys().add("fasindex");
        e.getFieldKeys().add("fasindex_id");
        // 过滤条件树
        e.getFieldKeys().add("filtercondition_tag");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The entity name comes from the bound entity type, so the validator runs against
        // whichever entity this operation is configured on.
        String entityKey = billEntityType.getName();
        FAFDataServiceSaveValidator validator = new FAFDataServiceSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
