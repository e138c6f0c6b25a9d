/*
 * Enables dimension member permission schemes. It first lists the header, permission-subject and
 * member-scope fields that the operation must load. It then registers the shared save validator in
 * enable mode, so the same row and conflict checks run as on save.
 */
package kd.macc.iba.bservice;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 维度成员权限设置-启用
 */
public class DimensionMemberPermEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // These keys declare the fields loaded for the validator, which reads the system, the
        // subject IDs and each member-scope row's permission and scope values.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("system");
        //权限主体
        e.getFieldKeys().add("permobjectentity.permobjecttype");
        e.getFieldKeys().add("permobjectentity.permobjectid");
        //维度成员范围
        e.getFieldKeys().add("memberscopeentity.dimension");
        e.getFieldKeys().add("memberscopeentity.datapermtype");
        e.getFieldKeys().add("memberscopeentity.permissiontype");
        e.getFieldKeys().add("memberscopeentity.datascope");
        e.getFieldKeys().add("memberscopeentity.datascopev");
        e.getFieldKeys().add("memberscopeentity.datascopev_tag");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = billEntityType.getName();
        DimensionMemberPermSaveValidator validator = new DimensionMemberPermSaveValidator();
        // With save set to false, only the conflict heading changes to the "not allowed to enable"
        // text; every check stays the same as for save.
        validator.setSave(false);
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
