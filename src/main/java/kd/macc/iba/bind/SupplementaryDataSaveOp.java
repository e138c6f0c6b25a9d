/*
 * Before the save transaction, sets each bill's createstamp to its createtime in milliseconds,
 * using the current time when createtime is empty.
 */
package kd.macc.iba.bind;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 单据保存时根据创建时间设置创建时间戳
 *
 */
public class SupplementaryDataSaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            Date date = dataEntity.getDate("createtime");
            if (date == null) {
                date = new Date();
            }
            // Stored as epoch milliseconds, as returned by Date.getTime.
            dataEntity.set("createstamp", date.getTime());
        }
    }
}
