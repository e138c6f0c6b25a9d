/*
 * Stand-in for the platform's ValidateContext: what a validator runs within.
 */
package kd.bos.entity.validate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

public class ValidateContext {

    private final String entityNumber;
    private final String operateKey;

    public ValidateContext(List<Map<String, Object>> validations, String entityNumber, String operateKey, OperateOption option) {
        this.entityNumber = entityNumber;
        this.operateKey = operateKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
