/*
 * The kinds of data permission that a member-scope row of a dimension member permission scheme
 * (iba_dimmemberperm, memberscopeentity.datapermtype) grants: all members of the dimension, only
 * the chosen members, or the chosen members and the summary members above them.
 */
package kd.macc.iba.faf.bservice.perm;

public enum DataPermTypeEnum {

    ALL("0"),
    MEMBER_ONLY("1"),
    MEMBER_AND_SUMMARY("2");

    private final String code;

    DataPermTypeEnum(String code) {
        this.code = code;
    }

    public boolean eq(String code) {
        return this.code.equals(code);
    }
}
