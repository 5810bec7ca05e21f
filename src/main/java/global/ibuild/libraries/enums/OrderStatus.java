/*
 * Maps order status constants to lowercase string keys, to localized labels from string resources,
 * and back from keys, with _OTHER taking anything unrecognised.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum OrderStatus implements HasKey {
    OPEN,
    APPROVED,
    DELIVERED,
    CLOSED,
    _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case OPEN: return "open";
            case APPROVED: return "approved";
            case DELIVERED: return "delivered";
            case CLOSED: return "closed";
            default: return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        // A null context throws IllegalStateException before any resource lookup, so callers must
        // pass an attached context even for _OTHER.
        if (context == null) throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case OPEN: return context.getString(R.string.order_status_open);
            case APPROVED: return context.getString(R.string.order_status_approved);
            case DELIVERED: return context.getString(R.string.order_status_delivered);
            case CLOSED: return context.getString(R.string.order_status_closed);
            default: return context.getString(R.string._OTHER_ENUM);
        }
    }

    @Override
    public HasKey fromKey(String key) {
        // Null and empty keys return _OTHER at once; matching below is exact and case-sensitive,
        // so "Open" also falls through to _OTHER.
        if(key == null || key.equals("")) return _OTHER;
        switch (key) {
            case "open": return OPEN;
            case "approved": return APPROVED;
            case "delivered": return DELIVERED;
            case "closed": return CLOSED;
            default: return _OTHER;
        }
    }

    /**
     * fromKey does not read this, so OPEN serves only as an instance to call it on; the cast holds
     * because every branch returns an OrderStatus.
     */
    public static OrderStatus get(String key) {
        return (OrderStatus) OPEN.fromKey(key);
    }
}
