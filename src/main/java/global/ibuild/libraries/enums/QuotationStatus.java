/*
 * Translates quotation statuses (open, approved, rejected, recalled) between lowercase keys,
 * localized labels and constants, with _OTHER for anything unrecognised.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum QuotationStatus implements HasKey {
    OPEN,
    APPROVED,
    REJECTED,
    RECALLED,
    _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case OPEN: return "open";
            case APPROVED: return "approved";
            case REJECTED: return "rejected";
            case RECALLED: return "recalled";
            default: return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        // A null context throws IllegalStateException; otherwise each status reads its own
        // quotation_status_ resource and _OTHER the shared _OTHER_ENUM label.
        if (context == null) throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case OPEN: return context.getString(R.string.quotation_status_open);
            case APPROVED: return context.getString(R.string.quotation_status_approved);
            case REJECTED: return context.getString(R.string.quotation_status_rejected);
            case RECALLED: return context.getString(R.string.quotation_status_recalled);
            default: return context.getString(R.string._OTHER_ENUM);
        }
    }

    @Override
    public HasKey fromKey(String key) {
        // Null, empty and unknown keys return _OTHER; "_other" itself falls through the default,
        // so _OTHER round-trips via toKey. Uppercase input such as "OPEN" is not recognised.
        if(key == null || key.equals("")) return _OTHER;
        switch (key) {
            case "open": return OPEN;
            case "approved": return APPROVED;
            case "rejected": return REJECTED;
            case "recalled": return RECALLED;
            default: return _OTHER;
        }
    }

    public static QuotationStatus get(String key) {
        // OPEN is only used as an instance to reach fromKey.
        return (QuotationStatus) OPEN.fromKey(key);
    }
}
