/*
 * Maps loan request statuses between lower-case keys, constants and localized labels. PENDING,
 * APPROVED and REJECTED round-trip through toKey and fromKey. Any null, empty or unmatched key
 * becomes _OTHER, which writes back as "_other".
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum LoanRequestStatus implements HasKey {
    PENDING, APPROVED, REJECTED, _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case PENDING:
                return "pending";
            case APPROVED:
                return "approved";
            case REJECTED:
                return "rejected";
            default:
                return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        if(context == null) throw new IllegalStateException("Context not attached to Activity");

        // A null context is rejected before this point; each status reads its loan_request_status_
        // resource, and _OTHER reads the shared _OTHER_ENUM text.
        switch (this) {
            case PENDING:
                return context.getString(R.string.loan_request_status_pending);
            case APPROVED:
                return context.getString(R.string.loan_request_status_approved);
            case REJECTED:
                return context.getString(R.string.loan_request_status_rejected);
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
            // Case-sensitive switch, so "Approved" gives _OTHER.
            switch (key) {
                case "pending":
                    return PENDING;
                case "approved":
                    return APPROVED;
                case "rejected":
                    return REJECTED;
                default:
                    return _OTHER;
            }
        }
    }

    public static LoanRequestStatus get(String key) {
        // The PENDING receiver does not affect the result: get("rejected") returns REJECTED and
        // get("") returns _OTHER.
        return (LoanRequestStatus) PENDING.fromKey(key);
    }
}
