/*
 * Maps Mpesa transaction statuses between lower-case keys, constants and localized labels.
 * PENDING, SUCCESS and FAILED round-trip through toKey and fromKey, and null, empty or unknown
 * keys become _OTHER.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum MpesaStatus implements HasKey {
    PENDING, SUCCESS, FAILED, _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case PENDING:
                return "pending";
            case SUCCESS:
                return "success";
            case FAILED:
                return "failed";
            default:
                return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        if(context == null) throw new IllegalStateException("Context not attached to Activity");

        // Only PENDING and SUCCESS have their own labels; FAILED and _OTHER both reach the default
        // and show the mpesa_status_callback_failed text, not _OTHER_ENUM.
        switch (this) {
            case PENDING:
                return context.getString(R.string.mpesa_status_pending);
            case SUCCESS:
                return context.getString(R.string.mpesa_status_success);
            default:
                return context.getString(R.string.mpesa_status_callback_failed);
        }
    }

    @Override
    public HasKey fromKey(String key) {
        if (key == null) {
            return _OTHER;
        } else if (key.equals("")) {
            return _OTHER;
        } else {
            // Exact match, so "SUCCESS" in capitals maps to _OTHER.
            switch (key) {
                case "pending":
                    return PENDING;
                case "success":
                    return SUCCESS;
                case "failed":
                    return FAILED;
                default:
                    return _OTHER;
            }
        }
    }

    public static MpesaStatus get(String key) {
        // PENDING is only the receiver; get("failed") returns FAILED.
        return (MpesaStatus) PENDING.fromKey(key);
    }
}
