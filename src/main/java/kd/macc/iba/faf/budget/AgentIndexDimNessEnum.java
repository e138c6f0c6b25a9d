/*
 * The required dimensions of a semantic indicator (iba_agentindex dimentry.dimnesstype):
 * organization and period, with the codes of DimensionNecessityEnum.
 */
package kd.macc.iba.faf.budget;

public enum AgentIndexDimNessEnum {

    ORG("1"),
    PERIOD("2");

    private final String code;

    AgentIndexDimNessEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
