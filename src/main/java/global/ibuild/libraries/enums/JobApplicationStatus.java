/*
 * Converts job application statuses between lower-case keys, enum constants and localized labels.
 * Each of the six named statuses has one key and one string resource. _OTHER is the catch-all for
 * null, empty or unmatched keys, and it serialises back as "_other". fromKey reverses toKey
 * exactly for the named statuses.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum JobApplicationStatus implements HasKey {
    APPLIED, ACCEPTED, REJECTED, IN_PROGRESS, COMPLETED, RECALLED, _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case APPLIED:
                return "applied";
            case ACCEPTED:
                return "accepted";
            case REJECTED:
                return "rejected";
            case IN_PROGRESS:
                // IN_PROGRESS uses a hyphen in its key, unlike the underscore in the constant
                // name, and fromKey must match the same spelling.
                return "in-progress";
            case COMPLETED:
                return "completed";
            case RECALLED:
                return "recalled";
            default:
                return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        // Throws IllegalStateException on a null context before any resource lookup.
        if(context == null) throw new IllegalStateException("Context not attached to Activity");

        switch (this) {
            case APPLIED:
                return context.getString(R.string.job_application_status_applied);

            case ACCEPTED:
                return context.getString(R.string.job_application_status_accepted);

            case REJECTED:
                return context.getString(R.string.job_application_status_rejected);

            case IN_PROGRESS:
                return context.getString(R.string.job_application_status_in_progress);

            case COMPLETED:
                return context.getString(R.string.job_application_status_completed);

            case RECALLED:
                return context.getString(R.string.job_application_status_recalled);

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
            // Exact, case-sensitive match, so "in_progress" or "Applied" map to _OTHER rather than
            // to a status.
            switch (key) {
                case "applied":
                    return APPLIED;
                case "accepted":
                    return ACCEPTED;
                case "rejected":
                    return REJECTED;
                case "in-progress":
                    return IN_PROGRESS;
                case "completed":
                    return COMPLETED;
                case "recalled":
                    return RECALLED;
                default:
                    return _OTHER;
            }
        }
    }

    public static JobApplicationStatus get(String key) {
        // APPLIED is only the receiver for the instance method fromKey, and the result depends on
        // the key alone; for example, get("recalled") gives RECALLED.
        return (JobApplicationStatus) APPLIED.fromKey(key);
    }
}
