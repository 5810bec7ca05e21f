/*
 * Maps project lifecycle statuses to string keys, localized labels and back; keys are lowercase
 * and ON_HOLD alone uses a hyphen, "on-hold".
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum ProjectStatus implements HasKey {
    DRAFTS,
    BID,
    ONGOING,
    ON_HOLD,
    COMPLETED,
    CANCELLED,
    _OTHER;

    @Override
    public String toKey() {
        // toKey and fromKey must stay symmetric: each named status's key here is matched below, so
        // it survives a round trip; changing one spelling without the other sends that status to
        // _OTHER.
        switch (this) {
            case DRAFTS: return "drafts";
            case BID: return "bid";
            case ONGOING: return "ongoing";
            case ON_HOLD: return "on-hold";
            case COMPLETED: return "completed";
            case CANCELLED: return "cancelled";
            default: return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        // Throws IllegalStateException when context is null, before reading any resource.
        if (context == null) throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case DRAFTS: return context.getString(R.string.project_status_drafts);
            case BID: return context.getString(R.string.project_status_bid);
            case ONGOING: return context.getString(R.string.project_status_ongoing);
            case ON_HOLD: return context.getString(R.string.project_status_on_hold);
            case COMPLETED: return context.getString(R.string.project_status_completed);
            case CANCELLED: return context.getString(R.string.project_status_cancelled);
            default: return context.getString(R.string._OTHER_ENUM);
        }
    }

    @Override
    public HasKey fromKey(String key) {
        // Null, empty and unmatched keys, including "on_hold" with an underscore, resolve to
        // _OTHER.
        if(key == null || key.equals("")) return _OTHER;
        switch (key) {
            case "drafts": return DRAFTS;
            case "bid": return BID;
            case "ongoing": return ONGOING;
            case "on-hold": return ON_HOLD;
            case "completed": return COMPLETED;
            case "cancelled": return CANCELLED;
            default: return _OTHER;
        }
    }

    public static ProjectStatus get(String key) {
        // DRAFTS is an arbitrary receiver; the result does not depend on it.
        return (ProjectStatus) DRAFTS.fromKey(key);
    }
}
