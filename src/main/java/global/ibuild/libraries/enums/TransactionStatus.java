/*
 * Maps transaction outcomes between constants, lowercase keys and localized labels. fromKey
 * lowercases its input first, so "SUCCESS" or "Pending" also resolve, and anything unmatched
 * becomes _OTHER. get is the static parser built on fromKey.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum TransactionStatus implements HasKey {
    FAILED,
    SUCCESS,
    PENDING,
    SPR,

    _OTHER;

    public String toKey() {
        switch (this) {
            case FAILED:
                return "failed";
            case SUCCESS:
                return "success";
            case PENDING:
                return "pending";
            case SPR:
                return "spr";
        }
        return "_other";
    }


    public String localize(Context c) {
        // A null Context throws IllegalStateException before any lookup.
        if (c == null)
            throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case FAILED:
                return c.getString(R.string.transaction_status_failed);
            case SUCCESS:
                return c.getString(R.string.transaction_status_success);
            case PENDING:
                return c.getString(R.string.transaction_status_pending);
            case SPR:
                return c.getString(R.string.transaction_status_spr);
        }
        return c.getString(R.string._OTHER_ENUM);
    }

    public HasKey fromKey(String key) {
        if (key == null || key.equals(""))
            return _OTHER;
        // The case order differs from toKey, but each key maps back to the constant that produces
        // it; for example, "SPR" lowercases to "spr" and gives SPR.
        switch (key.toLowerCase()) {
            case "success":
                return SUCCESS;
            case "failed":
                return FAILED;
            case "pending":
                return PENDING;
            case "spr":
                return SPR;
        }
        return _OTHER;
    }

    public static TransactionStatus get(String key) {
        // FAILED is only the receiver; the cast holds because fromKey returns only
        // TransactionStatus constants.
        return (TransactionStatus) FAILED.fromKey(key);
    }

}
