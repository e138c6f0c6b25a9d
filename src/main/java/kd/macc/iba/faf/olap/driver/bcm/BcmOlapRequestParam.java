/*
 * The request parameter of the BCM OLAP driver: the BCM module (model) that it reads.
 */
package kd.macc.iba.faf.olap.driver.bcm;

public class BcmOlapRequestParam {

    private final Long moduleId;

    public BcmOlapRequestParam(Long moduleId) {
        this.moduleId = moduleId;
    }

    public Long getModuleId() {
        return moduleId;
    }
}
