/*
 * Stand-in for the platform's BaseDataRefenceKey: a record that refers to a base data record.
 */
package kd.bos.basedataref;

public class BaseDataRefenceKey {

    private final String refEntityKey;
    private final Object refPkValue;

    public BaseDataRefenceKey(String refEntityKey, Object refPkValue) {
        this.refEntityKey = refEntityKey;
        this.refPkValue = refPkValue;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public Object getRefPkValue() {
        return refPkValue;
    }
}
