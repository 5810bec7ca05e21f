/*
 * Maps insurance claim statuses between capitalised keys, constants and display strings. toKey
 * writes keys such as "Submitted", and fromKey lower-cases before matching, so its output
 * round-trips. Null, empty and unknown keys become OTHER, and display text comes from a string
 * resource chosen per status.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

import java.util.Locale;

public enum InsuranceStatus implements HasKey {
    SUBMITTED, PROCESSING, APPROVED, REJECTED, OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case SUBMITTED:
                return "Submitted";
            case PROCESSING:
                return "Processing";
            case APPROVED:
                return "Approved";
            case REJECTED:
                return "Rejected";
            default:
                return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        if(context == null) throw new IllegalStateException("Context not attached to Activity");

        // The resource names differ from the constant names: SUBMITTED shows
        // R.string.documents_needed and PROCESSING shows R.string.documents_submitted, so changing
        // a label means editing those resources.
        switch (this) {
            case SUBMITTED:
                return context.getString(R.string.documents_needed);
            case PROCESSING:
                return context.getString(R.string.documents_submitted);
            case APPROVED:
                return context.getString(R.string.claim_approved);
            case REJECTED:
                return context.getString(R.string.claim_rejected);
            default:
                return context.getString(R.string._OTHER_ENUM);
        }
    }

    @Override
    public HasKey fromKey(String key) {
        if (key == null) {
            return OTHER;
        } else if (key.equals("")) {
            return OTHER;
        } else {
            // The match ignores case, so "APPROVED" and "Approved" both give APPROVED;
            // lower-casing uses the device's default locale.
            switch (key.toLowerCase(Locale.getDefault())) {
                case "submitted":
                    return SUBMITTED;
                case "processing":
                    return PROCESSING;
                case "approved":
                    return APPROVED;
                case "rejected":
                    return REJECTED;
                default:
                    return OTHER;
            }
        }
    }

    public static InsuranceStatus get(String key) {
        // Any constant can receive fromKey; the cast is valid because only InsuranceStatus values
        // are returned.
        return (InsuranceStatus) SUBMITTED.fromKey(key);
    }
}
