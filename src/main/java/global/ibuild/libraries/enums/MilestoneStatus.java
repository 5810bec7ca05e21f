/*
 * Maps milestone statuses between string keys, enum constants and localized labels. Each of the
 * nine named statuses has a key and a milestone_status_ resource, and fromKey reverses toKey for
 * all of them. _OTHER absorbs null, empty or unknown keys and serialises as "_other". The keys mix
 * separators, so toKey and fromKey must be kept in step.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum MilestoneStatus implements HasKey {
    PENDING, PENDING_REVIEW, ONGOING, ON_HOLD, COMPLETED, CANCELLED, APPROVED, REJECTED, CLOSED, _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case PENDING:
                return "pending";
            case PENDING_REVIEW:
                // PENDING_REVIEW keeps an underscore in its key, whereas ON_HOLD below uses a
                // hyphen; both styles are in use.
                return "pending_review";
            case ONGOING:
                return "ongoing";
            case ON_HOLD:
                // The key is hyphenated as "on-hold", and fromKey matches only this spelling, so
                // "on_hold" parses to _OTHER.
                return "on-hold";
            case COMPLETED:
                return "completed";
            case CANCELLED:
                return "cancelled";
            case APPROVED:
                return "approved";
            case REJECTED:
                return "rejected";
            case CLOSED:
                return "closed";
            default:
                return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        // Fails with IllegalStateException on a null context before any getString call.
        if(context == null) throw new IllegalStateException("Context not attached to Activity");

        switch (this) {
            case PENDING:
                return context.getString(R.string.milestone_status_pending);

            case PENDING_REVIEW:
                return context.getString(R.string.milestone_status_pending_review);

            case ONGOING:
                return context.getString(R.string.milestone_status_ongoing);

            case ON_HOLD:
                return context.getString(R.string.milestone_status_on_hold);

            case COMPLETED:
                return context.getString(R.string.milestone_status_completed);

            case CANCELLED:
                return context.getString(R.string.milestone_status_cancelled);

            case APPROVED:
                return context.getString(R.string.milestone_status_approved);

            case REJECTED:
                return context.getString(R.string.milestone_status_rejected);

            case CLOSED:
                return context.getString(R.string.milestone_status_closed);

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
            // Exact, case-sensitive matching, so "Completed" maps to _OTHER, not COMPLETED.
            switch (key) {
                case "pending":
                    return PENDING;
                case "pending_review":
                    return PENDING_REVIEW;
                case "ongoing":
                    return ONGOING;
                // This must mirror toKey's hyphen for ON_HOLD, or an on-hold milestone that is
                // written and read back would become _OTHER.
                case "on-hold":
                    return ON_HOLD;
                case "completed":
                    return COMPLETED;
                case "cancelled":
                    return CANCELLED;
                case "approved":
                    return APPROVED;
                case "rejected":
                    return REJECTED;
                case "closed":
                    return CLOSED;
                default:
                    return _OTHER;
            }
        }
    }

    public static MilestoneStatus get(String key) {
        // PENDING is only the receiver: get("closed") returns CLOSED and get(null) returns _OTHER.
        return (MilestoneStatus) PENDING.fromKey(key);
    }
}
