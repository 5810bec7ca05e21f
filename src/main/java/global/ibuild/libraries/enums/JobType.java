/*
 * Maps job types between string keys, constants and labels. standard and supervisor round-trip
 * through toKey and fromKey, and everything else, including null and empty keys, becomes _OTHER.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum JobType implements HasKey {
    standard, supervisor, _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case standard:
                return "standard";
            case supervisor:
                return "supervisor";
            default:
                return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        if(context == null) throw new IllegalStateException("Context not attached to Activity");

        switch (this) {
            case standard:
                return context.getString(R.string.standard);
            case supervisor:
                // supervisor reads R.string.supervisor_job while standard reads R.string.standard,
                // so the resource names do not all follow the constant names.
                return context.getString(R.string.supervisor_job);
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
            // Case-sensitive, so "Standard" yields _OTHER.
            switch (key) {
                case "standard":
                    return standard;
                case "supervisor":
                    return supervisor;
                default:
                    return _OTHER;
            }
        }
    }

    public static JobType get(String key) {
        // The receiver is irrelevant; the cast holds because fromKey only returns JobType values.
        return (JobType) standard.fromKey(key);
    }

}
