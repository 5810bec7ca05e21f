/*
 * Holds a supplier quotation's lifecycle states with their lowercase keys and localized labels.
 * toKey and fromKey round-trip every constant, and get is the static parser. The enum only names
 * states and does not check which state may follow which.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum SupplierQuotationStatus implements HasKey {
    OPEN,
    APPROVED,
    DELIVERED,
    REJECTED,
    RECALLED,
    _OTHER;

    /**
     * Each key is the constant name in lowercase, with _OTHER mapped to "_other".
     */
    public String toKey() {
        switch (this) {
            case OPEN:
                return "open";
            case APPROVED:
                return "approved";
            case DELIVERED:
                return "delivered";
            case REJECTED:
                return "rejected";
            case RECALLED:
                return "recalled";
        }
        return "_other";
    }


    public String localize(Context c) {
        // A null Context throws IllegalStateException before any resource lookup.
        if (c == null)
            throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case OPEN:
                return c.getString(R.string.supplier_quotation_status_open);
            case APPROVED:
                return c.getString(R.string.supplier_quotation_status_approved);
            case DELIVERED:
                return c.getString(R.string.supplier_quotation_status_delivered);
            case REJECTED:
                return c.getString(R.string.supplier_quotation_status_rejected);
            case RECALLED:
                return c.getString(R.string.supplier_quotation_status_recalled);
        }
        return c.getString(R.string._OTHER_ENUM);
    }

    public HasKey fromKey(String key) {
        if (key == null || key.equals(""))
            return _OTHER;
        // Exact, case-sensitive match: "approved" yields APPROVED, while "Approved", null or ""
        // yield _OTHER.
        switch (key) {
            case "open":
                return OPEN;
            case "approved":
                return APPROVED;
            case "delivered":
                return DELIVERED;
            case "rejected":
                return REJECTED;
            case "recalled":
                return RECALLED;
        }
        return _OTHER;
    }

    public static SupplierQuotationStatus get(String key) {
        // OPEN serves only as the receiver for fromKey, whose results are always of this type, so
        // the cast succeeds.
        return (SupplierQuotationStatus) OPEN.fromKey(key);
    }

}
