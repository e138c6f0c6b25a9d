/*
 * Deletes supplementary data under the base class's model lock. After
 * SupplementaryDataDeleteValidator runs, the start of the delete transaction hands the deleted
 * bills' primary keys to DataSyncDelete, which updates the summary measures for them.
 */
package kd.macc.iba.bind;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.macc.iba.bind.validator.SupplementaryDataDeleteValidator;
import kd.macc.iba.faf.datasync.exec.data.DataSyncDelete;

/**
 * <p>对账补录数据删除操作插件</p><br>
 * <p>删除从明细表获取汇总表key处理汇总度量</p>
 *
 */
public class SuppplementaryDataDeleteOp extends AbstractSupplementaryDataOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SupplementaryDataDeleteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // A set, so a bill listed twice is passed only once.
        Set<Object> detailPkSet = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            detailPkSet.add(dataEntity.getPkValue());
        }
        // The analysis model id must arrive as a numeric string in the analysismodel option
        // variable. A missing or non-numeric value makes parseLong throw.
        String analysisModelIdStr = (String) operateOption.getVariables().get("analysismodel");
        DataSyncDelete dataSyncDelete = new DataSyncDelete(Long.parseLong(analysisModelIdStr));
        dataSyncDelete.batchUpdateSummaryMeasure(detailPkSet);
    }
}
