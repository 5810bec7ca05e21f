/*
 * Maps transaction resource types to and from lowercase string keys, with _OTHER as the catch-all
 * for any key not recognised.
 */
package global.ibuild.libraries;

import android.content.Context;

import global.ibuild.libraries.enums.HasKey;

public enum TransactionResourceType implements HasKey, CanDecontextualize {

    MILESTONE, JOB, SUPPLY_ORDER, _OTHER;

    public Object decontextualize() { return toKey(); }

    public String toKey() {
        switch(this) {
            case MILESTONE:
                return "milestone";
            case JOB:
                return "job";
            case SUPPLY_ORDER:
                return "supply_order";
            case _OTHER:
            default:
                return "_other";
        }
    }

    /**
     * Ignores case, and null, empty or unknown keys give _OTHER. Since the method reads no state
     * of its own, the result does not depend on which constant it is called on.
     */
    public HasKey fromKey(String serverKey) {
        if (serverKey == null || serverKey.isEmpty()) return _OTHER;
        switch(serverKey.toLowerCase()) {
            case "milestone":
                return MILESTONE;
            case "job":
                return JOB;
            case "supply_order":
                return SUPPLY_ORDER;
            default:
                return _OTHER;
        }
    }

    public static TransactionResourceType get(String serverKey) {
        return (TransactionResourceType) _OTHER.fromKey(serverKey);
    }

    /**
     * Returns null for every constant.
     */
    public String localize(Context context) {
        return null;
    }
}
