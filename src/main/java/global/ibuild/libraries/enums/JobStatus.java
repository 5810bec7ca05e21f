/*
 * Maps job statuses between string keys, lower-case constants and localized labels. The constant
 * names equal their keys, so toKey for open, closed, ongoing and ended gives the same text as
 * name(). _OTHER instead gives "_other" and receives any null, empty or unknown key.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum JobStatus implements HasKey {
    open, closed, ongoing, ended, _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case open:
                return "open";
            case closed:
                return "closed";
            case ongoing:
                return "ongoing";
            case ended:
                return "ended";
            default:
                return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        // A null context fails fast with IllegalStateException; otherwise each status reads its
        // own job_status_ string resource.
        if(context == null) throw new IllegalStateException("Context not attached to Activity");

        switch (this) {
            case open:
                return context.getString(R.string.job_status_open);

            case closed:
                return context.getString(R.string.job_status_closed);

            case ongoing:
                return context.getString(R.string.job_status_ongoing);

            case ended:
                return context.getString(R.string.job_status_ended);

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
            // Exact, case-sensitive match, so "Open" maps to _OTHER.
            switch (key) {
                case "open":
                    return open;
                case "closed":
                    return closed;
                case "ongoing":
                    return ongoing;
                case "ended":
                    return ended;
                default:
                    return _OTHER;
            }
        }
    }

    public static JobStatus get(String key) {
        // open serves only as a receiver: get("ended") returns ended and get(null) returns _OTHER.
        return (JobStatus) open.fromKey(key);
    }
}
