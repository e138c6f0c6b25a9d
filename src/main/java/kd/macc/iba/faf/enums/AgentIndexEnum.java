/*
 * The six preset derived index types of a semantic indicator (iba_agentindex
 * entryentity.derive_indextype): year on year, chain ratio, implementation rate, and the
 * same-period, last-period and target values they compare with.
 */
package kd.macc.iba.faf.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public enum AgentIndexEnum {

    YEARONYEAR("1"),
    CHAINRATIO("2"),
    IMPLEMENTATIONRATE("3"),
    SAMEPERIOD("4"),
    LASTPERIOD("5"),
    TARGET("6");

    private final String value;

    AgentIndexEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** A new, changeable set of the values of the six preset types. */
    public static Set<String> getDefaultDeriveIndexTypes() {
        return Arrays.stream(values()).map(AgentIndexEnum::getValue).collect(Collectors.toCollection(HashSet::new));
    }
}
