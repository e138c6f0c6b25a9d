/*
 * Stand-in for the platform's operation service. It creates the plug-in, lets it name its fields
 * and validators, runs each validator, keeps the entities without errors, then calls
 * beforeExecuteOperationTransaction, beginOperationTransaction, the work of the operation's type
 * (save: save the entities; delete: delete them; enable: set enable to "1" and save; any other
 * type: nothing), endOperationTransaction and afterExecuteOperationTransaction. An exception inside
 * begin, work or end calls rollbackOperation; any exception fails the operation with its message.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;

public class OperationServiceHelper {

    /**
     * The plug-in class is passed in as an argument and is the only plug-in that runs, whereas the
     * platform takes an operation's plug-ins from the entity's metadata.
     */
    public static OperationResult executeOperate(Class<? extends AbstractOperationServicePlugIn> pluginClass,
            String operationKey, String operationType, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            DynamicObjectType type = new DynamicObjectType(entityName);
            AbstractOperationServicePlugIn plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.initialize(type, option, result);
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
            plugin.onAddValidators(validatorsArgs);

            ExtendedDataEntity[] all = Arrays.stream(dataEntities).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            Set<ExtendedDataEntity> failed = new HashSet<>();
            for (AbstractValidator validator : validatorsArgs.getValidators()) {
                if (validator.getEntityKey() == null) {
                    validator.setEntityKey(entityName);
                }
                validator.setOperateKey(operationKey);
                validator.setOption(option);
                validator.setDataEntities(all);
                validator.validate();
                for (OperateErrorInfo info : validator.getValidateResult().getAllErrorInfo()) {
                    result.getAllErrorInfo().add(info);
                    failed.add(info.getDataEntity());
                }
            }
            List<ExtendedDataEntity> valid = new ArrayList<>();
            Arrays.stream(all).filter(e -> !failed.contains(e)).forEach(valid::add);
            DynamicObject[] entities = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            if (!failed.isEmpty()) {
                result.setSuccess(false);
                if (entities.length == 0) {
                    return result;
                }
            }

            BeforeOperationArgs before = new BeforeOperationArgs(entities, valid);
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(entities);
                plugin.beginOperationTransaction(begin);
                if (begin.isCancelOperation()) {
                    result.setSuccess(false);
                    return result;
                }
                work(operationType, type, entities);
                plugin.endOperationTransaction(new EndOperationTransactionArgs(entities));
            } catch (RuntimeException e) {
                plugin.rollbackOperation(new RollbackOperationArgs(entities));
                throw e;
            }
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(entities));
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return result;
    }

    private static void work(String operationType, DynamicObjectType type, DynamicObject[] entities) {
        switch (operationType) {
            case "save":
                SaveServiceHelper.save(entities);
                break;
            case "delete":
                DeleteServiceHelper.delete(type, entities);
                break;
            case "enable":
                Arrays.stream(entities).forEach(o -> o.set("enable", "1"));
                SaveServiceHelper.save(entities);
                break;
            default:
                break;
        }
    }
}
