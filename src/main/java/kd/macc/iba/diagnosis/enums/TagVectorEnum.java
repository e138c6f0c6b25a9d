/*
 * The preset tags of a semantic indicator; an indicator's tag field (iba_agentindex.tag) holds the
 * ids of its tags, separated by commas.
 */
package kd.macc.iba.diagnosis.enums;

public enum TagVectorEnum {

    ONE_PROFIT_AND_FIVE_RATES(1L);

    private final long id;

    TagVectorEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
