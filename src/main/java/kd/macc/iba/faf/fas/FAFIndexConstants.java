/*
 * Constants of semantic indexes (iba_index records).
 */
package kd.macc.iba.faf.fas;

public class FAFIndexConstants {

    /** The precision stored for an index whose precision is left empty. */
    public static final Long EMPTY_PRECISION = -1L;
}
