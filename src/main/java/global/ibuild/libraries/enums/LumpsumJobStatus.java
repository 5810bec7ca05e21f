/*
 * Converts lump-sum job progress states between keys, constants and localized labels. The constant
 * names match their keys exactly, underscores included, so not_started, in_progress and completed
 * round-trip. _OTHER covers null, empty and unknown input.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum LumpsumJobStatus implements HasKey {
    not_started, in_progress, completed, _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case not_started:
                return "not_started";
            // The key uses an underscore, "in_progress", unlike the hyphenated "in-progress" of
            // JobApplicationStatus, so the two enums cannot share parsing.
            case in_progress:
                return "in_progress";
            case completed:
                return "completed";
            default:
                return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        if(context == null) throw new IllegalStateException("Context not attached to Activity");

        // Labels come from worker_job_ resources, and _OTHER uses the shared _OTHER_ENUM string.
        switch (this) {
            case not_started:
                return context.getString(R.string.worker_job_not_started);
            case in_progress:
                return context.getString(R.string.worker_job_in_progress);
            case completed:
                return context.getString(R.string.worker_job_completed);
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
            switch (key) {
                case "not_started":
                    return not_started;
                case "in_progress":
                    return in_progress;
                case "completed":
                    return completed;
                default:
                    return _OTHER;
            }
        }
    }

    public static LumpsumJobStatus get(String key) {
        // not_started only supplies an instance for fromKey; get("completed") returns completed.
        return (LumpsumJobStatus) not_started.fromKey(key);
    }
}
