/*
 * Maps hardware status keys between lower-case strings, enum constants and localized display text.
 * toKey and fromKey reverse each other for the three named statuses. _OTHER takes any null, empty
 * or unrecognised key.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum HardwareStatus implements HasKey {
    PENDING, ACTIVE, EXPIRED, _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case PENDING:
                return "pending";
            case ACTIVE:
                return "active";
            case EXPIRED:
                return "expired";
            default:
                return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        // A null context is reported as IllegalStateException, so callers see a detached-Activity
        // error rather than a failure inside getString.
        if(context == null) throw new IllegalStateException("Context not attached to Activity");

        switch (this) {
            case PENDING:
                return context.getString(R.string.pending);

            case ACTIVE:
                return context.getString(R.string.active);

            case EXPIRED:
                return context.getString(R.string.expired);

            default:
                return context.getString(R.string._OTHER_ENUM);
        }
    }

    @Override
    public HasKey fromKey(String key) {
        if (key == null) {
            return _OTHER;
        } else if (key.equals("")) {
            return _OTHER;
        } else {
            // Matching is exact and case-sensitive, so "Active" or " active" fall to _OTHER.
            switch (key) {
                case "pending":
                    return PENDING;
                case "active":
                    return ACTIVE;
                case "expired":
                    return EXPIRED;
                default:
                    return _OTHER;
            }
        }
    }

    public static HardwareStatus get(String key) {
        // fromKey ignores its receiver, so any constant would do; the cast holds because fromKey
        // only returns HardwareStatus constants.
        return (HardwareStatus) ACTIVE.fromKey(key);
    }
}
