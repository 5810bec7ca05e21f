/*
 * Maps the pending, success, failed and cancelled statuses to lowercase keys and localized labels,
 * parsing keys back with _OTHER as the fallback.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum RaveStatus implements HasKey {
    PENDING,
    SUCCESS,
    FAILED,
    CANCELLED,
    _OTHER;

    @Override
    public String toKey() {
        // Each key here must match a case in fromKey, or that status would parse back as _OTHER.
        switch (this) {
            case PENDING: return "pending";
            case SUCCESS: return "success";
            case FAILED: return "failed";
            case CANCELLED: return "cancelled";
            default: return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        // A null context throws IllegalStateException; _OTHER shows the shared _OTHER_ENUM string.
        if (context == null) throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case PENDING: return context.getString(R.string.rave_status_pending);
            case SUCCESS: return context.getString(R.string.rave_status_success);
            case FAILED: return context.getString(R.string.rave_status_failed);
            case CANCELLED: return context.getString(R.string.rave_status_cancelled);
            default: return context.getString(R.string._OTHER_ENUM);
        }
    }

    @Override
    public HasKey fromKey(String key) {
        // Null and empty keys return _OTHER, as do case variants like "SUCCESS".
        if(key == null || key.equals("")) return _OTHER;
        switch (key) {
            case "pending": return PENDING;
            case "success": return SUCCESS;
            case "failed": return FAILED;
            case "cancelled": return CANCELLED;
            default: return _OTHER;
        }
    }

    public static RaveStatus get(String key) {
        // PENDING is only the receiver; any constant gives the same result.
        return (RaveStatus) PENDING.fromKey(key);
    }
}
