/*
 * Converts a checklist item status between its stored key, its constant and a localized label. A
 * null, empty or unknown key maps to _OTHER.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum ChecklistUpdateStatus implements HasKey {
    certified,
    fixes_required,
    not_applicable,
    major,
    open,
    _OTHER;

    /**
     * Each key equals its constant's name, except _OTHER, whose key is _other. fromKey turns
     * _other back into _OTHER through its default branch.
     */
    public String toKey() {
        switch (this) {
            case certified:
                return "certified";
            case fixes_required:
                return "fixes_required";
            case not_applicable:
                return "not_applicable";
            case major:
                return "major";
            case open:
                return "open";
            default:
                return "_other";
        }
    }

    public String localize(Context context) {
        if (context == null) {
            throw new IllegalStateException("Context not attached to Activity");
        }

        // Labels do not echo the keys: major shows the not completed string, and open shows the
        // not inspected one.
        switch (this) {
            case certified:
                return context.getString(R.string.item_complete);
            case fixes_required:
                return context.getString(R.string.minor_issues);
            case not_applicable:
                return context.getString(R.string.not_applicable);
            case major:
                return context.getString(R.string.not_completed);
            case open:
                return context.getString(R.string.not_inspected);
            default:
                return context.getString(R.string._OTHER_ENUM);
        }
    }

    /**
     * Matching is exact and case-sensitive, so Certified falls to _OTHER. The receiver is unused,
     * since certified.x is static access to constant x.
     */
    public HasKey fromKey(String key) {
        if (key == null || key.equals(""))
            return certified._OTHER;

        switch (key) {
            case "certified":
                return certified.certified;
            case "fixes_required":
                return certified.fixes_required;
            case "not_applicable":
                return certified.not_applicable;
            case "major":
                return certified.major;
            case "open":
                return certified.open;
            default:
                return certified._OTHER;
        }
    }

    public static ChecklistUpdateStatus get(String key) {
        // fromKey yields only constants of this enum, so the cast cannot fail.
        return (ChecklistUpdateStatus) certified.fromKey(key);
    }
}
