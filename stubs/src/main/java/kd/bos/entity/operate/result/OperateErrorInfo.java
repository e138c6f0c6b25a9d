/*
 * Stand-in for the platform's OperateErrorInfo: an error message about one entity.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.ExtendedDataEntity;

public class OperateErrorInfo {

    private final ExtendedDataEntity dataEntity;
    private final String message;

    public OperateErrorInfo(ExtendedDataEntity dataEntity, String message) {
        this.dataEntity = dataEntity;
        this.message = message;
    }

    public ExtendedDataEntity getDataEntity() {
        return dataEntity;
    }

    public String getMessage() {
        return message;
    }
}
