/*
 * Converts an approval status between its stored key, its constant and a localized label. A null,
 * empty or unknown key becomes _OTHER.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum ApprovalRequestStatus implements HasKey {
    PENDING_REVIEW,
    APPROVED,
    REJECTED,
    _OTHER;

    /**
     * Keys are lowercase. _OTHER gives _other, which fromKey sends back to _OTHER, so every
     * constant survives a round trip.
     */
    public String toKey() {
        switch (this) {
            case PENDING_REVIEW:
                return "pending_review";
            case APPROVED:
                return "approved";
            case REJECTED:
                return "rejected";
            default:
                return "_other";
        }
    }

    public String localize(Context context) {
        // Unlike in ActivityName, a null context is an error here rather than a reason to fall
        // back.
        if (context == null) {
            throw new IllegalStateException("Context not attached to Activity");
        }

        switch (this) {
            case PENDING_REVIEW:
                return context.getString(R.string.milestone_approval_request_pending_review);
            case APPROVED:
                return context.getString(R.string.milestone_approval_status_approved);
            case REJECTED:
                return context.getString(R.string.milestone_approval_status_rejected);
            default:
                return context.getString(R.string._OTHER_ENUM);
        }
    }

    /**
     * Never reads this: APPROVED.X is static access to constant X, so any receiver gives the same
     * result.
     */
    public HasKey fromKey(String key) {
        if (key == null || key.equals(""))
            return APPROVED._OTHER;

        switch (key) {
            case "pending_review":
                return APPROVED.PENDING_REVIEW;
            case "approved":
                return APPROVED.APPROVED;
            case "rejected":
                return APPROVED.REJECTED;
            default:
                return APPROVED._OTHER;
        }
    }

    public static ApprovalRequestStatus get(String key) {
        // The cast holds because fromKey returns only constants of this enum.
        return (ApprovalRequestStatus) APPROVED.fromKey(key);
    }
}
