/*
 * Converts a quotation request's open or closed state between constants, lowercase keys and
 * localized labels. Parsing goes through fromKey, which returns _OTHER for null, empty, unknown or
 * differently cased keys such as "Open". toKey on _OTHER gives "_other", which parses back to
 * _OTHER.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum SupplierQuotationRequestStatus implements HasKey {
    OPEN,
    CLOSED,
    _OTHER;

    public String toKey() {
        switch (this) {
            case OPEN:
                return "open";
            case CLOSED:
                return "closed";
        }
        return "_other";
    }


    public String localize(Context c) {
        // A null Context fails early with IllegalStateException.
        if (c == null)
            throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case OPEN:
                return c.getString(R.string.supplier_quotation_request_status_open);
            case CLOSED:
                return c.getString(R.string.supplier_quotation_request_status_closed);
        }
        return c.getString(R.string._OTHER_ENUM);
    }

    public HasKey fromKey(String key) {
        if (key == null || key.equals(""))
            return _OTHER;
        switch (key) {
            case "open":
                return OPEN;
            case "closed":
                return CLOSED;
        }
        return _OTHER;
    }

    public static SupplierQuotationRequestStatus get(String key) {
        // OPEN is just the receiver; the cast holds because fromKey returns only constants of this
        // enum.
        return (SupplierQuotationRequestStatus) OPEN.fromKey(key);
    }

}
