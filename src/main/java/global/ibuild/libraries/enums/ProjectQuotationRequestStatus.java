/*
 * Converts quotation request statuses (open, ongoing, closed) between lowercase keys, localized
 * labels and constants, mapping anything else to _OTHER.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum ProjectQuotationRequestStatus implements HasKey {
    OPEN,
    ONGOING,
    CLOSED,
    _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case OPEN: return "open";
            case ONGOING: return "ongoing";
            case CLOSED: return "closed";
            default: return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        // A null context raises IllegalStateException; each listed state has its own resource
        // string, while _OTHER uses the shared _OTHER_ENUM one.
        if (context == null) throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case OPEN: return context.getString(R.string.project_quotation_request_status_open);
            case ONGOING: return context.getString(R.string.project_quotation_request_status_ongoing);
            case CLOSED: return context.getString(R.string.project_quotation_request_status_closed);
            default: return context.getString(R.string._OTHER_ENUM);
        }
    }

    @Override
    public HasKey fromKey(String key) {
        // Matching is exact: "OPEN" or " open" return _OTHER, as do null and the empty string.
        if(key == null || key.equals("")) return _OTHER;
        switch (key) {
            case "open": return OPEN;
            case "ongoing": return ONGOING;
            case "closed": return CLOSED;
            default: return _OTHER;
        }
    }

    /**
     * OPEN is only the instance used to reach fromKey.
     */
    public static ProjectQuotationRequestStatus get(String key) {
        return (ProjectQuotationRequestStatus) OPEN.fromKey(key);
    }
}
