/*
 * The request parameter of the EPM OLAP driver: the EPM module (model) that it reads.
 */
package kd.macc.iba.faf.olap.driver.epm;

public class EpmOlapRequestParam {

    private final Long moduleId;

    public EpmOlapRequestParam(Long moduleId) {
        this.moduleId = moduleId;
    }

    public Long getModuleId() {
        return moduleId;
    }
}
